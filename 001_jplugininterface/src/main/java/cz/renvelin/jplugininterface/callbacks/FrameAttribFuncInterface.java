package cz.renvelin.jplugininterface.callbacks;

/**
 * Fills a frame attribute of a newly created frame: data is the native address of the attribute
 * buffer, size[0] its size in bytes.
 */
public interface FrameAttribFuncInterface
{
	public int frameAttribFunction(long userData, int deviceId, long data, int[] size);
}
