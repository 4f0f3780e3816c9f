/*
 * Checks JMpxPicture through a JMpxPicturesPanel: which frame pixel is drawn where under rotation
 * and mirroring, and that mouse position, zoom and selection rectangles are reported in frame
 * pixels. It also checks the colours of values drawn by MpxSubFrame and saved as PNG. Each frame
 * pixel gets a distinct colour that encodes its own index. A painted image can therefore be read
 * back into frame coordinates and compared with what the observer records.
 */
package cz.renvelin.pixelman.shared.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JMpxPictureTest {

    /**
     * A 4 x 3 frame. When the picture is sized CELL times the view size, each frame pixel covers a
     * 10 x 10 cell.
     */
    private static final int W = 4, H = 3, CELL = 10;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps the last value each callback reported, so the test can read what the picture sent
     * after each event.
     */
    private static class Recorder implements JMpxPictureObserverInterface {
        Point coords;
        Rectangle zoom;
        List<Rectangle> rects;

        public void zoomChanged(JMpxPicture p, Rectangle z) { zoom = z; }
        public void popupMenuActivated(JMpxPicture p, List<Rectangle> r, int x, int y) {}
        public void rectanglesChanged(JMpxPicture p, List<Rectangle> r) { rects = r; }
        public void coordinatesChanged(JMpxPicture p, Point c) { coords = c; }
        public String getToolTip(JMpxPicture p, Point c) { return null; }
    }

    // a W x H frame whose pixel (x, y) has the colour y*W + x + 1
    private static JMpxPicture picture(Recorder rec) {
        // The picture is made through a panel. The observer is set before addPicture so the new
        // picture receives it.
        JMpxPicturesPanel panel = new JMpxPicturesPanel();
        panel.setPicturesObserver(rec);
        JMpxPicture pic = panel.addPicture("Frame");
        int[] pixels = pic.initialize(W, H);
        // Pixel i gets colour i + 1, so black never belongs to a frame pixel. For example, pixel
        // (1, 2) is index 9 with colour 10.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i + 1;
        return pic;
    }

    private static BufferedImage paint(JMpxPicture pic) {
        BufferedImage img = new BufferedImage(pic.getWidth(), pic.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        pic.paint(g);
        g.dispose();
        return img;
    }

    // the frame pixel drawn in the middle of cell (i, j)
    private static Point drawn(BufferedImage img, int i, int j) {
        // Reverses the colour code: colour 10 gives index 9, so x = 9 % 4 = 1 and y = 9 / 4 = 2.
        int idx = (img.getRGB(i * CELL + CELL / 2, j * CELL + CELL / 2) & 0xffffff) - 1;
        return new Point(idx % W, idx / W);
    }

    private static void mouse(JMpxPicture pic, int id, int i, int j, int mods, int clicks) {
        // Events go to the cell centre, away from cell borders where rounding could pick a
        // neighbouring pixel.
        pic.dispatchEvent(new MouseEvent(pic, id, 0, mods, i * CELL + CELL / 2, j * CELL + CELL / 2,
                clicks, false, MouseEvent.BUTTON1));
    }

    private static void drag(JMpxPicture pic, int i0, int j0, int i1, int j1, int mods) {
        // The press and the drag carry the button-down mask and the release does not, as in a real
        // drag.
        mouse(pic, MouseEvent.MOUSE_PRESSED, i0, j0, mods | InputEvent.BUTTON1_DOWN_MASK, 1);
        mouse(pic, MouseEvent.MOUSE_DRAGGED, i1, j1, mods | InputEvent.BUTTON1_DOWN_MASK, 0);
        mouse(pic, MouseEvent.MOUSE_RELEASED, i1, j1, mods, 1);
    }

    private static Rectangle bounds(Point a, Point b) {
        // Inclusive bounds of two frame pixels: (1, 0) and (2, 1) give x 1, y 0, width 2 and
        // height 2.
        Rectangle r = new Rectangle(a);
        r.add(b);
        r.width++;
        r.height++;
        return r;
    }

    @Test
    public void framePixelsAreDrawnAndReportedBackUnderRotationAndMirroring() {
        // top-left cell of the picture per rotation, without and with mirroring (y flipped)
        Point[][] topLeft = {
            { new Point(0, 0), new Point(0, H - 1) },
            { new Point(0, H - 1), new Point(0, 0) },
            { new Point(W - 1, H - 1), new Point(W - 1, 0) },
            { new Point(W - 1, 0), new Point(W - 1, H - 1) } };
        Recorder rec = new Recorder();
        JMpxPicture pic = picture(rec);
        for (int r = 0; r < 4; r++) {
            for (int m = 0; m < 2; m++) {
                pic.setRotation(r * 90);
                pic.setMirrored(m == 1);
                // A rotation of 90 or 270 swaps the view's width and height, so the picture is
                // sized to keep square 10-pixel cells.
                int vw = r % 2 == 0 ? W : H, vh = r % 2 == 0 ? H : W;
                pic.setSize(vw * CELL, vh * CELL);
                BufferedImage img = paint(pic);
                assertEquals("rotation " + r * 90 + " mirror " + m, topLeft[r][m], drawn(img, 0, 0));
                boolean[] seen = new boolean[W * H];
                for (int j = 0; j < vh; j++) {
                    for (int i = 0; i < vw; i++) {
                        Point p = drawn(img, i, j);
                        seen[p.y * W + p.x] = true;
                        // Hovering over a cell must report the very frame pixel painted there, so
                        // drawing and hit testing must use the same transform.
                        mouse(pic, MouseEvent.MOUSE_MOVED, i, j, 0, 0);
                        assertEquals(p, rec.coords);
                    }
                }
                // The view has as many cells as the frame has pixels, so seeing all of them means
                // each was drawn exactly once.
                for (boolean s : seen) assertTrue(s);
            }
        }
        // clockwise: the frame's top-left corner goes to the top right
        pic.setRotation(90);
        pic.setMirrored(false);
        pic.setSize(H * CELL, W * CELL);
        // Frame pixel (0, 0) lands in the top-right cell, column H - 1, which tells clockwise from
        // counter-clockwise.
        assertEquals(new Point(0, 0), drawn(paint(pic), H - 1, 0));
    }

    @Test
    public void zoomAndSelectionAreReportedInFramePixels() {
        Recorder rec = new Recorder();
        JMpxPicture pic = picture(rec);
        // Under rotation the drag is made in view cells, while the reported zoom must be in frame
        // pixels.
        pic.setRotation(90);
        pic.setSize(H * CELL, W * CELL);
        BufferedImage img = paint(pic);
        // a and b are the frame pixels under the drag's start and end cells.
        Point a = drawn(img, 0, 1), b = drawn(img, 1, 2);

        // The drag spans 2 x 2 cells, so the zoom covers two frame pixels each way.
        drag(pic, 0, 1, 1, 2, 0);
        assertEquals(bounds(a, b), rec.zoom);
        assertTrue(pic.isZoomed());
        // the zoomed 2 x 2 pixels fill the picture: cells are twice as large now
        img = paint(pic);
        // The 30 x 40 picture now shows 2 x 2 frame pixels of 15 x 20 screen pixels each. The
        // centre of cell (2, 2), at (25, 25), therefore falls in the last one.
        assertEquals(a, drawn(img, 0, 0));
        assertEquals(b, drawn(img, 2, 2));

        // Ctrl+drag inside the zoom adds a selection of the pixels under start and end
        drag(pic, 0, 0, 2, 1, InputEvent.CTRL_DOWN_MASK);
        // img still holds the zoomed painting, so it names the frame pixels under the start and
        // end points of this drag.
        assertEquals(Arrays.asList(bounds(drawn(img, 0, 0), drawn(img, 2, 1))), rec.rects);
        // The mouse position is mapped through the zoom as well.
        mouse(pic, MouseEvent.MOUSE_MOVED, 2, 3, 0, 0);
        assertEquals(drawn(img, 2, 3), rec.coords);

        // Ctrl+click drops the selections, a double click shows the whole frame again
        mouse(pic, MouseEvent.MOUSE_PRESSED, 1, 1, InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 1);
        mouse(pic, MouseEvent.MOUSE_RELEASED, 1, 1, InputEvent.CTRL_DOWN_MASK, 1);
        assertTrue(rec.rects.isEmpty());
        // A double click, with click count 2, zooms out to the whole 4 x 3 frame and reports that
        // as the zoom.
        mouse(pic, MouseEvent.MOUSE_CLICKED, 1, 1, 0, 2);
        assertEquals(new Rectangle(0, 0, W, H), rec.zoom);
        assertFalse(pic.isZoomed());
    }

    @Test
    public void valuesAreDrawnInTheColoursOfTheRangeAndSaved() throws Exception {
        JMpxPicture pic = new JMpxPicturesPanel().addPicture("Frame");
        MpxSubFrame sub = new MpxSubFrame(null);
        sub.setPictureInterface(pic);
        sub.setColorMap(ColorMap.TYPE_HOT);
        sub.initialize(4, 1);
        // -5 lies under the range, 10 is its minimum, 60 is inside it and 200 is over its maximum.
        sub.getData().put(new double[] { -5, 10, 60, 200 });
        // Hot, 768 shades over 10..110: 60 is shade 383 (red 255, green 127); under green, over red
        sub.updatePicture(10, 110, true, true);

        File png = tmp.newFile("frame.png");
        // saveImage returns 0 on success. IMAGE_SIZE_DATA writes one image pixel per frame pixel,
        // which is 4 x 1 here.
        assertEquals(0, pic.saveImage(png.getPath(), 0, 0, JMpxPicture.IMAGE_SIZE_DATA, 0));
        BufferedImage img = ImageIO.read(png);
        assertEquals(4, img.getWidth());
        assertEquals(1, img.getHeight());
        // The minimum itself is drawn black, the lowest shade of the map.
        int[] rgb = { 0x00ff00, 0x000000, 0xff7f00, 0xff0000 };
        for (int i = 0; i < 4; i++) assertEquals(rgb[i], img.getRGB(i, 0) & 0xffffff);

        // 4 x 50 data pixels with a colour bar: the range from white (max) down to black (min)
        assertEquals(0, pic.saveImage(png.getPath(), 4, 50, JMpxPicture.IMAGE_SIZE_CUSTOM_DATA, JMpxPicture.IMAGE_COLORBAR));
        img = ImageIO.read(png);
        // The colour bar sits to the right of the data after a gap. The image width is margin, 4
        // data columns, gap, bar width and margin.
        int m = JMpxPicture.IMAGE_MARGIN, bar = m + 4 + JMpxPicture.COLORBAR_GAP;
        assertEquals(bar + JMpxPicture.COLORBAR_WIDTH + m, img.getWidth());
        assertEquals(50 + 2 * m, img.getHeight());
        // The single frame row is stretched over 50 rows, so row 25 of the data area at column 2
        // still shows the value 60.
        assertEquals(0xff7f00, img.getRGB(m + 2, m + 25) & 0xffffff);
        // Column 5 of the bar is sampled at the top and bottom rows of the 50-row data area.
        assertEquals(0xffffff, img.getRGB(bar + 5, m) & 0xffffff);
        assertEquals(0x000000, img.getRGB(bar + 5, m + 49) & 0xffffff);
    }
}
