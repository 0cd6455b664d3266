/*
 * Extracts every entry of a zip archive into a target directory, creating parent directories as
 * needed and copying each file's bytes through IOUtil. The archive is closed at the end whether or
 * not extraction fails.
 */
package io.dcloud.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
	/**
	 * 把 zip 文件解压到目录 folderPath 下
	 */
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File folder = new File(folderPath);
		// The trailing separator makes the prefix test below match only paths inside folder, so a
		// sibling directory whose name merely begins with the same text does not pass.
		String base = folder.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				// An entry whose name resolves outside folder, for example one beginning with ../,
				// stops extraction with ZipException. Entries already written stay on disk.
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new ZipException("entry outside target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					IOUtil.copy(in, out);
				} finally {
					IOUtil.close(in);
					IOUtil.close(out);
				}
			}
		} finally {
			zf.close();
		}
	}
}
