/*
 * Stand-in for the native media helper library of the camera SDK: I420 to RGB565, a "decoder"
 * that copies the raw I420 frames the camera stand-in sends (no codec), and a plain AVI writer
 * for uncompressed I420 frames.
 */
package object.p2pipcam.nativecaller;

import java.io.File;
import java.io.IOException;

import sim.media.AviWriter;

public class NativeCaller {
	private static AviWriter avi;

	public static synchronized int OpenAvi(String path, String fileName, int fps, int width, int height) {
		CloseAvi();
		try {
			avi = new AviWriter(new File(path, fileName), width, height, fps, false);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int CloseAvi() {
		if (avi == null) {
			return -1;
		}
		try {
			avi.close();
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			avi = null;
		}
	}

	/** Writes one I420 frame; key is 1 for a key frame. */
	public static synchronized int WriteData(byte[] data, int key, int length) {
		if (avi == null) {
			return -1;
		}
		try {
			avi.video(data, 0, length, key != 0);
			return length;
		} catch (IOException e) {
			return -1;
		}
	}

	/** I420 in (Y, then U and V at quarter size), RGB565 out, little-endian, 2 bytes a pixel. */
	public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
		int frame = width * height;
		if (yuv == null || rgb == null || yuv.length < frame * 3 / 2 || rgb.length < frame * 2) {
			return -1;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (y >> 1) * (width >> 1) + (x >> 1);
				int l = yuv[y * width + x] & 0xff;
				int u = (yuv[frame + c] & 0xff) - 128;
				int v = (yuv[frame + frame / 4 + c] & 0xff) - 128;
				int r = clamp(l + (1436 * v >> 10));
				int g = clamp(l - ((352 * u + 731 * v) >> 10));
				int b = clamp(l + (1815 * u >> 10));
				int p = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
				int i = (y * width + x) * 2;
				rgb[i] = (byte) p;
				rgb[i + 1] = (byte) (p >> 8);
			}
		}
		return 0;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/**
	 * The frame is already a raw I420 picture of wh[0] x wh[1]: it is copied to dst. Returns the
	 * bytes written, or 0 when the length does not match that size or dst is too small.
	 */
	public static int DecodeH264Frame(byte[] dst, int dstOffset, byte[] frame, int len, int[] wh) {
		if (wh == null || wh.length < 2 || wh[0] * wh[1] * 3 / 2 != len || len <= 0
				|| dst.length - dstOffset < len || frame.length < len) {
			return 0;
		}
		System.arraycopy(frame, 0, dst, dstOffset, len);
		return len;
	}
}
