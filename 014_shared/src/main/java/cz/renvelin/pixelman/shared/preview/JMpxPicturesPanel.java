package cz.renvelin.pixelman.shared.preview;

import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The pictures of one frame side by side. A click on a picture selects it. A file dropped on the
 * panel (the first, if several) is passed to the file drop observers as its path.
 */
public class JMpxPicturesPanel extends JPanel implements JMpxPicturesPanelInterface
{
	private final boolean mZoomEnabled;
	private final boolean mSelectionEnabled;
	private ArrayList<JMpxPicture> mPictures = new ArrayList<JMpxPicture>();
	private int mSelectedPicture = 0;
	private JMpxPictureObserverInterface mPicturesObserver;
	private Observable<Integer> mSelectedPictureObservable = new Observable<Integer>();
	private Observable<String> mFileDropObservable = new Observable<String>();
	public JMpxPicturesPanel()
	{
		this(true, true);
	}

	/**
	 * @param zoomEnabled		the pictures zoom to a dragged rectangle
	 * @param selectionEnabled	the pictures take selection rectangles (Ctrl+drag)
	 */
	public JMpxPicturesPanel(boolean zoomEnabled, boolean selectionEnabled)
	{
		// One row with any number of columns and a 2-pixel gap between pictures.
		super(new GridLayout(1, 0, 2, 0));
		mZoomEnabled = zoomEnabled;
		mSelectionEnabled = selectionEnabled;
		// DropTarget throws HeadlessException without a display, so file drops are available only
		// with one.
		if ( !GraphicsEnvironment.isHeadless() )
			new DropTarget(this, new FileDropHandler());
	}

	public JMpxPicture addPicture(String name)
	{
		// The ID is the index at adding. removePicture renumbers the pictures so the ID stays
		// equal to the index.
		JMpxPicture picture = new JMpxPicture(this, mPictures.size(), name, mZoomEnabled, mSelectionEnabled);
		picture.setObserver(mPicturesObserver);
		mPictures.add(picture);
		add(picture);
		picturesChanged();
		return picture;
	}

	public void removePicture(int index)
	{
		if ( (index < 0) || (index >= mPictures.size()) )
			return;
		remove(mPictures.remove(index));
		// Every later picture moves down by one, so its ID is updated to its new index.
		for (int i = index; i < mPictures.size(); i++)
			mPictures.get(i).setPictureID(i);
		// When an earlier picture is removed, the selection follows its picture to the lower
		// index. Observers hear of it after the marks are updated. Removing the selected picture
		// itself keeps its index, which is clamped to the last picture.
		boolean shifted = index < mSelectedPicture;
		if ( shifted )
			mSelectedPicture--;
		picturesChanged();
		if ( shifted )
			mSelectedPictureObservable.notifyObservers(mSelectedPicture);
	}

	public void removeAllPictures()
	{
		mPictures.clear();
		removeAll();
		picturesChanged();
	}

	public int getPicturesCount()
	{
		return mPictures.size();
	}

	public JMpxPicture getPicture(int index)
	{
		if ( (index < 0) || (index >= mPictures.size()) )
			return null;
		return mPictures.get(index);
	}

	public int getSelectedPicture()
	{
		return mSelectedPicture;
	}

	public void registerSelectedPictureChangeObserver(Observer<Integer> observer)
	{
		mSelectedPictureObservable.addObserver(observer);
	}

	public void setPicturesObserver(JMpxPictureObserverInterface observer)
	{
		mPicturesObserver = observer;
		for (JMpxPicture picture : mPictures)
			picture.setObserver(observer);
	}

	public void registerFileDropObserver(Observer<String> observer)
	{
		mFileDropObservable.addObserver(observer);
	}

	// called by a picture when it is clicked, before it reports the click
	void setSelectedPicture(int index)
	{
		// A negative or unchanged index is ignored and nobody is notified. The upper bound is not
		// checked here.
		if ( (index < 0) || (index == mSelectedPicture) )
			return;
		mSelectedPicture = index;
		markSelected();
		mSelectedPictureObservable.notifyObservers(index);
	}

	private void picturesChanged()
	{
		// a removed selected picture leaves the last one selected
		if ( mSelectedPicture >= mPictures.size() )
			mSelectedPicture = Math.max(mPictures.size() - 1, 0);
		markSelected();
		revalidate();
		repaint();
	}

	// with more than one picture the names are shown and the selected one is marked
	private void markSelected()
	{
		boolean several = mPictures.size() > 1;
		for (int i = 0; i < mPictures.size(); i++)
		{
			mPictures.get(i).setNameVisible(several);
			mPictures.get(i).setSelectedMark(several && (i == mSelectedPicture));
		}
	}

	private class FileDropHandler extends DropTargetAdapter
	{
		@SuppressWarnings("unchecked")
		public void drop(DropTargetDropEvent e)
		{
			if ( !e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) )
			{
				e.rejectDrop();
				return;
			}
			e.acceptDrop(DnDConstants.ACTION_COPY);
			try
			{
				List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				// The drop is completed before observers run, so a slow observer does not hold up
				// the drag source.
				e.dropComplete(true);
				if ( !files.isEmpty() )
					mFileDropObservable.notifyObservers(files.get(0).getAbsolutePath());
			}
			catch (Exception ex)
			{
				// Any failure while reading the file list marks the drop failed and notifies no
				// one.
				e.dropComplete(false);
			}
		}
	}
}
