/*
 * Shows a frame of 0xRRGGBB pixels in a Swing component and maps between frame pixels and screen
 * points. initialize hands out an int array that backs a BufferedImage, so a caller writes pixels
 * into it and then calls updatePicture. Each drawing and each mouse lookup goes through
 * getFrameToArea, which chains mirroring, rotation, the zoom rectangle and the scale to the target
 * area. paintComponent aims that transform at the component, and saveImage aims it at an offscreen
 * image with margins, labels and a colour bar. The mouse handler turns presses, drags and clicks
 * into zoom and selection rectangles in frame pixels and reports them to the observer.
 */
package cz.renvelin.pixelman.shared.preview;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Shows one frame or sub-frame: the int array handed out by initialize (0xRRGGBB per pixel),
 * stretched over the component, rotated, mirrored and zoomed. The observer gets everything in
 * frame pixel coordinates, whatever the rotation, mirroring and zoom.
 * Mouse: drag = zoom to the dragged pixels, double click = whole frame again, Ctrl+drag = add a
 * selection rectangle, Ctrl+click = drop the selections, popup trigger = popup menu.
 */
public class JMpxPicture extends JComponent implements JMpxPictureInterface
{
	// saveImage size modes
	public static final int IMAGE_SIZE_DATA = 1;		// one image pixel per frame pixel
	public static final int IMAGE_SIZE_WINDOW = 2;		// the size of the picture on screen
	public static final int IMAGE_SIZE_CUSTOM_DATA = 3;	// the frame part is width x height
	public static final int IMAGE_SIZE_CUSTOM_TOTAL = 4;	// the whole image is width x height
	// saveImage flags
	public static final int IMAGE_BORDER = 1;
	public static final int IMAGE_LABELS = 2;
	public static final int IMAGE_COLORBAR = 4;

	// layout of a saved image with decorations, in pixels
	static final int IMAGE_MARGIN = 10;
	static final int COLORBAR_GAP = 10;
	static final int COLORBAR_WIDTH = 16;

