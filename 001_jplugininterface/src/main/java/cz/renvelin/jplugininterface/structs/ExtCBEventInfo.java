package cz.renvelin.jplugininterface.structs;

/**
 * A callback event registered with the host.
 */
public class ExtCBEventInfo
{
	/**
	 * Set by the host on registration; addCBEvent reports the same ID.
	 */
	public long eventID;
	public String cbEventName;
	public String description;
	public String pluginName;
}
