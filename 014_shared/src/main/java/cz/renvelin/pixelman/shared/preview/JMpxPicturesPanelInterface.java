package cz.renvelin.pixelman.shared.preview;

import cz.renvelin.pixelman.shared.gui.Observer;

/**
 * The pictures of one frame: index 0 is the frame itself, index i+1 its sub-frame i. A picture's
 * ID is its index.
 */
public interface JMpxPicturesPanelInterface
{
	public void removeAllPictures();

	/**
	 * The new picture goes last, so its ID is the count before adding.
	 */
	public JMpxPicture addPicture(String name);

	/**
	 * The later pictures shift down one index, so their IDs change with them.
	 */
	public void removePicture(int index);

	public int getPicturesCount();

	/**
	 * Returns null for an index out of range.
	 */
	public JMpxPicture getPicture(int index);

	public int getSelectedPicture();

	/**
	 * The observer gets the index of the newly selected picture.
	 */
	public void registerSelectedPictureChangeObserver(Observer<Integer> observer);

	/**
	 * The observer is told of the mouse actions on every picture of the panel.
	 */
	public void setPicturesObserver(JMpxPictureObserverInterface observer);
}
