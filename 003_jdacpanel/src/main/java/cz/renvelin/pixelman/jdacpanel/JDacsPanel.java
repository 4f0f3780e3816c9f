/*
 * Builds a Swing panel with one column per DAC entry, holding a label, a vertical slider, a
 * spinner and, optionally, a lock checkbox. setDacsInfo first rebuilds the parallel model and
 * component lists, then lays out the visible entries with MigLayout. Each entry's slider and
 * spinner models mirror each other and report user edits to the observer. The shared
 * mChangingValue flag stops that mirroring from echoing back and silences reports when values are
 * set from code. setLocksVisible only takes effect on the next layoutDacs call.
 */
package cz.renvelin.pixelman.jdacpanel;

import cz.renvelin.pixelman.shared.gui.validation.DoubleBoundedModel;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class JDacsPanel extends JPanel implements Scrollable
{
	private static final int TICKS_COUNT = 1000;
	private static final Dimension PREFERED_SIZE = new Dimension(900,100);
	/**
	 * All six lists are parallel: position i holds the models and components for dacsInfo.get(i),
	 * and prepareComponents fills them together.
	 */
	private ArrayList<DoubleBoundedModel> mSlidersModel = new ArrayList<DoubleBoundedModel>();
	private ArrayList<SpinnerNumberModel> mSpinnersModel = new ArrayList<SpinnerNumberModel>();
	private ArrayList<JSlider> mSliders = new ArrayList<JSlider>();
	private ArrayList<JSpinner> mSpinners = new ArrayList<JSpinner>();
	private ArrayList<JCheckBox> mCheckBoxs = new ArrayList<JCheckBox>();
	private ArrayList<JLabel> mLabels = new ArrayList<JLabel>();
	private JDacsPanelObserver mDacPanelObserver = null;
	/**
	 * While this is set, both change listeners skip the observer call and the mirror update.
	 */
	private boolean mChangingValue = false;
	private boolean mLocksVisible = false;
	
	public JDacsPanel()
	{
		super();
	}
	
	public JDacsPanel(LayoutManager layout)
	{
		super(layout);
	}
	
	public void setDacPanelObeserver(JDacsPanelObserver observer)
	{
		mDacPanelObserver = observer;
	}
	
	public void setDacsInfo(List<DacInfo> dacsInfo)
	{
		prepareComponents(dacsInfo);
		layoutDacs(dacsInfo);
	}	

	/**
	 * Indexes the component lists by list position, so it must get the same list last passed to
	 * prepareComponents.
	 */
	public void layoutDacs(List<DacInfo> dacsInfo)
	{
		removeAll();
		
		String horLayout = "";
		
		// For three entries the spec becomes "r [grow, fill, c]r []r [grow, fill, c]r []r [grow,
		// fill, c]r". Growing DAC columns alternate with narrow separator columns.
		for(int i=0;i<dacsInfo.size();i++)
		{
			horLayout = horLayout + "r [grow, fill, c]";
			
			if(i!=dacsInfo.size()-1)
			{
				horLayout = horLayout + "r []";
			}
		}
		
		horLayout = horLayout +"r";
		
		setLayout(new MigLayout("", horLayout, "r [fill, grow] r"));

		for(int i=0;i<dacsInfo.size();i++)
		{
			DacInfo dacInfo = dacsInfo.get(i);
			
			if(dacInfo.visible)
			{
				// With locks shown, the rows are label, slider, spinner and checkbox. Otherwise
				// the spinner row ends the panel with a zero gap.
				String layoutY = "0[] r [grow, fill]" + ((mLocksVisible==true)?"r [] 0":"0");
				JPanel panel = new JPanel(new MigLayout("", "0[grow, fill, c]0[]0", layoutY));
				panel.add(mLabels.get(i),"wrap");
				panel.add(mSliders.get(i),"wrap");
				panel.add(mSpinners.get(i),"wrap");
				
				if(mLocksVisible)
					panel.add(mCheckBoxs.get(i), "");
				
				add(panel);
				
				// Compares against the last list entry, not the last visible one.
				if(dacsInfo.size()-1 != i)
					add(new JSeparator(JSeparator.VERTICAL), "");
			}
		}
		
		// Components were removed and added after the panel may already be shown, so it must be
		// laid out and painted again.
		revalidate();
		repaint();
	}
	
	/**
	 * An out-of-range index is ignored. The flag keeps this programmatic set from reaching the
	 * observer.
	 */
	public void setDacValue(int dacIndex, double dacValue)
	{
		if(dacIndex < 0 || dacIndex >= mSliders.size())
			return;
		
		mChangingValue = true;		
		mSlidersModel.get(dacIndex).setDoubleValue(dacValue);
		mSpinnersModel.get(dacIndex).setValue(dacValue);
		mChangingValue = false;		
	}
	
	/**
	 * Out-of-range indexes are ignored. The lock state is only read when a value change is
	 * reported to the observer.
	 */
	public void setDacLock(int dacIndex, boolean locked)
	{
		if(dacIndex < 0 || dacIndex >= mCheckBoxs.size())
			return;
		
		if(mCheckBoxs.get(dacIndex) == null)
			return;
		
		mCheckBoxs.get(dacIndex).setSelected(locked);
	}
	
	/**
	 * The slider model is read because the listeners keep it equal to the spinner.
	 */
	public double getDacValue(int dacIndex)
	{
		if(dacIndex < 0 || dacIndex >= mSliders.size())
			throw new IllegalArgumentException("DacIndex out of range");
		
		return mSlidersModel.get(dacIndex).getDoubleValue();
	}	
	
	public boolean getDacLock(int dacIndex)
	{
		if(dacIndex < 0 || dacIndex >= mCheckBoxs.size())
			throw new IllegalArgumentException("DacIndex out of range");
		
		return mCheckBoxs.get(dacIndex).isSelected();
	}		
		
	public void setLocksVisible(boolean visible)
	{
		mLocksVisible = visible;
	}
	
	private void prepareComponents(List<DacInfo> dacsInfo)
	{
		mSliders.clear();
		mSpinners.clear();
		mLabels.clear();
		mCheckBoxs.clear();
		mSlidersModel.clear();
		mSpinnersModel.clear();
		
		for(int i=0;i<dacsInfo.size(); i++)
		{
			final DacInfo dacInfo = dacsInfo.get(i);
			// The observer receives dacInfo.dacIndex, while setDacValue and getDacValue take the
			// list position.
			final int index = dacInfo.dacIndex;
			final JCheckBox check = new JCheckBox("Lock");
			final JLabel label = new JLabel(dacInfo.dacName, JLabel.CENTER);
			label.setAlignmentY(JLabel.CENTER_ALIGNMENT);
			DoubleBoundedModel sliderModel;
			SpinnerNumberModel spinnerModel;
			
			// Double DACs step by one thousandth of the range, so a range from 0 to 5 gives a
			// spinner step of 0.005. Other DACs step by 1.0.
			if(dacInfo.doubleDac)
			{
				sliderModel = new DoubleBoundedModel(dacInfo.from, dacInfo.to, dacInfo.from, TICKS_COUNT);
				spinnerModel = new SpinnerNumberModel(dacInfo.from, dacInfo.from, dacInfo.to, (dacInfo.to-dacInfo.from)/TICKS_COUNT);
			}
			else
			{
				sliderModel = new DoubleBoundedModel(dacInfo.from, dacInfo.to, dacInfo.from, 1.0);
				spinnerModel = new SpinnerNumberModel(dacInfo.from, dacInfo.from, dacInfo.to, 1.0);
			}
			
			final JSlider slider = new JSlider(sliderModel);
			slider.setOrientation(JSlider.VERTICAL);			
			final JSpinner spinner = new JSpinner(spinnerModel);
			
			sliderModel.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e) 
				{
					if(!mChangingValue)
					{					
						if(mDacPanelObserver!=null)
							mDacPanelObserver.dacValueChanged(index, sliderModel.getDoubleValue(), check.isSelected());
						
						// Raising the flag before writing the spinner stops the spinner's listener
						// from reporting the same change and writing it back to the slider.
						mChangingValue = true;						
						spinnerModel.setValue(sliderModel.getDoubleValue());
						mChangingValue = false;
					}
				}				
			});
			
			spinnerModel.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e) 
				{
					if(!mChangingValue)
					{
						if(mDacPanelObserver!=null)
							mDacPanelObserver.dacValueChanged(index, spinnerModel.getNumber().doubleValue(), check.isSelected());
					
						mChangingValue = true;
						sliderModel.setDoubleValue(spinnerModel.getNumber().doubleValue());
						mChangingValue = false;
					}
				}				
			});
			
			
			// Entries that cannot be locked still get a checkbox, only disabled, so the lists stay
			// aligned.
			if(!dacInfo.lock)
				check.setEnabled(false);
			
			mSlidersModel.add(sliderModel);
			mSpinnersModel.add(spinnerModel);

			mSliders.add(slider);
			mSpinners.add(spinner);
			mCheckBoxs.add(check);
			mLabels.add(label);
		}
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return PREFERED_SIZE;
	}
	
	@Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation,
                                          int direction) {
        return 10;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation,
                                           int direction) {
        return 10;
    }

	@Override
	public boolean getScrollableTracksViewportWidth() 
	{
		// The panel stretches to the viewport width only while its preferred width is narrower.
		// Otherwise it keeps its preferred width and scrolls horizontally. This needs a parent.
		return getPreferredSize().width < getParent().getWidth();
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// The panel always fits the viewport height, so only horizontal scrolling can occur.
		return true;
	}
}
