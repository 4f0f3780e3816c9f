/*
 * Stand-in for the native library behind cz.renvelin.pixelman.shared.SharedFuncsNative (all but
 * the device functions, which are in SharedNativeDevice): data type sizes, values to and from
 * text, matrix addition, C strings and buffer addresses (handles, see Handles), and the
 * open/save file dialog.
 */
package hoststub;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SharedNative
{
	public static int getDataTypeSize(int dataType)
	{
		return Values.size(dataType);
	}

	public static int getPointerSize()
	{
		return Values.POINTER_SIZE;
	}

	/** Text of count items of dataType at the start of data into string[0]; 0 = OK. */
	public static int getStringFromData(int dataType, ByteBuffer data, int count, String[] string,
			boolean stripTrailDoubleZeros)
	{
		string[0] = "";
		if (data == null)
		{
			return -1;
		}
		String text = Values.toText(dataType, data, count, stripTrailDoubleZeros);
		if (text == null)
		{
			return -1;
		}
		string[0] = text;
		return 0;
	}

	/** Parses text into count items of dataType at the start of data; 0 = OK, -1 = refused. */
	public static int getDataFromString(int dataType, ByteBuffer data, int count, String string)
	{
		if (data == null)
		{
			return -1;
		}
		return Values.fromText(dataType, data, count, string) ? 0 : -1;
	}

	/** matrix[i] += data[i] for itemCount items, each buffer read as its own type. */
	public static int addToMatrix(ByteBuffer matrix, int matrixType, ByteBuffer data, int dataType, long itemCount)
	{
		int ms = Values.size(matrixType & 0xff);
		int ds = Values.size(dataType & 0xff);
		if (matrix == null || data == null || ms == 0 || ds == 0 || (matrixType & 0xff) == Values.STRING
				|| (dataType & 0xff) == Values.STRING || itemCount * ms > matrix.capacity() || itemCount * ds > data.capacity())
		{
			return -1;
		}
		ByteBuffer m = Values.le(matrix);
		ByteBuffer d = Values.le(data);
		for (int i = 0; i < itemCount; i++)
		{
			double sum = Values.get(m, matrixType & 0xff) + Values.get(d, dataType & 0xff);
			m.position(i * ms);
			Values.put(m, matrixType & 0xff, sum);
		}
		return 0;
	}

	public static int createCString(String string, long[] rStringAddress)
	{
		rStringAddress[0] = Handles.addressOfString(string == null ? "" : string);
		return 0;
	}

	public static int freeCString(long stringAddress)
	{
		return Handles.release(stringAddress) ? 0 : -1;
	}

	/** Writes string, NUL-terminated, into data at offset and gives its address. */
	public static int putStringInBufferAndGetAddress(String string, ByteBuffer data, int offsetInData,
			long[] rStringAddress)
	{
		if (data == null || string == null || offsetInData < 0 || offsetInData > data.capacity())
		{
			return -1;
		}
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = data.duplicate();
		b.clear();
		b.position(offsetInData);
		b.put(bytes, 0, Math.min(bytes.length, b.remaining()));
		if (b.hasRemaining())
		{
			b.put((byte) 0);
		}
		rStringAddress[0] = Handles.address(data) + offsetInData;
		return 0;
	}

	public static int getStringFromPointer(long stringAddress, String[] string)
	{
		String s = Handles.string(stringAddress);
		string[0] = s == null ? "" : s;
		return s == null ? -1 : 0;
	}

	/** The NUL-terminated string at data + offset; data's position is not moved. */
	public static int getStringFromBuffer(ByteBuffer data, int offsetInData, String[] string)
	{
		string[0] = "";
		if (data == null || offsetInData < 0 || offsetInData > data.capacity())
		{
			return -1;
		}
		int n = offsetInData;
		while (n < data.capacity() && data.get(n) != 0)
		{
			n++;
		}
		byte[] bytes = new byte[n - offsetInData];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = data.get(offsetInData + i);
		}
		string[0] = new String(bytes, StandardCharsets.UTF_8);
		return 0;
	}

	public static int getPointerToBuffer(ByteBuffer byteBuffer, long[] rPointer)
	{
		if (byteBuffer == null)
		{
			return -1;
		}
		rPointer[0] = Handles.address(byteBuffer);
		return 0;
	}

	/**
	 * The plain Swing file chooser. filter: "desc1|*ext1|desc2|*ext2||"; the chosen file's full
	 * path goes to rFilename[0]; 0 = a file was chosen.
	 */
	public static int showOpenSaveDialog(final boolean openDialog, final String title, final String lastDirectory,
			final String defName, final String suffix, final String format, final String[] rFilename)
	{
		final int[] rc = {-1};
		Runnable show = new Runnable()
		{
			public void run()
			{
				JFileChooser chooser = new JFileChooser(lastDirectory == null || lastDirectory.isEmpty() ? null : new File(lastDirectory));
				chooser.setDialogTitle(title);
				if (format != null)
				{
					String[] parts = format.split("\\|");
					for (int i = 0; i + 1 < parts.length; i += 2)
					{
						String ext = parts[i + 1].replace("*", "").replace(".", "");
						if (parts[i].isEmpty())
						{
							break;
						}
						if (!ext.isEmpty())
						{
							chooser.addChoosableFileFilter(new FileNameExtensionFilter(parts[i], ext));
						}
					}
					if (chooser.getChoosableFileFilters().length > 1)
					{
						chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
					}
				}
				if (defName != null && !defName.isEmpty())
				{
					chooser.setSelectedFile(new File(defName));
				}
				int res = openDialog ? chooser.showOpenDialog(null) : chooser.showSaveDialog(null);
				if (res == JFileChooser.APPROVE_OPTION)
				{
					String path = chooser.getSelectedFile().getAbsolutePath();
					if (!openDialog && suffix != null && !suffix.isEmpty() && !new File(path).getName().contains("."))
					{
						path += suffix.startsWith(".") ? suffix : "." + suffix;
					}
					rFilename[0] = path;
					rc[0] = 0;
				}
			}
		};
		try
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				show.run();
			} else
			{
				SwingUtilities.invokeAndWait(show);
			}
		} catch (Exception ex)
		{
			return -1;
		}
		return rc[0];
	}
}
