package com.galnovio.wonderfie.util;

import java.nio.charset.Charset;

/**
 * The encoding the push protocol puts on the client id: its queue name and the registration id
 * the server decodes. Each UTF-8 byte of the text is XORed with the key's bytes in turn, and the
 * result is written as lowercase hex, so it is safe as a queue name and a request value. XOR with
 * the same key undoes it.
 */
public final class ScrambleCodec {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ScrambleCodec() {
	}

	public static String encode(String text, String key) {
		byte[] data = text.getBytes(UTF8);
		byte[] k = key.getBytes(UTF8);
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The mask undoes sign extension: byte 0x80 XOR 0x01 gives -127 without it and 0x81
			// with it, written "81". The key needs at least one byte, or the modulo divides by
			// zero.
			int b = (data[i] ^ k[i % k.length]) & 0xff;
			sb.append(HEX[b >> 4]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
