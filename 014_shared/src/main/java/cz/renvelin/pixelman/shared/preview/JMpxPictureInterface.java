package cz.renvelin.pixelman.shared.preview;

/**
 * What MpxSubFrame needs from the picture that shows it.
 */
public interface JMpxPictureInterface
{
	/**
	 * Sizes the picture for a frame of width x height pixels and returns the array it draws from:
	 * one 0xRRGGBB int per pixel, row by row. The caller fills it and then calls updatePicture.
	 */
	public int[] initialize(int width, int height);

	/**
	 * Colour map and value range the pixel colours were computed with (for the colour bar).
	 */
	public void setColorMapRange(ColorMap colorMap, double min, double max);

	/**
	 * Call this after filling the array from initialize. It only repaints; the array is drawn as
	 * it is.
	 */
	public void updatePicture();

	/**
	 * Chip numbers laid out on a width x height grid over the frame, row by row; null for none.
	 */
	public void setChipNumbers(int[] numbers, int width, int height);
}
