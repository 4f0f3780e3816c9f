/*
 * Provides an editing panel for a grid of chips, each holding a chip number and an angle value,
 * with two spinners for width and height and a checkbox for subframes. Callers load data with
 * setMatrixLayout and read it back with getMatrixSize, getChipsAngles, getCreateSubFrames and
 * getChanged. The two ChipSpinnerModel instances are linked so that width times height always
 * stays equal to the chip count. When the width model changes, ChipsPanel is resized to fit.
 * ChipsPanel paints the grid from the shared mChips and mAngles arrays and edits them in place:
 * dragging swaps chips between cells, and a double click rotates a chip's angle.
 */
package cz.renvelin.pixelman.jmpxctrlui.dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Holds the grid in flat row-major arrays. Internal row 0 is drawn at the top, but it holds the
 * caller's last row, so the caller's row 0 appears at the bottom of the panel.
 */
public class ChipLayouter extends JPanel {
    private ChipsPanel mChipsPanel;
    private int mWidth;
    private int mHeight; 
    /**
     * The flat array is never resized when the spinners change, because width times height stays
     * constant; the same array is simply read with a new row length, so chips reflow in row-major
     * order.
     */
    private int[] mChips;
    private int[] mAngles;
    static private final int CHIP_WIDTH = 40;
    static private final int CHIP_HEIGHT = 40;
    private static final Color BG_COLOR = Color.LIGHT_GRAY;
    private static final Color BORDER_COLOR = Color.DARK_GRAY;
    private static final Color ARROW_COLOR = Color.DARK_GRAY;
    private static final Color SEL_COLOR = Color.BLUE;
    private static final Color SEL_TEXT_COLOR = Color.WHITE; 
    /**
     * Set by spinner, checkbox, drag and rotate edits; cleared only by the constructor and
     * setMatrixLayout.
     */
    private boolean mChanged;
    
    /**
     * Public construtor
     * The passed data are not used; the layout data are set by setMatrixLayout.
     * The size is initialized to 1x1.
     */
    public ChipLayouter(int width, int height, int[] chips, int[] angles)
    {
        // mChips and mAngles stay null until setMatrixLayout runs.
        mWidth = 1;
        mHeight = 1; 
        mChanged = false;
        mChipsPanel = new ChipsPanel();
        this.layoutPanel();
    }
    
