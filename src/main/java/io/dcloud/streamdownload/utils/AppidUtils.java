/*
 * Translates between stream URLs, local file paths and appids, with every local path rooted at
 * StorageUtils.FILE_ROOT/apps/<appid>. getFilePathByUrl also refuses paths that resolve outside
 * the app's www directory.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.DHInterface.IReflectAble;

import java.io.File;
import java.io.IOException;

public class AppidUtils implements IReflectAble {
	
	/**
	 * Keeps the part after the first "/www/", up to the first "?", under the app's www directory.
	 * For example, ".../www/js/a.js?v=2" with appid A gives FILE_ROOT/apps/A/www/js/a.js. Returns
	 * empty when there is no "/www/" or the result resolves outside www, as with "../" segments.
	 */
	public static String getFilePathByUrl(String url , String appid){
		String filepath = "";
		int indexBegin = url.indexOf("/www/");
		if(indexBegin == -1){
			
		}
		else{
			indexBegin += "/www/".length();
			int indexEnd = url.indexOf("?");
			String relativePath;
			if(indexEnd == -1){
				relativePath = url.substring(indexBegin);
				filepath = getWWWFilePathByAppid(appid) + "/" + relativePath;
			}
			else{
				relativePath = url.substring(indexBegin , indexEnd);
				filepath = getWWWFilePathByAppid(appid) + "/" + relativePath;
			}
			if(!isInsideDir(getWWWFilePathByAppid(appid), filepath)){
				filepath = "";
			}
		}
		return filepath;
	}

	private static boolean isInsideDir(String baseDir, String path){
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	public static String getAppidByFilepath(String filepath){
		String result = null;
		String spliter = "/apps/";
		int length = spliter.length();
		// For example, ".../apps/A/www/index.html" gives "A"; the result is null when either
		// marker is missing.
		int indexBegin = filepath.indexOf(spliter);
		if(indexBegin >= 0){
			indexBegin += length;
			int indexEnd = filepath.indexOf("/www/");
			if(indexEnd >= 0){
				result = filepath.substring(indexBegin , indexEnd);
			}
		}
		
		return result;
	}
	
	public static String getWWWFilePathByAppid(String appid){
		// FILE_ROOT is initialised first, so it is set before it is read.
		StorageUtils.initFILE_ROOT();
		return StorageUtils.FILE_ROOT + "/apps/" + appid + "/www";
	}
	
	public static String getAppFilePathByAppid(String appid){
		StorageUtils.initFILE_ROOT();
		return StorageUtils.FILE_ROOT + "/apps/" + appid;
	}
}
