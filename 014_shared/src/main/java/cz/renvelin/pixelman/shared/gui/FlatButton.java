/*
 * A small custom-painted button. paint fills the background, draws one of five classpath images
 * picked by the symbol code, and outlines the button while hovered. Mouse callbacks track the
 * hover and pressed flags; while pressed, the fill turns gray and the image and outline move one
 * pixel down and right. Releasing the button while it is flagged as hovered fires the single
 * registered ActionListener.
 */
package cz.renvelin.pixelman.shared.gui;

import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Publishes ActionPerformed event on click. <br> The symbol is shifted while
 * the button is pressed ("click" look) and a border is drawn while hovered.
 * <br> Defaults: dark gray symbol, parent's background; gray background when
 * pressed.
 */
public class FlatButton extends JComponent implements MouseListener, MouseMotionListener {

    /**
     * Default size for all buttons.
     */
    private static final Dimension PREF_DIMENSION = new Dimension(15, 15);
    /**
     * Default inset space for symbol drawing.
     */
    private static final int INSECT = 4;
    /**
     * If the button pressed, pressed symbol offset is set to this.
     */
    private static final int PRESSED_OFFSET = 1;

    /**
     * STROKE is used for the hover outline; STROKEW, 2 px wide, is used by the cross and circle
     * helpers.
     */
    private static final BasicStroke STROKE = new BasicStroke(1F);
    private static final BasicStroke STROKEW = new BasicStroke(2F);

    /**
     * Symbol - X.
     */
    public static final int SMB_CROSS = 0;
    /**
     * Symbol - rect.
     */
    public static final int SMB_RECT = 1;
    /**
     * Symbol - line - [-------].
     */
    public static final int SMB_LINE = 2;
    /**
     * Symbol - arrow.
     */
    public static final int SMB_ARROW = 4;
    /**
     * Symbol - dropdown.
     */
    public static final int SMB_DROPDOWN = 5;

    /**
     * Symbol codes map to image slots: 0 to 2 map directly, SMB_ARROW (4) maps to slot 3 and
     * SMB_DROPDOWN (5) to slot 4. Any other code, such as 3, draws only the background and
     * outline.
     */
    private int mSymbol = 0;
    private boolean mHovered = false, mPressed = false;
    /**
     * There is a single slot, so each addActionListener call replaces the previous listener.
     */
    private ActionListener mActionListener;
    /**
     * A null background color means the parent's background is used when not pressed.
     */
    private Color mSymbolColor = Color.DARK_GRAY,
            mPressedBackground = Color.GRAY, mBackgroundColor = null;
    /**
     * Either 0 or PRESSED_OFFSET; it is added to the symbol rectangle and to the hover outline.
     */
    private int mOffset = 0;
    // Images indexed 0..4: cross, rect, line, arrow, dropdown
    private Image[] mImages = new Image[5];
    /**
     * Reused across paints and recomputed at the start of each paint before any drawing helper
     * reads it.
     */
    private Rectangle mRect = new Rectangle();

