/*
 * Extends Rectangle with in-place moves that rotate it by 90 or 180 degrees or mirror it inside an
 * area of the given width and height. The offsets are then added to the new position.
 */
package cz.renvelin.pixelman.shared;

import java.awt.Rectangle;

public class RotableRectangle extends Rectangle {

  public RotableRectangle() {
    super();
  }

  public RotableRectangle(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  public void rotate90(int width, int height, boolean clockwise) {
    rotate90(width, height, clockwise, 0, 0);
  }

  /**
   * The width and height parameters describe the area, while this.width and this.height are the
   * rectangle's own and are swapped at the end. Example: area 4x10 with rect (2,1,3,2) turned
   * clockwise gives x=1, y=10-(2+3)=5, size 2x3.
   */
  public void rotate90(int width, int height, boolean clockwise,
      int xOffset, int yOffset) {
    if (clockwise) {
      int oldX = x + this.width;
      x = xOffset + y;
      y = yOffset + height - oldX;
    } else {
      int oldY = y + this.height;
      y = yOffset + x;
      x = xOffset + width - oldY;
    }

    int oldW = this.width;
    this.width = this.height;
    this.height = oldW;
  }

  public void rotate180(int width, int height) {
    rotate180(width, height, 0, 0);
  }

  /**
   * Only the position changes; the size stays the same.
   */
  public void rotate180(int width, int height,
      int xOffset, int yOffset) {
    x = xOffset + width - (x + this.width);
    y = yOffset + height - (y + this.height);
  }

  public void mirrorRect(int width, int height, boolean alongY) {
    mirrorRect(width, height, alongY, 0, 0);
  }

  public void mirrorRect(int width, int height, boolean alongY,
      int xOffset, int yOffset) {
    if (alongY) {
      x = xOffset + width - (x + this.width);
    } else {
      y = yOffset + height - (y + this.height);
    }
  }
}
