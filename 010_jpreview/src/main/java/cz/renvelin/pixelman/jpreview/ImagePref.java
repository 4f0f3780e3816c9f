/*
 * Holds the options for exporting the preview picture as an image and stores them field by field
 * in one section of a Settings object. getImageFlags turns the three drawing switches into the bit
 * mask that JMpxPicture's save call takes. Loading passes each field's current value as the
 * default, so a key missing from the section leaves that field as it was.
 */
package cz.renvelin.pixelman.jpreview;

import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.preview.JMpxPicture;

/**
 * Preferences for saving the preview picture as an image (Save Picture).
 */
public class ImagePref {
	/**
	 * Each field is read and written under the same key, so a value saved by saveToSettings is
	 * read back by loadFromSettings.
	 */
	public static final String STG_WIDTH = "Width";
	public static final String STG_HEIGHT = "Height";
	public static final String STG_IMAGE_SIZE = "ImageSize";
	public static final String STG_DRAW_BORDER = "DrawBorder";
	public static final String STG_DRAW_LABELS = "DrawLabels";
	public static final String STG_DRAW_COLORBAR = "DrawColorBar";

	/**
	 * Image size: 1 same as data, 2 same as in window, 3 custom data size, 4 custom total size.
	 */
	public int imageSize = 1;
	public int width = 256;
	public int height = 256;
	public boolean drawBorder = false;
	public boolean drawLabels = false;
	public boolean drawColorBar = false;

	/**
	 * Each switch adds its flag only when it is on. For example, border and colour bar on with
	 * labels off gives IMAGE_BORDER | IMAGE_COLORBAR, and all three off gives 0.
	 */
	public int getImageFlags() {
		// flags of JMpxPicture.saveImage
		return (drawBorder ? JMpxPicture.IMAGE_BORDER : 0) | (drawLabels ? JMpxPicture.IMAGE_LABELS : 0)
				| (drawColorBar ? JMpxPicture.IMAGE_COLORBAR : 0);
	}

	public void loadFromSettings(Settings stg, String sect) {
		imageSize = stg.getIntegerValue(sect, STG_IMAGE_SIZE, imageSize);
		width = stg.getIntegerValue(sect, STG_WIDTH, width);
		height = stg.getIntegerValue(sect, STG_HEIGHT, height);
		drawBorder = stg.getBooleanValue(sect, STG_DRAW_BORDER, drawBorder);
		drawLabels = stg.getBooleanValue(sect, STG_DRAW_LABELS, drawLabels);
		drawColorBar = stg.getBooleanValue(sect, STG_DRAW_COLORBAR, drawColorBar);
	}

	public void saveToSettings(Settings stg, String sect) {
		stg.putIntegerValue(sect, STG_IMAGE_SIZE, imageSize);
		stg.putIntegerValue(sect, STG_WIDTH, width);
		stg.putIntegerValue(sect, STG_HEIGHT, height);
		stg.putBooleanValue(sect, STG_DRAW_BORDER, drawBorder);
		stg.putBooleanValue(sect, STG_DRAW_LABELS, drawLabels);
		stg.putBooleanValue(sect, STG_DRAW_COLORBAR, drawColorBar);
	}
}
