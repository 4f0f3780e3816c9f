/*
 * A Swing frame whose two constructors both apply the shared frame icon right after building the
 * base frame.
 */
package cz.renvelin.pixelman.shared.dialogs;

import cz.renvelin.pixelman.shared.SharedFuncs;

import javax.swing.JFrame;

public class JFrameWithIcon extends JFrame {

  public JFrameWithIcon() {
    super();
    SharedFuncs.setFrameIconImage(this);
  }

  public JFrameWithIcon(String title) {
    super(title);
    SharedFuncs.setFrameIconImage(this);
  }

}
