/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Zips a file, or a folder with everything below it, into zipFile.
	 */
	public static void zipFile(String source, String zipFile) throws IOException {
		File src = new File(source);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			add(out, src, src.getName());
		}
	}

	private static void add(ZipOutputStream out, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				add(out, child, entryName + "/" + child.getName());
			}
			return;
		}
		out.putNextEntry(new ZipEntry(entryName));
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}
}
