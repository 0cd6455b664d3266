/*
 * File helpers over java.io.File. Handles are plain File objects passed as Object. readAll loads a
 * whole regular file, copyFile copies a file or a directory tree recursively, and delete removes a
 * tree depth-first.
 */
package io.dcloud.common.adapter.io;

import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作
 */
public class DHFile {

	public static Object createFileHandler(String path) {
		return new File(path);
	}

	public static InputStream getInputStream(Object fileHandler) throws IOException {
		return new FileInputStream((File) fileHandler);
	}

	public static byte[] readAll(String path) throws IOException {
		File file = new File(path);
		// Directories and missing paths give null instead of an exception.
		if (!file.isFile()) {
			return null;
		}
		InputStream is = new FileInputStream(file);
		try {
			return IOUtil.getBytes(is);
		} finally {
			// The stream is closed even when reading throws.
			IOUtil.close(is);
		}
	}

	/**
	 * 复制文件或目录（目录时把内容逐个复制到目标目录下，已有文件被覆盖）
	 * @return 成功返回 true
	 */
	public static boolean copyFile(String src, String dest) {
		File srcFile = new File(src);
		File destFile = new File(dest);
		if (srcFile.isDirectory()) {
			// The target directory is created first; files already in it with the same names are
			// overwritten.
			destFile.mkdirs();
			String[] children = srcFile.list();
			// list() returns null on an I/O error, which counts as failure.
			boolean ok = children != null;
			// Copying stops at the first child that fails, leaving the target partly copied.
			for (int i = 0; ok && i < children.length; i++) {
				ok = copyFile(new File(srcFile, children[i]).getPath(), new File(destFile, children[i]).getPath());
			}
			return ok;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			if (destFile.getParentFile() != null) {
				// Parent directories are created, so a copy into a new folder works.
				destFile.getParentFile().mkdirs();
			}
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);
			IOUtil.copy(in, out);
			return true;
		} catch (IOException e) {
			// I/O errors are reported as false rather than thrown.
			e.printStackTrace();
			return false;
		} finally {
			IOUtil.close(in);
			IOUtil.close(out);
		}
	}

	public static void deleteFile(String path) throws IOException {
		File file = new File(path);
		// A missing path is not an error; only a delete that fails throws.
		if (file.exists() && !delete(file)) {
			throw new IOException("delete failed: " + path);
		}
	}

	/**
	 * 删除文件或目录及其全部子目录
	 */
	public static boolean delete(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because File.delete fails on a non-empty directory; their
				// results are ignored and the final check decides.
				delete(child);
			}
		}
		// True when the file was deleted now or was already gone.
		return file.delete() || !file.exists();
	}
}