	private static final int DRAG_MIN = 3;	// screen pixels a drag must move
	private static final int GRID_MIN = 4;	// screen pixels per frame pixel to draw the grid
	private static final Color GRID_COLOR = Color.GRAY;
	private static final Color SELECTION_COLOR = Color.YELLOW;
	private static final Color SELECTED_MARK_COLOR = new Color(255, 153, 0);
	private static final BasicStroke DASHED = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 2.0f, new float[] { 3.0f }, 0.0f);

	private final JMpxPicturesPanel mPanel;
	private int mPictureID;
	private String mPictureName;
	private final boolean mZoomEnabled;
	private final boolean mSelectionEnabled;

	private int mWidth = 0, mHeight = 0;	// frame size
	private int[] mPixels;					// what is drawn, filled by MpxSubFrame
	private BufferedImage mImage;			// image over mPixels

	private ColorMap mColorMap;
	private double mRangeMin = 0, mRangeMax = 0;

	private int mRotation = 0;				// clockwise: 0, 90, 180, 270
	private boolean mMirrored = false;		// reflected along the X axis (y flipped), before rotation
	private int mZoom = 1;					// screen pixels per frame pixel of the preferred size
	private Rectangle mZoomRect = new Rectangle();	// the shown part of the frame
	private boolean mGridVisible = false;
	private boolean mInterpolation = false;

	private int[] mChipNumbers;
	private int mChipNumsWidth = 0, mChipNumsHeight = 0;
	private boolean mChipNumberVisible = false;

	private boolean mNameVisible = false;
	private boolean mSelectedMark = false;

	private List<Rectangle> mSelections = new ArrayList<Rectangle>();
	private Point mDragStart, mDragEnd;		// frame pixels of a drag in progress
	private int mDragScreenX, mDragScreenY;
	private boolean mDragSelects;
	private boolean mDragMoved;

	private JMpxPictureObserverInterface mObserver;

	JMpxPicture(JMpxPicturesPanel panel, int pictureID, String name, boolean zoomEnabled, boolean selectionEnabled)
	{
		mPanel = panel;
		mPictureID = pictureID;
		mPictureName = name;
		mZoomEnabled = zoomEnabled;
		mSelectionEnabled = selectionEnabled;
		setOpaque(true);

		MouseHandler handler = new MouseHandler();
		addMouseListener(handler);
		addMouseMotionListener(handler);
		// Without this registration Swing never calls getToolTipText(MouseEvent), since no tooltip
		// text is set on the component.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	// ----------------------- JMpxPictureInterface -------------------

	public int[] initialize(int width, int height)
	{
		// Same size: the array, zoom and selections stay (a new frame of the same detector).
		if ( (mPixels != null) && (width == mWidth) && (height == mHeight) )
			return mPixels;

		// Negative sizes become 0, which gives an empty array and no image; paintComponent then
		// draws only black and saveImage returns -1.
		mWidth = Math.max(width, 0);
		mHeight = Math.max(height, 0);
		mPixels = new int[mWidth * mHeight];
		mImage = null;
		if ( (mWidth > 0) && (mHeight > 0) )
		{
			// The raster writes straight into mPixels through the DataBufferInt, so values the
			// caller stores in the returned array appear in mImage without copying; the 24-bit
			// masks ignore the top byte.
			DirectColorModel cm = new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);
			WritableRaster raster = Raster.createPackedRaster(
					new DataBufferInt(mPixels, mPixels.length), mWidth, mHeight, mWidth, cm.getMasks(), null);
			mImage = new BufferedImage(cm, raster, false, null);
		}
		// The old zoom and selections were in the old frame's pixels, so a new size resets both.
		mZoomRect = new Rectangle(0, 0, mWidth, mHeight);
		mSelections.clear();
		// revalidate because getPreferredSize depends on the frame size.
		revalidate();
		repaint();
		return mPixels;
	}

	/**
	 * Only stored for the colour bar and the range labels of saveImage; nothing is repainted here.
	 */
	public void setColorMapRange(ColorMap colorMap, double min, double max)
	{
		mColorMap = colorMap;
		mRangeMin = min;
		mRangeMax = max;
	}

	public void updatePicture()
	{
		// Enough after writing into the array from initialize, because the image already shares
		// that array.
		repaint();
	}

	public void setChipNumbers(int[] numbers, int width, int height)
	{
		mChipNumbers = numbers;
		mChipNumsWidth = width;
		mChipNumsHeight = height;
		repaint();
	}

	// ----------------------- settings -------------------------------

	public int getPictureID()
	{
		return mPictureID;
	}

	void setPictureID(int pictureID)
	{
		mPictureID = pictureID;
	}

	public void setPictureName(String name)
	{
		mPictureName = name;
		repaint();
	}

	// may be called from any thread
	public void setChipNumberVisible(boolean visible)
	{
		mChipNumberVisible = visible;
		repaint();
	}

	public void setRotation(int rotation)
	{
		// getFrameToView handles only 0, 90, 180 and 270 and draws any other value unrotated.
		// revalidate because 90 and 270 swap the preferred width and height.
		mRotation = rotation;
		revalidate();
	}

	public void setMirrored(boolean mirrored)
	{
		// Takes effect at the next paint, mouse lookup or save.
		mMirrored = mirrored;
	}

	public void setGridVisible(boolean visible)
	{
		mGridVisible = visible;
		repaint();
	}

	public void setInterpolation(boolean interpolation)
	{
		mInterpolation = interpolation;
		repaint();
	}

	public boolean getInterpolation()
	{
		return mInterpolation;
	}

	/**
	 * Preferred size = zoom x zoom screen pixels per frame pixel.
	 */
	public void setZoom(int zoom)
	{
		// Values below 1 become 1, so 0 or a negative zoom gives one screen pixel per frame pixel.
		mZoom = Math.max(zoom, 1);
		revalidate();
	}

	public boolean isZoomed()
	{
		// Compares with the full frame rectangle; without an image the result is false whatever
		// mZoomRect holds.
		return (mImage != null) && !mZoomRect.equals(new Rectangle(0, 0, mWidth, mHeight));
	}

	/**
	 * Size of the area the picture is drawn in.
	 */
	public Dimension getPicureSize()
	{
		return new Dimension(getWidth(), getHeight());
	}

	void setObserver(JMpxPictureObserverInterface observer)
	{
		mObserver = observer;
	}

	// the name is drawn on the picture when the panel shows more than one
	void setNameVisible(boolean visible)
	{
		mNameVisible = visible;
		repaint();
	}

	void setSelectedMark(boolean selected)
	{
		mSelectedMark = selected;
		repaint();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// A size set with setPreferredSize wins. Example: a 256 x 128 frame at zoom 2 rotated 90
		// prefers 256 x 512.
		if ( isPreferredSizeSet() || (mImage == null) )
			return super.getPreferredSize();
		boolean swap = (mRotation == 90) || (mRotation == 270);
		return new Dimension((swap ? mHeight : mWidth) * mZoom, (swap ? mWidth : mHeight) * mZoom);
	}

	// ----------------------- saving ---------------------------------

	/**
	 * Saves the shown part of the frame (zoom, rotation, mirroring) as an image; the type comes
	 * from the extension (png, jpg, tif, bmp; others give png).
	 * @param sizeMode	IMAGE_SIZE_*; width and height are used by the custom modes
	 * @param flags		IMAGE_BORDER | IMAGE_LABELS | IMAGE_COLORBAR
	 * @return 0 if saved, -1 if not
	 */
	public int saveImage(String fileName, int width, int height, int sizeMode, int flags)
	{
		if ( mImage == null )
			return -1;

		boolean border = (flags & IMAGE_BORDER) != 0;
		boolean labels = (flags & IMAGE_LABELS) != 0;
		boolean colorBar = (flags & IMAGE_COLORBAR) != 0;

		ExponentialFormat format = new ExponentialFormat(3, 3);
		String minText = format.format(mRangeMin);
		String maxText = format.format(mRangeMax);
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		Graphics2D mg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fm = mg.getFontMetrics(font);
		mg.dispose();

		// decorations around the frame part
		int margin = (border || labels || colorBar) ? IMAGE_MARGIN : 0;
		int left = margin;
		int top = margin + (labels ? fm.getHeight() + 4 : 0);
		int extraW = 2 * margin;
		if ( colorBar )
		{
			extraW += COLORBAR_GAP + COLORBAR_WIDTH;
			if ( labels )
				extraW += 4 + Math.max(fm.stringWidth(minText), fm.stringWidth(maxText));
		}
		int extraH = top + margin;

		// IMAGE_SIZE_DATA and any unknown mode keep one image pixel per shown frame pixel. The
		// size comes from the rotated zoom rectangle, so a 90 degree rotation swaps width and
		// height.
		Rectangle2D view = getFrameToView().createTransformedShape(mZoomRect).getBounds2D();
		int dataW = (int) Math.round(view.getWidth());
		int dataH = (int) Math.round(view.getHeight());
		switch (sizeMode)
		{
		case IMAGE_SIZE_WINDOW:
			// not on screen: as data
			if ( (getWidth() > 0) && (getHeight() > 0) )
			{
				dataW = getWidth();
				dataH = getHeight();
			}
			break;
		case IMAGE_SIZE_CUSTOM_DATA:
			dataW = width;
			dataH = height;
			break;
		case IMAGE_SIZE_CUSTOM_TOTAL:
			// The frame part gets what the decorations leave; e.g. 400 x 300 with only a colour
			// bar leaves 354 x 280.
			dataW = width - extraW;
			dataH = height - extraH;
			break;
		}
		// Zero or negative sizes from the custom modes would make the BufferedImage constructor
		// throw.
		dataW = Math.max(dataW, 1);
		dataH = Math.max(dataH, 1);

		BufferedImage image = new BufferedImage(dataW + extraW, dataH + extraH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// The same transform as on screen, aimed at the frame part of the image, so zoom, rotation
		// and mirroring match the component.
		drawFrame(g, getFrameToArea(left, top, dataW, dataH), left, top, dataW, dataH);

		g.setFont(font);
		g.setColor(Color.BLACK);
		if ( border )
			g.drawRect(left - 1, top - 1, dataW + 1, dataH + 1);
		if ( labels && (mPictureName != null) )
			g.drawString(mPictureName, left, margin + fm.getAscent());
		if ( colorBar )
		{
			int barX = left + dataW + COLORBAR_GAP;
			drawColorBar(g, barX, top, COLORBAR_WIDTH, dataH);
			g.setColor(Color.BLACK);
			if ( border )
				g.drawRect(barX - 1, top - 1, COLORBAR_WIDTH + 1, dataH + 1);
			if ( labels )
			{
				// Max is drawn level with the top of the bar and min at its bottom, matching the
				// shade order of drawColorBar.
				g.drawString(maxText, barX + COLORBAR_WIDTH + 4, top + fm.getAscent());
				g.drawString(minText, barX + COLORBAR_WIDTH + 4, top + dataH - fm.getDescent());
			}
		}
		g.dispose();

		// Maps the extension to an ImageIO format name; every other extension is written as PNG.
		String ext = SharedFuncs.getFileExt(fileName).toLowerCase();
		String type = "png";
		if ( ext.equals("jpg") || ext.equals("jpeg") )
			type = "jpeg";
		else if ( ext.equals("tif") || ext.equals("tiff") )
			type = "tiff";
		else if ( ext.equals("bmp") )
			type = "bmp";
		try
		{
			// ImageIO.write returns false when it has no writer for the format; that and an
			// IOException both give -1.
			return ImageIO.write(image, type, new File(fileName)) ? 0 : -1;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	// ----------------------- drawing --------------------------------

	@Override
	protected void paintComponent(Graphics graphics)
	{
		// Works on a copy so the font, stroke and hints set below do not carry over to whatever
		// else paints with this Graphics.
		Graphics2D g = (Graphics2D) graphics.create();
		int w = getWidth();
		int h = getHeight();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);

		// The black fill is all that shows when there is no frame or the component has no size.
		if ( (mImage != null) && (w > 0) && (h > 0) )
		{
			AffineTransform t = getFrameToArea(0, 0, w, h);
			drawFrame(g, t, 0, 0, w, h);
			if ( mGridVisible )
				drawGrid(g, t);

			g.setColor(SELECTION_COLOR);
			for (Rectangle rect : mSelections)
				g.draw(t.createTransformedShape(rect));
			// The dashed rubber band appears only after the drag passed DRAG_MIN, and only if the
			// mode chosen at press (Ctrl = selection) is enabled; otherwise the release does
			// nothing with it.
			if ( (mDragStart != null) && mDragMoved && (mDragSelects ? mSelectionEnabled : mZoomEnabled) )
			{
				g.setStroke(DASHED);
				g.draw(t.createTransformedShape(getDragRect()));
				// Back to a solid stroke so the selected mark drawn later is not dashed.
				g.setStroke(new BasicStroke());
			}

			if ( mChipNumberVisible )
				drawChipNumbers(g, t);
		}

		if ( mNameVisible && (mPictureName != null) )
		{
			FontMetrics fm = g.getFontMetrics();
			g.setColor(Color.DARK_GRAY);
			// Name tag in the top-left corner, a dark box 6 pixels wider and 2 taller than the
			// text.
			g.fillRect(0, 0, fm.stringWidth(mPictureName) + 6, fm.getHeight() + 2);
			g.setColor(Color.WHITE);
			g.drawString(mPictureName, 3, 1 + fm.getAscent());
		}
		if ( mSelectedMark )
		{
			// Two nested one-pixel rectangles give a two-pixel border along the component's edge.
			g.setColor(SELECTED_MARK_COLOR);
			g.drawRect(0, 0, w - 1, h - 1);
			g.drawRect(1, 1, w - 3, h - 3);
		}
		g.dispose();
	}

	private void drawFrame(Graphics2D g, AffineTransform t, int x, int y, int w, int h)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		// The transform stretches a zoomed image beyond the area, so the clip keeps it inside x,
		// y, w, h; in saveImage this keeps the margins and colour bar free.
		g2.clipRect(x, y, w, h);
		// Nearest neighbour keeps frame pixels as sharp squares; bilinear smooths between them.
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, mInterpolation ?
				RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.drawImage(mImage, t, null);
		g2.dispose();
	}

	private void drawGrid(Graphics2D g, AffineTransform t)
	{
		// Measures one frame pixel on screen through the transform, with abs because rotation and
		// mirroring can flip the sign. Example: at 3 screen pixels per frame pixel no grid is
		// drawn.
		Point2D p0 = t.transform(new Point2D.Double(0, 0), null);
		Point2D p1 = t.transform(new Point2D.Double(1, 1), null);
		if ( Math.min(Math.abs(p1.getX() - p0.getX()), Math.abs(p1.getY() - p0.getY())) < GRID_MIN )
			return;

		g.setColor(GRID_COLOR);
		Rectangle z = mZoomRect;
		// Lines run along each pixel edge of the zoom rectangle, both outer edges included, so a
		// width of 128 draws 129 vertical lines.
		for (int x = z.x; x <= z.x + z.width; x++)
			g.draw(t.createTransformedShape(new Line2D.Double(x, z.y, x, z.y + z.height)));
		for (int y = z.y; y <= z.y + z.height; y++)
			g.draw(t.createTransformedShape(new Line2D.Double(z.x, y, z.x + z.width, y)));
	}

	// chip i of the grid is drawn in the middle of its part of the frame
	private void drawChipNumbers(Graphics2D g, AffineTransform t)
	{
		if ( (mChipNumbers == null) || (mChipNumsWidth <= 0) || (mChipNumsHeight <= 0) )
			return;

		// Chips split the frame evenly in frame coordinates, so the labels turn with the picture.
		// Example: a 512 x 512 frame with a 2 x 2 chip grid gives 256 x 256 cells.
		double cellW = (double) mWidth / mChipNumsWidth;
		double cellH = (double) mHeight / mChipNumsHeight;
		Rectangle cell = t.createTransformedShape(new Rectangle2D.Double(0, 0, cellW, cellH)).getBounds();
		// Font size is a third of the smaller on-screen cell side, never below 10.
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(cell.width, cell.height) / 3)));
		FontMetrics fm = g.getFontMetrics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		for (int j = 0; j < mChipNumsHeight; j++)
		{
			for (int i = 0; i < mChipNumsWidth; i++)
			{
				int idx = j * mChipNumsWidth + i;
				// An array shorter than width x height stops the labelling at its end.
				if ( idx >= mChipNumbers.length )
					return;
				String text = String.valueOf(mChipNumbers[idx]);
				Point2D c = t.transform(new Point2D.Double((i + 0.5) * cellW, (j + 0.5) * cellH), null);
				// Centres the text horizontally and roughly vertically on the cell centre.
				int x = (int) c.getX() - fm.stringWidth(text) / 2;
				int y = (int) c.getY() + fm.getAscent() / 2;
				g.setColor(Color.BLACK);
				// A black copy 2 pixels down and right acts as a shadow under the white text, so
				// numbers read on light and dark pixels.
				g.drawString(text, x + 2, y + 2);
				g.setColor(Color.WHITE);
				g.drawString(text, x, y);
			}
		}
	}

	// colours of the range from max (top) to min (bottom), as MpxSubFrame picks them
	private void drawColorBar(Graphics2D g, int x, int y, int w, int h)
	{
		if ( mColorMap == null )
			return;

		int last = mColorMap.getShadesCount() - 1;
		for (int i = 0; i < h; i++)
		{
			// Row i takes shade (h - 1 - i) * last / (h - 1), so the top row gets last and the
			// bottom row 0. Example with h = 3 and last = 255: rows get 255, 127 and 0. The long
			// product avoids int overflow for tall bars, and a one-row bar uses last.
			int idx = h > 1 ? (int) ((long) (h - 1 - i) * last / (h - 1)) : last;
			g.setColor(new Color(mColorMap.getRed(idx), mColorMap.getGreen(idx), mColorMap.getBlue(idx)));
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	// ----------------------- coordinates ----------------------------

	// frame coordinates -> rotated and mirrored picture coordinates
	private AffineTransform getFrameToView()
	{
		AffineTransform t;
		// Each rotation also shifts so the rotated frame's bounding box starts at (0, 0), e.g. for
		// 90 the term h - y keeps the new x in 0..h.
		switch (mRotation)
		{
		case 90:
			t = new AffineTransform(0, 1, -1, 0, mHeight, 0);	// (x, y) -> (h - y, x)
			break;
		case 180:
			t = new AffineTransform(-1, 0, 0, -1, mWidth, mHeight);
			break;
		case 270:
			t = new AffineTransform(0, -1, 1, 0, 0, mWidth);	// (x, y) -> (y, w - x)
			break;
		default:
			t = new AffineTransform();
		}
		// concatenate applies the flip (x, y) -> (x, h - y) before the rotation, so mirroring acts
		// in frame coordinates whatever the rotation.
		if ( mMirrored )
			t.concatenate(new AffineTransform(1, 0, 0, -1, 0, mHeight));
		return t;
	}

	// frame coordinates -> area, the zoomed part of the frame filling the area
	private AffineTransform getFrameToArea(int x, int y, int w, int h)
	{
		// Applied right to left: view, move the zoom rectangle's view corner to the origin, scale
		// it to w x h, shift to (x, y). Example: a 256 x 256 frame, no rotation, zoom (64, 64,
		// 128, 128), 512 x 512 area: scale 4, frame (64, 64) goes to (0, 0) and (192, 192) to
		// (512, 512).
		AffineTransform view = getFrameToView();
		Rectangle2D zoom = view.createTransformedShape(mZoomRect).getBounds2D();
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		// The two axes scale separately, so the zoom rectangle always fills the whole area without
		// keeping its aspect ratio.
		t.scale(w / zoom.getWidth(), h / zoom.getHeight());
		t.translate(-zoom.getX(), -zoom.getY());
		t.concatenate(view);
		return t;
	}

	// frame pixel under a point of the component; null without a frame
	private Point toFramePixel(int x, int y)
	{
		if ( (mImage == null) || (getWidth() <= 0) || (getHeight() <= 0) )
			return null;

		Point2D p;
		try
		{
			// Inverts the same transform paintComponent draws with, at the centre of the screen
			// pixel (+0.5), then floors to the frame pixel it falls in.
			p = getFrameToArea(0, 0, getWidth(), getHeight()).inverseTransform(
					new Point2D.Double(x + 0.5, y + 0.5), null);
		}
		catch (NoninvertibleTransformException e)
		{
			return null;
		}
		// Clamping maps points outside the component, which drag events can report, to the nearest
		// edge pixel.
		int fx = Math.min(Math.max((int) Math.floor(p.getX()), 0), mWidth - 1);
		int fy = Math.min(Math.max((int) Math.floor(p.getY()), 0), mHeight - 1);
		return new Point(fx, fy);
	}

	// the pixels from the drag start to its end, both included
	private Rectangle getDragRect()
	{
		// Example: start (5, 3) and end (2, 7) give x 2..5 and y 3..7, the rectangle (2, 3, 4, 5).
		int x0 = Math.min(mDragStart.x, mDragEnd.x);
		int y0 = Math.min(mDragStart.y, mDragEnd.y);
		return new Rectangle(x0, y0,
				Math.max(mDragStart.x, mDragEnd.x) - x0 + 1, Math.max(mDragStart.y, mDragEnd.y) - y0 + 1);
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		Point p = toFramePixel(e.getX(), e.getY());
		// Null turns the tooltip off where there is no frame or no observer.
		if ( (mObserver == null) || (p == null) )
			return null;
		return mObserver.getToolTip(this, p);
	}

	// ----------------------- mouse ----------------------------------

	private class MouseHandler extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			// A press of any button first makes this picture the panel's selected one.
			mPanel.setSelectedPicture(mPictureID);
			// Depending on the platform, popup triggers arrive on press or on release, so both
			// handlers check.
			if ( e.isPopupTrigger() )
			{
				showPopup(e);
				return;
			}
			if ( e.getButton() != MouseEvent.BUTTON1 )
				return;
			// Null when there is no frame; drag and release then ignore the gesture.
			mDragStart = toFramePixel(e.getX(), e.getY());
			mDragEnd = mDragStart;
			mDragScreenX = e.getX();
			mDragScreenY = e.getY();
			// The mode is fixed at press: pressing or releasing Ctrl during the drag does not
			// switch it.
			mDragSelects = e.isControlDown();
			mDragMoved = false;
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			Point p = toFramePixel(e.getX(), e.getY());
			if ( p == null )
				return;
			// Coordinates are reported on every drag, even when no drag started here.
			if ( mObserver != null )
				mObserver.coordinatesChanged(JMpxPicture.this, p);
			if ( mDragStart == null )
				return;
			mDragEnd = p;
			// Movement is measured in screen pixels from the press, so a small shake does not turn
			// a click into a zoom; once set, mDragMoved stays true even if the mouse comes back.
			if ( (Math.abs(e.getX() - mDragScreenX) >= DRAG_MIN) || (Math.abs(e.getY() - mDragScreenY) >= DRAG_MIN) )
				mDragMoved = true;
			if ( mDragMoved && (mDragSelects ? mSelectionEnabled : mZoomEnabled) )
				repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if ( e.isPopupTrigger() )
			{
				// Drops any drag in progress so the menu gesture does not also zoom or select.
				mDragStart = null;
				showPopup(e);
				return;
			}
			if ( (mDragStart == null) || (e.getButton() != MouseEvent.BUTTON1) )
				return;

			// If no frame pixel can be found at release, the last dragged end is kept.
			Point p = toFramePixel(e.getX(), e.getY());
			if ( p != null )
				mDragEnd = p;
			Rectangle rect = getDragRect();
			boolean moved = mDragMoved;
			// Clearing the start ends the rubber band in the repaint below.
			mDragStart = null;

			if ( mDragSelects && mSelectionEnabled )
			{
				// A Ctrl+drag adds one rectangle; a Ctrl+click clears them all, and with none to
				// clear it returns without notifying or repainting.
				if ( moved )
					mSelections.add(rect);
				else if ( mSelections.isEmpty() )
					return;
				else
					mSelections.clear();
				if ( mObserver != null )
					mObserver.rectanglesChanged(JMpxPicture.this, new ArrayList<Rectangle>(mSelections));
			}
			else if ( !mDragSelects && mZoomEnabled && moved )
			{
				// rect is already in frame pixels, found through the current zoom, so a drag
				// inside a zoomed view zooms further in directly; the observer gets a copy.
				mZoomRect = rect;
				if ( mObserver != null )
					mObserver.zoomChanged(JMpxPicture.this, new Rectangle(rect));
			}
			repaint();
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only a left double click while zoomed resets, so the observer hears only of real
			// changes.
			if ( (e.getButton() != MouseEvent.BUTTON1) || (e.getClickCount() != 2) || !mZoomEnabled || !isZoomed() )
				return;
			mZoomRect = new Rectangle(0, 0, mWidth, mHeight);
			if ( mObserver != null )
				mObserver.zoomChanged(JMpxPicture.this, new Rectangle(mZoomRect));
			repaint();
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			Point p = toFramePixel(e.getX(), e.getY());
			if ( (mObserver != null) && (p != null) )
				mObserver.coordinatesChanged(JMpxPicture.this, p);
		}

		private void showPopup(MouseEvent e)
		{
			// The observer gets the selections and the frame pixel under the mouse; without a
			// frame or an observer no menu is requested.
			Point p = toFramePixel(e.getX(), e.getY());
			if ( (mObserver != null) && (p != null) )
				mObserver.popupMenuActivated(JMpxPicture.this, new ArrayList<Rectangle>(mSelections), p.x, p.y);
		}
	}
}
