/*
 * Stand-in part of the native library JFlasherLib (FlasherLib): reads an Intel HEX firmware file
 * and checks it record by record (start code, hex digits, length, record type, checksum, the end
 * of file record last).
 */
package hoststub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

class FlasherHex
{
	/** The data records (type 00), each as its bytes. */
	final List<byte[]> data = new ArrayList<byte[]>();
	int dataBytes;

	/** Reads and checks a file; IOException with the reason when it is no valid HEX file. */
	static FlasherHex read(String fileName) throws IOException
	{
		FlasherHex hex = new FlasherHex();
		List<String> lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.ISO_8859_1);
		boolean end = false;
		int records = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i).trim();
			if (line.isEmpty())
			{
				continue;
			}
			String where = "line " + (i + 1) + ": ";
			if (end)
			{
				throw new IOException(where + "record after the end of file record");
			}
			if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0)
			{
				throw new IOException(where + "not a HEX record");
			}
			byte[] b = new byte[(line.length() - 1) / 2];
			for (int k = 0; k < b.length; k++)
			{
				int hi = Character.digit(line.charAt(1 + 2 * k), 16);
				int lo = Character.digit(line.charAt(2 + 2 * k), 16);
				if (hi < 0 || lo < 0)
				{
					throw new IOException(where + "not a hex digit");
				}
				b[k] = (byte) (hi * 16 + lo);
			}
			int count = b[0] & 0xff;
			if (b.length != count + 5)
			{
				throw new IOException(where + "length does not match its byte count");
			}
			int sum = 0;
			for (byte x : b)
			{
				sum += x & 0xff;
			}
			if ((sum & 0xff) != 0)
			{
				throw new IOException(where + "checksum error");
			}
			int type = b[3] & 0xff;
			if (type > 5)
			{
				throw new IOException(where + "unknown record type " + type);
			}
			if (type == 0)
			{
				byte[] d = new byte[count];
				System.arraycopy(b, 4, d, 0, count);
				hex.data.add(d);
				hex.dataBytes += count;
			}
			end = type == 1;
			records++;
		}
		if (records == 0)
		{
			throw new IOException("no HEX records");
		}
		if (!end)
		{
			throw new IOException("no end of file record");
		}
		return hex;
	}
}
