/*
 * Plain bean for one progress row: a url with its completed size and total length, both as int, so
 * values above Integer.MAX_VALUE cannot be held.
 */
package io.dcloud.appstream.db;

/**
 * 一个下载的进度记录
 */
public class StreamDownloadModel {
	private String url;
	private int completeSize;
	private int length;

	public StreamDownloadModel() {
	}

	public StreamDownloadModel(String url, int completeSize, int length) {
		this.url = url;
		this.completeSize = completeSize;
		this.length = length;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
