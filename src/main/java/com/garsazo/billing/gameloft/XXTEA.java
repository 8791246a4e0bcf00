/*
 * Encrypts and decrypts byte arrays with the XXTEA block cipher over 32-bit words. toIntArray
 * packs the bytes little-endian into ints, the private encrypt or decrypt runs the rounds using
 * MX, and toByteArray unpacks the result. Encryption appends the original byte count as an extra
 * word, and decryption reads it back from the last word to drop the padding zeros.
 */
package com.garsazo.billing.gameloft;

/**
 * XXTEA block cipher.
 * Important: Additional zeros are added at the end of data.
 */
public final class XXTEA {
	
	private static final int DELTA = 0x9e3779b9;

	/*
	 * Calculate the mixing function MX defined by XXTEA.
	 */
	private static final int MX(int sum, int y, int z, int p, int e, int[] k) {
		// Java gives & higher precedence than ^, so the key index is (p & 3) ^ e, always 0 to 3.
		// Only the first four key words are used.
		return ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
	}

	/*
	 * Input:
	 *   data must be a multiple of 4 bytes, its last 4 bytes word containing the length of original data
	 *   key contains info for the key to use in the decryption process
	 * Return:
	 *   The decrypted data, or null if the stored length is invalid
	 */
	public static final byte[] decrypt(byte[] data, byte[] key) {
		if (data.length == 0) {
			return data;
		}
		return toByteArray(decrypt(toIntArray(data, false), toIntArray(key, false)), true);
	}

	private static final int[] decrypt(int[] v, int[] k) {
		int n = v.length - 1;

		if (n < 1) {
			return v;
		}
		// A key shorter than 16 bytes is padded with zero words so that MX can index k[0] to k[3].
		if (k.length < 4) {
			int[] key = new int[4];
			System.arraycopy(k, 0, key, 0, k.length);
			k = key;
		}
		int z = v[n], y = v[0], sum, e;
		// The round count depends on the word count: 3 words give 6 + 52 / 3 = 23 rounds.
		int q = 6 + 52 / (n + 1);
		// Starts from the sum that encrypt ends with, wrapping in int arithmetic as encrypt does,
		// and undoes the rounds in reverse order.
		sum = q * DELTA;
		while (sum != 0) {
			e = sum >>> 2 & 3;
			int p;
			for (p = n; p > 0; p--) {
				z = v[p - 1];
				y = v[p] -= MX(sum, y, z, p, e, k);
			}
			z = v[n];
			y = v[0] -= MX(sum, y, z, p, e, k);
			sum -= DELTA;
		}
		return v;
	}

	/*
	 * The length of the original data is appended as the last integer,
	 * so that the padding zeros can be dropped when the data is decrypted.
	 * Input:
	 *   data to encrypt
	 *   key contains info for the key to use in the process
	 * Return:
	 *   The encrypted data
	 */
	public static final byte[] encrypt(byte[] data, byte[] key) {
		if (data.length == 0) {
			return data;
		}
		return toByteArray(encrypt(toIntArray(data, true), toIntArray(key, false)), false);
	}

	private static final int[] encrypt(int[] v, int[] k) {
		int n = v.length - 1;

		if (n < 1) {
			return v;
		}
		if (k.length < 4) {
			int[] key = new int[4];
			System.arraycopy(k, 0, key, 0, k.length);
			k = key;
		}
		int z = v[n], y = v[0], sum = 0, e;
		int q = 6 + 52 / (n + 1);
		while (q-- > 0) {
			sum += DELTA;
			e = sum >>> 2 & 3;
			int p;
			for (p = 0; p < n; p++) {
				y = v[p + 1];
				z = v[p] += MX(sum, y, z, p, e, k);
			}
			y = v[0];
			z = v[n] += MX(sum, y, z, p, e, k);
		}
		return v;
	}

	private static final byte[] toByteArray(int[] v, boolean includeLength) {
		int length = v.length << 2;

		if (includeLength) {
			int m = v[v.length - 1];
			// A stored length larger than the available bytes yields null.
			if (m > length)
				return null;
			length = m;
		}
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3) & 0xff);
		}
		return data;
	}

	private static final int[] toIntArray(byte[] data, boolean includeLength) {
		// Rounds up to whole words, e.g. 5 bytes give 2 words. With includeLength a third word
		// holds 5, so encrypt outputs 12 bytes.
		int n = (((data.length & 3) == 0) ? (data.length >>> 2) : ((data.length >>> 2) + 1));
		int[] v;
		
		if (includeLength) {
			v = new int[n + 1];
			v[n] = data.length;
		} else {
			v = new int[n];
		}
		int length = data.length;
		for (int i = 0; i < length; i++) {
			// Byte i goes to word i / 4 at bit (i % 4) * 8, so the first byte is the lowest byte
			// of its word, and unused high bytes stay zero.
			v[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
		}
		return v;
	}
}
