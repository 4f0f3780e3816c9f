/*
 * Borderless, draggable window that shows an icon near the top-right of the screen and opens a
 * popup menu on the platform's popup trigger. initialize builds the panel and must be called
 * before setPopupMenu, which attaches its listener to that panel. The press and drag listeners
 * share mPoint: a press records where the panel was grabbed, and each drag moves the window so
 * that point stays under the cursor.
 */
package cz.renvelin.pixelman.linuxspecific;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.TitledBorder;

public class MenuFrame extends JFrame {
    private JPanel mPanel;
    private Point mPoint = new Point();
    private PopupListener mPopupListener = null;

    public void initialize(String pixelmanIcon) {
        setUndecorated(true);
        add(mPanel = new JPanel(new BorderLayout()));
        mPanel.setBorder(new TitledBorder(""));
        try {
            // If the file can't be read, no label is added and the panel stays empty.
            Image img = ImageIO.read(new File(pixelmanIcon));
            ImageIcon icon = new ImageIcon(img);
            mPanel.add(new JLabel(icon));
        } catch (IOException ex) {
            setSize(50, 50);
        }
        pack();

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Places the window at the top edge, three frame widths in from the right; for example, a
        // 1920-pixel-wide screen and a 60-pixel frame give x = 1740, y = 0.
        setLocation(dim.width-3*getWidth(), 0);

        mPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Stores the grab point in panel coordinates, which the drag handler compares
                // against.
                mPoint.x = e.getX();
                mPoint.y = e.getY();
            }
        });

        mPanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                Point p = getLocation();
                // Event coordinates are relative to the panel, which moves with the window, so the
                // offset from the grab point is the distance to move; a grab at (10,5) and a drag
                // event at (14,5) shift the window 4 pixels right.
                setLocation (p.x + e.getX() - mPoint.x, p.y + e.getY() - mPoint.y);
            }
        });
    }

    public void setPopupMenu(JPopupMenu menu) {
        // On the first call the listener is still null, which Swing ignores.
        mPanel.removeMouseListener(mPopupListener);

        mPopupListener = new PopupListener(menu);
        mPanel.addMouseListener(mPopupListener);
    }

    class PopupListener extends MouseAdapter {
        JPopupMenu mPopup;

        PopupListener(JPopupMenu popupMenu) {
            mPopup = popupMenu;
        }

        /**
         * Popup menus open on press on some platforms and on release on others, so both handlers
         * test isPopupTrigger.
         */
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                mPopup.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                mPopup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
