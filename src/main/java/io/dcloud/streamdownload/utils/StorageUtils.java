/*
 * Resolves the stream-app root on external storage and provides file checks for the downloaders. A
 * hidden .complete file marks a directory whose resources are all downloaded. The other helpers
 * test card state, writability and free space.
 */
package io.dcloud.streamdownload.utils;

import android.os.Environment;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.constant.StringConst;

import java.io.File;
import java.io.IOException;

/**
 * 存储目录与文件工具
 */
public class StorageUtils {
	/** 流应用数据根目录（不以 "/" 结尾），应用在其下的 apps/&lt;appid&gt; */
	public static String FILE_ROOT = null;
	private static final String COMPLETE_FLAG_FILE = ".complete";
	private static final long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024;

	/**
	 * 由外部存储确定根目录，同时设置 StringConst.STREAMAPP_KEY_ROOTPATH
	 */
	public static void initFILE_ROOT() {
		// FILE_ROOT stays null until this runs; the test setup calls it before each test.
		FILE_ROOT = Environment.getExternalStorageDirectory().getPath() + "/dcloud/streamapp";
		StringConst.STREAMAPP_KEY_ROOTPATH = FILE_ROOT + "/";
	}

	/** 目录下的资源已全部下载，写入完成标志 */
	public static void putDirResourceCompleteFile(String dirPath) {
		File flag = new File(dirPath, COMPLETE_FLAG_FILE);
		try {
			flag.getParentFile().mkdirs();
			// An IOException is only printed, so the flag can be missing afterwards without the
			// caller knowing. createNewFile leaves an existing flag as it is.
			flag.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean checkDirResourceComplete(String dirPath) {
		return new File(dirPath, COMPLETE_FLAG_FILE).exists();
	}

	public static boolean checkFileExist(String filePath) {
		// Directories, null paths and empty paths all count as absent.
		return filePath != null && filePath.length() > 0 && new File(filePath).isFile();
	}

	/** 删除文件或目录及其全部子目录 */
	public static void delete(File file) {
		DHFile.delete(file.getPath());
	}

	public static boolean isSDCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSdCardWrittenable() {
		File dir = Environment.getExternalStorageDirectory();
		// If the directory is missing, creating it is used as the write check.
		return dir.exists() ? dir.canWrite() : dir.mkdirs();
	}

	/** 外部存储可用空间不少于 10M */
	public static boolean checkAvailableStorage() {
		// The threshold is 10485760 bytes. getUsableSpace gives 0 for a path that does not exist,
		// which fails the check.
		return Environment.getExternalStorageDirectory().getUsableSpace() >= LOW_STORAGE_THRESHOLD;
	}
}