    public FlatButton(int symbol) {
        this.mSymbol = symbol;
        setSize(PREF_DIMENSION);
        addMouseListener(this);
        addMouseMotionListener(this);
        // The images are read in order, so an IOException leaves the remaining slots null; the
        // exception is only logged.
        try {
            mImages[0] = ImageIO.read(getClass().getResourceAsStream("/resources/cross.png"));
            mImages[1] = ImageIO.read(getClass().getResourceAsStream("/resources/rect.png"));
            mImages[2] = ImageIO.read(getClass().getResourceAsStream("/resources/line.png"));
            mImages[3] = ImageIO.read(getClass().getResourceAsStream("/resources/arrow.png"));
            mImages[4] = ImageIO.read(getClass().getResourceAsStream("/resources/dropdown.png"));
        } catch (IOException ex) {
            FileLogger.logException(ex);
        }
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // At the default 15x15 size this gives x = y = 4 (5 while pressed) and width = height = 15
        // - 8 - 1 = 6.
        mRect.x = INSECT + mOffset;
        mRect.y = INSECT + mOffset;
        mRect.width = getWidth() - 2 * INSECT - 1;
        mRect.height = getHeight() - 2 * INSECT - 1;
        if (mPressed) {
            g.setColor(mPressedBackground);
            // The pressed fill covers the full area, while the normal fill below stops one pixel
            // short on the right and bottom. With no background color and no parent, the normal
            // fill uses the graphics' current color.
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            if (mBackgroundColor == null && getParent() != null) {
                g.setColor(getParent().getBackground());
            } else if (mBackgroundColor != null) {
                g.setColor(mBackgroundColor);
            }
            g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
        g.setColor(mSymbolColor);
        switch (mSymbol) {
            case SMB_CROSS:
                paintImage(g2, 0);
                break;
            case SMB_RECT:
                paintImage(g2, 1);
                break;
            case SMB_LINE:
                paintImage(g2, 2);
                break;
            case SMB_ARROW:
                paintImage(g2, 3);
                break;
            case SMB_DROPDOWN:
                paintImage(g2, 4);
                break;
        }

        g2.setStroke(STROKE);
        if (mHovered) {
            // At 15x15 the outline spans pixels 1 to 13 and shifts by one while pressed.
            g.drawRect(1 + mOffset, 1 + mOffset, getWidth() - 3, getHeight() - 3);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return PREF_DIMENSION;
    }

    @Override
    public void setVisible(boolean visibleFlag) {
        // Clearing hover on hide keeps a stale outline from showing when the button becomes
        // visible again.
        if (!visibleFlag) {
            mHovered = false;
        }
        super.setVisible(visibleFlag);
    }

    public void addActionListener(ActionListener listener) {
        this.mActionListener = listener;
    }

    public void setSymbolColor(Color color) {
        this.mSymbolColor = color;
    }

    public void setSymbol(int symbol) {
        this.mSymbol = symbol;
        repaint();
    }

    public void setBackgroundColor(Color color) {
        // Unlike setSymbol, the color setters do not repaint; they take effect on the next paint.
        this.mBackgroundColor = color;
    }

    public void setPressedBackgroundColor(Color color) {
        this.mPressedBackground = color;
    }

    protected void paintCross(Graphics2D g) {
        g.setStroke(STROKEW);
        g.drawLine(mRect.x + 1, mRect.y + 1, mRect.x + mRect.width - 1, mRect.y + mRect.height - 1);
        g.drawLine(mRect.x + 1, mRect.y + mRect.height - 1, mRect.x + mRect.width - 1, mRect.y + 1);


    }

    protected void paintRect(Graphics2D g) {
        g.drawRect(mRect.x, mRect.y, mRect.width, mRect.height);
        g.drawLine(mRect.x, mRect.y + 1, mRect.x + mRect.width, mRect.y + 1);
    }

    protected void paintLine(Graphics2D g) {
        g.drawLine(mRect.x, mRect.y + mRect.height - 1, mRect.x + mRect.width, mRect.y + mRect.height - 1);
        g.drawLine(mRect.x, mRect.y + mRect.height, mRect.x + mRect.width, mRect.y + mRect.height);
    }

    protected void paintCircle(Graphics2D g) {
        g.setStroke(STROKEW);
        g.drawArc(mRect.x, mRect.y, mRect.width, mRect.height, 0, 360);
    }

    protected void paintImage(Graphics2D g, int index) {
        // The image is drawn at its natural size, offset from the rectangle: at 15x15 its corner
        // sits at (0, -1), or (1, 0) while pressed.
        g.drawImage(mImages[index], mRect.x-4, mRect.y-5, null);
    }

    // mouse listener implementation

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        int x = e.getPoint().x;
        int y = e.getPoint().y;
        // A press inside the bounds marks the button as hovered, so the click can fire on release.
        if (x < getWidth() && y < getHeight() && x >= 0 && y >= 0) {
            mHovered = true;
        }
        mPressed = true;
        mOffset = PRESSED_OFFSET;
        repaint();
    }

    /**
     * The pressed look is cleared before any listener runs. The ActionEvent has id 0 and an empty
     * command.
     */
    public void mouseReleased(MouseEvent e) {
        mPressed = false;
        mOffset = 0;
        repaint();
        if (mHovered) {
            if (mActionListener != null) {
                mActionListener.actionPerformed(new ActionEvent(this, 0, ""));
            }
            // Hover is reset after a click, so the outline disappears until the next mouse move or
            // enter.
            mHovered = false;
        }
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        mHovered = true;
        repaint();
    }

    public void mouseExited(MouseEvent e) {
        mHovered = false;
        repaint();
    }

    // MouseMotionListener implementation
    public void mouseMoved(MouseEvent e) {
        // Restores the outline on the first move after a click has reset hover; the check limits
        // repaints to that transition.
        if (!mHovered) {
            mHovered = true;
            repaint();
        }
    }
}
