package cz.renvelin.pixelman.jmpxloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip archive (a .pyz Python plugin) into a folder.
 */
public class Unzip
{
	/**
	 * Extracts every entry of the archive below destDir, creating the folders it needs.
	 * 
	 * @param zipPath Path of the archive.
	 * @param destDir Folder to unpack into.
	 * @throws IOException When the archive cannot be read or a file cannot be written.
	 */
	public static void unzip(String zipPath, String destDir) throws IOException
	{
		try (ZipFile zip = new ZipFile(zipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				// Canonical paths resolve "..", links and absolute names. An entry landing outside
				// destDir, such as "../x", aborts the unpack, and files already written stay.
				String destCanon = new File(destDir).getCanonicalPath();
				String fileCanon = file.getCanonicalPath();
				if (!fileCanon.equals(destCanon) && !fileCanon.startsWith(destCanon + File.separator))
					throw new IOException("Entry is outside the target folder: " + entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Entries may come without their folder entries, so each file's parent folders are
				// created here.
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file))
				{
					in.transferTo(out);
				}
			}
		}
	}
}
