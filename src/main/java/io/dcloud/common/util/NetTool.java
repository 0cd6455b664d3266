/*
 * Blocking HTTP GET that reads the whole response body into memory, with a 10-second timeout for
 * connecting and for each read.
 */
package io.dcloud.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {
	private static final int TIMEOUT = 10000;

	/**
	 * GET 请求；状态 200 时返回内容，其他状态返回 null，网络错误抛出
	 */
	public static byte[] httpGetThrows(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// Any status other than 200, such as 404 or 304, yields null; connection failures and
			// timeouts throw IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return IOUtil.getBytes(is);
			} finally {
				IOUtil.close(is);
			}
		} finally {
			// The outer finally disconnects on every path, including the early null return.
			conn.disconnect();
		}
	}
}
