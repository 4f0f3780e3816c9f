package cz.renvelin.jplugininterface.structs;

/**
 * A hardware info item of a device.
 */
public class HwInfoItem extends ItemInfo
{
}
