/*
 * Stand-in for outside image code that no registry serves: a small working replacement written
 * here with only the members the app calls.
 */
package com.a.a.b;

/**
 * Decodes camera preview frames.
 */
public class a_2 {

	private a_2() {
	}

	/**
	 * Turns an NV21 (YUV 4:2:0 semi-planar) frame, the legacy camera's preview format, into
	 * opaque ARGB pixels, row by row. A frame shorter than width * height * 3 / 2 bytes gives
	 * black for the missing part.
	 */
	public static int[] a(byte[] yuv, int width, int height) {
		int frameSize = width * height;
		int[] rgb = new int[frameSize];
		if (yuv == null) {
			return rgb;
		}
		for (int row = 0; row < height; row++) {
			int uvRow = frameSize + (row >> 1) * width;
			for (int col = 0; col < width; col++) {
				int i = row * width + col;
				int y = i < yuv.length ? (yuv[i] & 0xff) : 0;
				int uv = uvRow + (col & ~1);
				int v = uv < yuv.length ? (yuv[uv] & 0xff) - 128 : 0;
				int u = uv + 1 < yuv.length ? (yuv[uv + 1] & 0xff) - 128 : 0;
				int c = Math.max(y - 16, 0) * 1192;
				int r = clamp(c + 1634 * v);
				int g = clamp(c - 833 * v - 400 * u);
				int b = clamp(c + 2066 * u);
				rgb[i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return rgb;
	}

	/** Fixed point (10 fractional bits) to 0..255. */
	private static int clamp(int value) {
		value >>= 10;
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
