/*
 * Stand-in for the native host core's frame files: saves and loads frames in the formats the
 * FSAVE flags name (ASCII or binary; matrix, [X,C] or [X,Y,C]; appended frames), with a plain
 * description file "<file>.dsc" holding each frame's size, types, names and attributes; a file is
 * loaded by the data file's name or by its description file's.
 */
package hoststub;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FrameFiles
{
	static final long FSAVE_BINARY = 1, FSAVE_APPEND = 4, FSAVE_I16 = 16, FSAVE_U32 = 32, FSAVE_DOUBLE = 64,
			FSAVE_NODESCFILE = 256, FSAVE_SPARSEXY = 4096, FSAVE_SPARSEX = 8192, FSAVE_NOFILE = 32768;
	static final String DESC_EXT = ".dsc";
	static final String MATRIX = "matrix", SPARSE_X = "x,c", SPARSE_XY = "x,y,c";

	static File descFile(String fileName)
	{
		return new File(fileName + DESC_EXT);
	}

	/** The data file a name stands for: a description file's name ("x.dsc") names its data file ("x"). */
	static String dataFile(String fileName)
	{
		String data = fileName == null || !fileName.endsWith(DESC_EXT) ? null
				: fileName.substring(0, fileName.length() - DESC_EXT.length());
		return data != null && new File(data).isFile() ? data : fileName;
	}

	/** Saves a frame (appends it with FSAVE_APPEND); 0 = OK. */
	static int save(HostFrames.Frame f, String fileName, long flags)
	{
		if ((flags & FSAVE_NOFILE) != 0)
		{
			return 0;
		}
		boolean binary = (flags & FSAVE_BINARY) != 0;
		boolean append = (flags & FSAVE_APPEND) != 0;
		String layout = (flags & FSAVE_SPARSEX) != 0 ? SPARSE_X : (flags & FSAVE_SPARSEXY) != 0 ? SPARSE_XY : MATRIX;
		int dataType = !binary ? f.type : (flags & FSAVE_I16) != 0 ? Values.I16 : (flags & FSAVE_U32) != 0 ? Values.U32
				: (flags & FSAVE_DOUBLE) != 0 ? Values.DOUBLE : f.type;
		int records = 0;
		File file = new File(fileName);
		try
		{
			if (file.getAbsoluteFile().getParentFile() != null)
			{
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (binary)
			{
				ByteBuffer item = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < f.data.length; i++)
				{
					if (!layout.equals(MATRIX) && f.data[i] == 0)
					{
						continue;
					}
					item.clear();
					if (layout.equals(SPARSE_X))
					{
						item.putInt(i);
					} else if (layout.equals(SPARSE_XY))
					{
						item.putInt(i % f.width).putInt(i / f.width);
					}
					Values.put(item, dataType, f.data[i]);
					data.write(item.array(), 0, item.position());
					records++;
				}
			} else
			{
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < f.data.length; i++)
				{
					if (layout.equals(MATRIX))
					{
						s.append(text(f.data[i])).append(i % f.width == f.width - 1 ? "\n" : " ");
					} else if (f.data[i] != 0)
					{
						s.append(layout.equals(SPARSE_X) ? i + "\t" : i % f.width + "\t" + i / f.width + "\t")
								.append(text(f.data[i])).append('\n');
						records++;
					}
				}
				data.write(s.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (OutputStream out = new FileOutputStream(file, append))
			{
				data.writeTo(out);
			}
			File desc = descFile(fileName);
			if ((flags & FSAVE_NODESCFILE) != 0)
			{
				if (!append)
				{
					desc.delete();
				}
				return 0;
			}
			int index = append ? readDesc(fileName).size() : 0;
			try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(desc, append), StandardCharsets.UTF_8)))
			{
				w.write("[Frame " + index + "]\n");
				w.write("Format=" + (binary ? "binary " : "ascii ") + layout + "\n");
				w.write("Width=" + f.width + "\nHeight=" + f.height + "\n");
				w.write("Type=" + f.type + "\nDataType=" + dataType + "\nRecords=" + records + "\n");
				w.write("Name=" + escape(f.name) + "\nCreator=" + escape(f.creator) + "\nLogPath=" + escape(f.logPath) + "\n");
				for (HostFrames.Attrib a : f.attribs.values())
				{
					int count = a.data.length / Values.size(a.type);
					String value = Values.toText(a.type, ByteBuffer.wrap(a.data), count, false);
					w.write("Attribute=" + escape(a.name) + "\t" + a.type + "\t" + count + "\t" + escape(a.desc) + "\t"
							+ escape(value == null ? "" : value) + "\n");
				}
			}
			return 0;
		} catch (IOException ex)
		{
			return HostFrames.ERR;
		}
	}

	static String text(double d)
	{
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
	}

	static String escape(String s)
	{
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	static String unescape(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else
			{
				b.append(c);
			}
		}
		return b.toString();
	}

	/** The frame sections of a description file (key, value; attributes under "Attribute" + index). */
	static List<Map<String, String>> readDesc(String fileName)
	{
		List<Map<String, String>> sections = new ArrayList<Map<String, String>>();
		File desc = descFile(fileName);
		if (!desc.isFile())
		{
			return sections;
		}
		try
		{
			Map<String, String> cur = null;
			for (String line : Files.readAllLines(desc.toPath(), StandardCharsets.UTF_8))
			{
				if (line.startsWith("[Frame "))
				{
					cur = new LinkedHashMap<String, String>();
					sections.add(cur);
				} else if (cur != null && line.contains("="))
				{
					String key = line.substring(0, line.indexOf('='));
					if (key.equals("Attribute"))
					{
						key += cur.size();
					}
					cur.put(key, line.substring(line.indexOf('=') + 1));
				}
			}
		} catch (IOException ex)
		{
			sections.clear();
		}
		return sections;
	}

	/** The number of frames in a file; 0 if it is no frame file. */
	static int count(String fileName)
	{
		fileName = dataFile(fileName);
		if (fileName == null || !new File(fileName).isFile())
		{
			return 0;
		}
		List<Map<String, String>> sections = readDesc(fileName);
		if (!sections.isEmpty())
		{
			return sections.size();
		}
		return asciiMatrix(fileName) != null ? 1 : 0;
	}

	/** An ASCII matrix file without description (equal rows of numbers), or null. */
	static HostFrames.Frame asciiMatrix(String fileName)
	{
		List<double[]> rows = new ArrayList<double[]>();
		boolean integral = true;
		try
		{
			for (String line : Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8))
			{
				if (line.trim().isEmpty())
				{
					continue;
				}
				String[] parts = line.trim().split("\\s+");
				double[] row = new double[parts.length];
				for (int i = 0; i < parts.length; i++)
				{
					row[i] = Double.parseDouble(parts[i]);
					integral &= row[i] == Math.rint(row[i]);
				}
				if (!rows.isEmpty() && row.length != rows.get(0).length)
				{
					return null;
				}
				rows.add(row);
			}
		} catch (IOException | RuntimeException ex)
		{
			return null;
		}
		if (rows.isEmpty())
		{
			return null;
		}
		int w = rows.get(0).length;
		HostFrames.Frame f = new HostFrames.Frame(w, rows.size(), integral ? Values.I32 : Values.DOUBLE);
		for (int y = 0; y < rows.size(); y++)
		{
			System.arraycopy(rows.get(y), 0, f.data, y * w, w);
		}
		return f;
	}

	/** Loads frame number index of a file; null if there is none. */
	static HostFrames.Frame load(String fileName, int index)
	{
		fileName = dataFile(fileName);
		if (fileName == null || !new File(fileName).isFile() || index < 0)
		{
			return null;
		}
		List<Map<String, String>> sections = readDesc(fileName);
		HostFrames.Frame f;
		if (sections.isEmpty())
		{
			f = index == 0 ? asciiMatrix(fileName) : null;
		} else if (index >= sections.size())
		{
			return null;
		} else
		{
			try
			{
				f = load(fileName, sections, index);
			} catch (IOException | RuntimeException ex)
			{
				return null;
			}
		}
		if (f != null)
		{
			f.fileName = fileName;
		}
		return f;
	}

	private static HostFrames.Frame load(String fileName, List<Map<String, String>> sections, int index) throws IOException
	{
		byte[] all = Files.readAllBytes(new File(fileName).toPath());
		long offset = 0;
		for (int i = 0; i < index; i++)
		{
			offset += extent(sections.get(i));
		}
		Map<String, String> s = sections.get(index);
		String[] format = s.get("Format").split(" ");
		boolean binary = format[0].equals("binary");
		String layout = format[1];
		int w = Integer.parseInt(s.get("Width"));
		int h = Integer.parseInt(s.get("Height"));
		int dataType = Integer.parseInt(s.get("DataType"));
		int records = Integer.parseInt(s.get("Records"));
		HostFrames.Frame f = new HostFrames.Frame(w, h, Integer.parseInt(s.get("Type")));
		if (binary)
		{
			ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
			b.position((int) offset);
			int n = layout.equals(MATRIX) ? w * h : records;
			for (int i = 0; i < n; i++)
			{
				int at = layout.equals(MATRIX) ? i : layout.equals(SPARSE_X) ? b.getInt() : b.getInt() + w * b.getInt();
				f.data[at] = Values.get(b, dataType);
			}
		} else
		{
			String[] lines = new String(all, StandardCharsets.UTF_8).split("\n");
			int n = layout.equals(MATRIX) ? h : records;
			for (int i = 0; i < n; i++)
			{
				String[] p = lines[(int) offset + i].trim().split("\\s+");
				if (layout.equals(MATRIX))
				{
					for (int x = 0; x < w; x++)
					{
						f.data[i * w + x] = Double.parseDouble(p[x]);
					}
				} else if (layout.equals(SPARSE_X))
				{
					f.data[Integer.parseInt(p[0])] = Double.parseDouble(p[1]);
				} else
				{
					f.data[Integer.parseInt(p[0]) + w * Integer.parseInt(p[1])] = Double.parseDouble(p[2]);
				}
			}
		}
		f.name = unescape(s.getOrDefault("Name", ""));
		f.creator = unescape(s.getOrDefault("Creator", ""));
		f.logPath = unescape(s.getOrDefault("LogPath", ""));
		for (Map.Entry<String, String> e : s.entrySet())
		{
			if (!e.getKey().startsWith("Attribute"))
			{
				continue;
			}
			String[] p = e.getValue().split("\t", -1);
			HostFrames.Attrib a = new HostFrames.Attrib();
			a.name = unescape(p[0]);
			a.type = Integer.parseInt(p[1]);
			int count = Integer.parseInt(p[2]);
			a.desc = unescape(p[3]);
			a.data = new byte[count * Values.size(a.type)];
			if (!Values.fromText(a.type, ByteBuffer.wrap(a.data), count, unescape(p[4])))
			{
				continue;
			}
			f.attribs.put(a.name, a);
		}
		return f;
	}

	/** How much of the data file a frame takes: bytes (binary) or lines (ASCII). */
	private static long extent(Map<String, String> s)
	{
		String[] format = s.get("Format").split(" ");
		int w = Integer.parseInt(s.get("Width"));
		int h = Integer.parseInt(s.get("Height"));
		int records = Integer.parseInt(s.get("Records"));
		if (format[0].equals("binary"))
		{
			int size = Values.size(Integer.parseInt(s.get("DataType")));
			return format[1].equals(MATRIX) ? (long) w * h * size
					: (long) records * (size + (format[1].equals(SPARSE_X) ? 4 : 8));
		}
		return format[1].equals(MATRIX) ? h : records;
	}
}
