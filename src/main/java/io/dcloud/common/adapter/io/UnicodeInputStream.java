/*
 * Wraps a stream so readers never see a leading Unicode byte-order mark. On the first read, init
 * peeks up to four bytes and checks them against the UTF-32, UTF-8 and UTF-16 marks, in that
 * order. It then pushes back every byte that follows the mark.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * 读取时跳过开头的 Unicode BOM（UTF-8、UTF-16、UTF-32）
 */
public class UnicodeInputStream extends InputStream {
	private static final int BOM_SIZE = 4;
	private final PushbackInputStream internalIn;
	private boolean isInited = false;

	/**
	 * @param defaultEnc 没有 BOM 时内容的编码；内容按原样读出
	 */
	public UnicodeInputStream(InputStream in, String defaultEnc) {
		// A pushback capacity of BOM_SIZE lets all four peeked bytes be returned.
		internalIn = new PushbackInputStream(in, BOM_SIZE);
	}

	private void init() throws IOException {
		if (isInited) {
			return;
		}
		// The flag is set before reading, so the check runs at most once even if reading throws.
		isInited = true;
		byte[] bom = new byte[BOM_SIZE];
		int n = 0;
		int r;
		// Loops because read may return fewer bytes than asked; it stops at end of stream.
		while (n < BOM_SIZE && (r = internalIn.read(bom, n, BOM_SIZE - n)) > 0) {
			n += r;
		}
		int bomLength = 0;
		// The four-byte marks are checked first because UTF-32LE FF FE 00 00 begins with the
		// UTF-16LE mark FF FE; testing two bytes first would leave two zero bytes in the data.
		if (n >= 4 && ((bom[0] == 0 && bom[1] == 0 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF)
				|| (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0 && bom[3] == 0))) {
			bomLength = 4;
		} else if (n >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
			bomLength = 3;
		} else if (n >= 2 && ((bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) || (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE))) {
			bomLength = 2;
		}
		// Example: EF BB BF 41 gives bomLength 3 and only 41 is pushed back; "AB" without a mark
		// gives n = 2, bomLength 0, and both bytes go back.
		if (n > bomLength) {
			internalIn.unread(bom, bomLength, n - bomLength);
		}
	}

	@Override
	public int read() throws IOException {
		init();
		return internalIn.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		init();
		return internalIn.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		internalIn.close();
	}
}
