package io.dcloud.streamdownload;

/**
 * 下载任务结束时的回调
 */
public interface DownloadTaskCallback {
	/**
	 * @param status 1 成功，2 失败，3 地址对应的文件不存在
	 * @param code 任务内部的结果码
	 */
	void onDownloadFinish(String url, String filePath, String flag, int status, int code);
}
