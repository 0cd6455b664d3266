/*
 * Stream helpers: copy moves everything until end of stream, getBytes collects a stream into
 * memory, and close ignores null and logs I/O errors. Neither copy nor getBytes closes the streams
 * it is given.
 */
package io.dcloud.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {
	public static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(is, out);
		return out.toByteArray();
	}

	/** 把输入流的全部内容写入输出流 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Data moves in 8 KB chunks, so memory use stays fixed whatever the stream size.
		byte[] buffer = new byte[8192];
		int len;
		// -1 marks end of stream; a zero-length read just loops again.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
