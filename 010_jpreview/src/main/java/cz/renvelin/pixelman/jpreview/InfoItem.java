package cz.renvelin.pixelman.jpreview;

/**
 * One name/value row of the frame info table.
 */
public class InfoItem {
	/**
	 * The two columns of a table row, both shown as text.
	 */
	public String name;
	public String value;

	public InfoItem(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
