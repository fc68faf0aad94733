/*
 * Loads a native library from a fixed cache path when the class is first used and exposes its
 * decode routine, plus an overload that supplies the four DefaultKey words.
 */
package kr.co.sysavan.sspatcher.cipher;

public class SSXXTea {
	static {
		System.load("/data/data/kr.co.sysavan.herostrike.googlemarket/cache/libssxxtea.so");
	}

	public static final int DefaultKey[] = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	public static native int decode(byte[] data, int k1, int k2, int k3, int k4);

	public static int decode(byte[] data) {
		return decode(data, DefaultKey[0], DefaultKey[1], DefaultKey[2], DefaultKey[3]);
	}
}
