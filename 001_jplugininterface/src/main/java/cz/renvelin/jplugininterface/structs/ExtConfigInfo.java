package cz.renvelin.jplugininterface.structs;

/**
 * A configuration stored on the configuration server.
 */
public class ExtConfigInfo
{
}