    /**
     * Set layout data to layouter.
     * @param width with of matrix
     * @param height
     * @param chips planar int array with chip numbers
     * @param angles planar int array with chip angles
     * @param createSubFrames flag if subframes should be created 
     */
    public void setMatrixLayout(int width, int height, int[] chips, int[] angles, boolean createSubFrames)
    {
        mWidth = width;
        mHeight = height;
        // The row order is flipped while copying. Example: width 2, height 2, input [a,b,c,d] is
        // stored as [c,d,a,b], so c d is drawn on top and a b below.
        mChips = new int[width*height];
        mAngles = new int[width*height];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                mChips[y*width+x] = chips[(height-y-1)*width+x];
                mAngles[y*width+x] = angles[(height-y-1)*width+x];
            }  
        }
        // Each setInitValue fires a change event. The width event resizes ChipsPanel, and the
        // height event passes through the height JSpinner's listener, which marks the data as
        // changed.
        mWidthModel.setInitValue(width*height, width);
        mHeightModel.setInitValue(width*height, height);
        jChbSubFrames.setSelected(createSubFrames);
        // Cleared last so that the events fired by the two setInitValue calls above do not report
        // a user modification.
        mChanged = false;
    }
    
    /**
     * Provide layout size to caller
     */
    public Dimension getMatrixSize()
    {
         return new Dimension(mWidth, mHeight);
    }
    
    /**
     * Get data from layouter
     */
    public void getChipsAngles(int[] chips, int[] angles)
    {
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                // Applies the inverse of the row flip in setMatrixLayout. The caller's arrays must
                // hold at least mWidth*mHeight entries.
                chips[y*mWidth+x] = mChips[(mHeight-y-1)*mWidth+x];
                angles[y*mWidth+x] = mAngles[(mHeight-y-1)*mWidth+x];
            }  
        }
    }

    public boolean getCreateSubFrames()
    {
        return jChbSubFrames.isSelected();
    }

    /**
     * Get information if some modification was made
     * @return true if yes
     */
    public boolean getChanged()
    {
        return mChanged;
    }
    
    /*
     * GUI Init code 
     */
    
    private JSpinner jSpnWidth = new JSpinner();
    private JSpinner jSpnHeight = new JSpinner();
    private JCheckBox jChbSubFrames = new JCheckBox("Create subframes");
    private JScrollPane jScpChips;
    private JLabel jLblWidth = new JLabel("Width:");
    private JLabel jLblHeight = new JLabel("Height:");
    private JLabel jLblHint = new JLabel("Hint: Drag chips to change position, double click for rotation.");
    private ChipSpinnerModel mWidthModel;
    private ChipSpinnerModel mHeightModel;
    
    /**
     * Layout dialog 
     */
    private void layoutPanel() {
        // There are 10 px margins and one growing column; the chip scroll pane takes the growing
        // row between the spinner block and the hint label.
        this.setLayout(new MigLayout("","10 [fill, grow] 10","10 [] 20 [grow, fill] r [] 10"));
        JPanel jSpnPanel =  new JPanel(new MigLayout("","0 [] r []","0 [] r [] 0"));
        jSpnPanel.add(jLblWidth, "");
        jSpnPanel.add(jSpnWidth,"w :50:, wrap");
        jSpnPanel.add(jLblHeight, "");
        jSpnPanel.add(jSpnHeight,"w :50:, wrap");
        jSpnPanel.add(jChbSubFrames,"wrap");
        this.add(jSpnPanel,"wrap");
        jScpChips = new JScrollPane(mChipsPanel);
        this.add(jScpChips,"wrap");
        this.add(jLblHint);
        // Both models start with a chip count of 1, because mWidth and mHeight are still 1 here;
        // setMatrixLayout later supplies the real values.
        mWidthModel = new ChipSpinnerModel(mWidth*mHeight, mWidth);
        mHeightModel = new ChipSpinnerModel(mWidth*mHeight, mHeight);
        // Linked both ways so that whichever spinner the user edits, the other is set to chipCount
        // divided by the new value.
        mWidthModel.setOtherSpinner(mHeightModel);
        mHeightModel.setOtherSpinner(mWidthModel);
        jSpnWidth.setModel(mWidthModel);
        jSpnHeight.setModel(mHeightModel);
        // This listener is attached to the width model, which fires on every size change: directly
        // when width is edited, and through setDirectValue when height is edited. Both sizes are
        // read here because by then both models already hold their new values.
        mWidthModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                mWidth = ((Integer)jSpnWidth.getValue()).intValue();
                mHeight = ((Integer)jSpnHeight.getValue()).intValue();
                mChipsPanel.updateAfterSizeChange();
            }
        });
        // This listener is attached to the JSpinner, which forwards its model's events. The height
        // model fires on every size edit, including when it is updated as the partner of width, so
        // any size change sets the flag.
        jSpnHeight.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               mChanged = true;
            }
        });
        jChbSubFrames.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                mChanged = true;
            }
        });
    }
    
    /**
    * Spinner model which ensures that value is always divisor of chip number 
    */
    class ChipSpinnerModel extends AbstractSpinnerModel {
    	private ChipSpinnerModel mOtherSpinner;
    	private int mChipCount;
    	private int mValue;
    	
    	/**
    	 * Constructor 
    	 * @param chipCount Model is divisor of chip count (matrix size)
    	 * @param startValue default spinner start value
    	 */
    	public ChipSpinnerModel(int chipCount, int startValue)
    	{
    		mChipCount = chipCount;
    		mValue = startValue;
    	}
    	
    	/**
    	 * Called when initialization of control values is required
    	 * @param chipCount see constructor
    	 * @param startValue see constructor
    	 */
    	public void setInitValue(int chipCount, int startValue)
    	{
    		mChipCount = chipCount;
    		mValue = startValue;
    		// Fires so that listeners pick up the new size. No divisor check is made, so the
    		// caller must pass a value that divides chipCount.
    		fireStateChanged();
    	}
    	
    	/**
    	 * In order to ensure that width*height == chip count, when width is changed, then
    	 * height is also changed, so therefore each spinner knows other spinner in order 
    	 * to notify it.
    	 */
    	public void setOtherSpinner(ChipSpinnerModel otherSpinner){ mOtherSpinner = otherSpinner; }
	   
    	@Override
    	public Object getValue() {
    		return mValue;
    	}

    	/**
    	 * Set value to spinner without checking it and without changing the pair spinner.
    	 */
    	public void setDirectValue(int value){
    		// Skips validation and does not touch the partner model; calling setValue here would
    		// bounce back and forth between the two linked models.
    		mValue = value;
    		fireStateChanged();
    	}
    	
    	/**
    	 * Set value to spinner. Also change value of pair spinner if set.
    	 * Value is set when it is divisor of chip count and >= 1
    	 */
    	public void setValue(Object value) {
    		int val = ((Integer)value).intValue();
    		// Values that are not positive divisors are silently ignored. For example, with 12
    		// chips, 5 is rejected, while 4 is accepted and sets the partner to 3.
    		if(val >= 1 && mChipCount % val == 0 ) {
    			mValue = val;
	    		// The partner is updated before this model fires, so the width listener reads a
	    		// consistent pair of values.
	    		if(mOtherSpinner != null)
    				mOtherSpinner.setDirectValue(mChipCount / val);
    			fireStateChanged();
    		}
    	}

    	@Override
    	public Object getNextValue() {
    		// Scans upward for the next divisor and stores it in mValue; the spinner then passes
    		// it back through setValue, which updates the partner. Example: with 12 chips, value 3
    		// gives 4, and at 12 the value stays at 12.
    		for(int i = mValue + 1; i <= mChipCount; i++){
    			if( mChipCount % i == 0){
    				mValue = i;
    				break;
    			}
    		}
    		return mValue;
    	}

    	@Override
    	public Object getPreviousValue() {
    		// Scans down to the next smaller divisor, for example from 4 to 3 with 12 chips, and
    		// stays at 1 when no smaller divisor exists.
    		for(int i = mValue - 1; i >= 1; i--){
    			if( mChipCount % i == 0){
    				mValue = i;
    				break;
    			}
    		}
    		return mValue;
    	}
    };
    
    /**
     * JPanel for setting chips geometry in matrix. Hanlde mouse events
     */
    class ChipsPanel extends JPanel implements MouseListener, MouseMotionListener {
        /**
         * The cell under the last press or drag step, in grid coordinates. It is -1 before any
         * press.
         */
        private int mOldX;
        private int mOldY;
        /**
         * The highlighted cell. It is set on press and drag and reset to -1 on release.
         */
        private int mSelX;
        private int mSelY;
        
        public ChipsPanel()
        {
            mOldX = -1; 
            mOldY = -1; 
            mSelX = -1; 
            mSelY = -1;
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
        }
        
        public void updateAfterSizeChange()
        {
            // Sets the size directly and revalidates, so the scroll pane lays out again using
            // getPreferredSize.
            this.setSize(mWidth*CHIP_WIDTH, mHeight*CHIP_HEIGHT);
            this.revalidate();
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            
            Graphics2D g2d = (Graphics2D)g;
            g2d.setColor(BG_COLOR);
            g2d.fillRect(0, 0, mWidth*CHIP_WIDTH, mHeight*CHIP_HEIGHT);
            
            g2d.setColor(BORDER_COLOR);
            for(int y=0; y<mHeight; y++) {
                for (int x=0; x<mWidth; x++){
                    // Uses the same row-major index as the data arrays, so row y is drawn
                    // y*CHIP_HEIGHT pixels from the top.
                    String number = String.valueOf(mChips[mWidth*y+x]);
                    Rectangle2D rect = g.getFontMetrics().getStringBounds(number, g);
                    int as = g.getFontMetrics().getAscent();
                    if(mSelX == x && mSelY == y) {
                        g2d.setColor(SEL_COLOR);
                        g2d.fillRect(x*CHIP_WIDTH,y*CHIP_HEIGHT,CHIP_WIDTH,CHIP_HEIGHT);
                        g2d.setColor(SEL_TEXT_COLOR);
                        // The text is centred horizontally using the string's measured width. The
                        // selected cell offsets the baseline by half the string height, while
                        // other cells use half the ascent.
                        g2d.drawString(number, (int)((x+0.5)*CHIP_WIDTH-rect.getWidth()/2),(int)((y+0.5)*CHIP_HEIGHT+rect.getHeight()/2));
                    } else {
                        g2d.setColor(BG_COLOR);
                        g2d.fillRect(x*CHIP_WIDTH,y*CHIP_HEIGHT,CHIP_WIDTH,CHIP_HEIGHT);
                        g2d.setColor(BORDER_COLOR);
                        g2d.drawString(number, (int)((x+0.5)*CHIP_WIDTH-rect.getWidth()/2),(int)((y+0.5)*CHIP_HEIGHT+as/2));
                    }
                    // The arrow is drawn after the cell fill so it is not covered; the border is
                    // drawn last over everything.
                    paintArrow(g, x, y, mAngles[y*mWidth+x]);
                    g2d.setColor(BORDER_COLOR);
                    g2d.drawRect(x*CHIP_WIDTH,y*CHIP_HEIGHT,CHIP_WIDTH,CHIP_HEIGHT);
                }    
            }
        }
        
        //TODO move to goem values
        private void paintArrow(Graphics g2d, int x, int y, int angle)
        {
            g2d.setColor(ARROW_COLOR);
            switch(angle)
            {
            case 0:
                // The tip sits 4 px inside the top edge at the cell's horizontal centre (20 px),
                // with 5 px arms, so the arrow points up. Angle 1 points left, 2 down and 3 right;
                // other values draw nothing.
                g2d.drawLine(x*CHIP_WIDTH+20-5,y*CHIP_HEIGHT+5+4,x*CHIP_WIDTH+20,y*CHIP_HEIGHT+4);
                g2d.drawLine(x*CHIP_WIDTH+20+5,y*CHIP_HEIGHT+5+4,x*CHIP_WIDTH+20,y*CHIP_HEIGHT+4);
                break;
            case 1:
                g2d.drawLine(x*CHIP_WIDTH+3+4,y*CHIP_HEIGHT+20-3,x*CHIP_WIDTH+4,y*CHIP_HEIGHT+20);
                g2d.drawLine(x*CHIP_WIDTH+3+4,y*CHIP_HEIGHT+20+3,x*CHIP_WIDTH+4,y*CHIP_HEIGHT+20);
                break;
            case 2:
                g2d.drawLine(x*CHIP_WIDTH+20-5,y*CHIP_HEIGHT+CHIP_HEIGHT-5-4,x*CHIP_WIDTH+20,y*CHIP_HEIGHT+CHIP_HEIGHT-4);
                g2d.drawLine(x*CHIP_WIDTH+20+5,y*CHIP_HEIGHT+CHIP_HEIGHT-5-4,x*CHIP_WIDTH+20,y*CHIP_HEIGHT+CHIP_HEIGHT-4);
                break;
            case 3:
                g2d.drawLine(x*CHIP_WIDTH+CHIP_WIDTH-3-4,y*CHIP_HEIGHT+20-3,x*CHIP_WIDTH+CHIP_WIDTH-4,y*CHIP_HEIGHT+20);
                g2d.drawLine(x*CHIP_WIDTH+CHIP_WIDTH-3-4,y*CHIP_HEIGHT+20+3,x*CHIP_WIDTH+CHIP_WIDTH-4,y*CHIP_HEIGHT+20);
                break;
            default:
                break;
            }
        }
        
        @Override
        public Dimension getPreferredSize()
        {
            // One extra pixel each way, because drawRect covers width+1 by height+1 pixels and the
            // last right and bottom border line would otherwise be cut off.
            return new Dimension(CHIP_WIDTH*mWidth+1, CHIP_HEIGHT*mHeight+1);
        }
        
        public void mouseDragged(MouseEvent e) {
            int x = e.getX()/CHIP_WIDTH;
            int y = e.getY()/CHIP_HEIGHT;
            // Acts only when the pointer has moved into a different cell. Each step swaps the
            // carried chip with the cell it enters. Example: row [1,2,3], pressing on 1 and
            // dragging right gives [2,1,3] and then [2,3,1].
            if(mOldX != x || mOldY != y) {
                if (x < 0 || x >= mWidth || y < 0 || y >= mHeight )
                    return;
                // drag started outside the chip matrix
                if (mOldX < 0 || mOldX >= mWidth || mOldY < 0 || mOldY >= mHeight )
                    return;
                // Chip number and angle are swapped together, so a chip keeps its rotation as it
                // moves.
                int chip = mChips[mOldY*mWidth+mOldX];
                int angle = mAngles[mOldY*mWidth+mOldX]; 
                mChips[mOldY*mWidth+mOldX] = mChips[y*mWidth+x];
                mAngles[mOldY*mWidth+mOldX] = mAngles[y*mWidth+x];
                mChips[y*mWidth+x] = chip;
                mAngles[y*mWidth+x] = angle;
                // The carried chip now sits in the new cell, so the next step swaps from here. If
                // the pointer leaves the grid, this stays at the last cell inside.
                mOldX = x;
                mOldY = y;
                mSelX = x;
                mSelY = y;
                this.repaint();
                mChanged = true;
            }
        }

        public void mousePressed(MouseEvent e) {
            // Press coordinates are not range-checked here; mouseDragged and the highlight only
            // act on in-grid values.
            mOldX = e.getX()/CHIP_WIDTH;
            mOldY = e.getY()/CHIP_HEIGHT;
            mSelX = mOldX;
            mSelY = mOldY;
            this.repaint();
        }

        public void mouseReleased(MouseEvent e) {
            // Only the highlight is cleared; the chip positions from the drag remain in mChips.
            mSelX = -1;
            mSelY = -1;
            this.repaint();
        }
        
        public void mouseClicked(MouseEvent e) {
            if(e.getClickCount()==2){
                int x = e.getX()/CHIP_WIDTH;
                int y = e.getY()/CHIP_HEIGHT;
                if (x < 0 || x >= mWidth || y < 0 || y >= mHeight )
                    return;
                // Decrementing with a wrap from 0 to 3 turns the drawn arrow a quarter turn
                // clockwise on each double click: up, right, down, left, and back to up.
                if(mAngles[y*mWidth+x]==0)
                    mAngles[y*mWidth+x]=3;
                else
                    mAngles[y*mWidth+x]--;
                this.repaint();
                mChanged = true;
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }
        
    }
}
