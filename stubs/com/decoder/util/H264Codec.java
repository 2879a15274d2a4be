/*
 * Stand-in for the native video decoder com.decoder.util.H264Codec: H.264 decoded by jcodec's
 * H264Decoder, each picture given as RGB565 pixels, 2 bytes each, little-endian, rows top to
 * bottom, the layout Bitmap.copyPixelsFromBuffer takes for Bitmap.Config.RGB_565. One decoder at
 * a time, as P2PDev uses it.
 */
package com.decoder.util;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

public class H264Codec {
	/** Largest picture the decoder's planes hold. */
	private static final int MAX_WIDTH = 1920, MAX_HEIGHT = 1088;

	private static H264Decoder sDecoder = null;
	private static byte[][] sYuvPlanes = null;
	private static Picture sRgb = null;

	/** Starts a new decoder; gives 0 when it is ready. The type is not needed by jcodec. */
	public static synchronized int InitCodec(byte type) {
		sDecoder = new H264Decoder();
		return 0;
	}

	public static synchronized void UninitCodec() {
		sDecoder = null;
	}

	/** Drops the decoder and its picture buffers. */
	public static synchronized void H264CleanAllBuf() {
		sDecoder = null;
		sYuvPlanes = null;
		sRgb = null;
	}

	/**
	 * Decodes the first inLen bytes of in, one frame as Annex B NAL units (an I-frame carries its
	 * SPS and PPS). Gives the bytes used (all of them), or -1 when there is no decoder or the data
	 * cannot be decoded. When a picture comes out, out4para is {1, 0, width, height} and out holds
	 * its pixels; else out4para[0] is 0.
	 */
	public static synchronized int H264Decode(byte[] out, byte[] in, int inLen, int[] out4para) {
		out4para[0] = 0;
		out4para[1] = 0;
		if (sDecoder == null) {
			return -1;
		}
		if (sYuvPlanes == null) {
			sYuvPlanes = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
		}
		Picture pic;
		try {
			pic = sDecoder.decodeFrame(ByteBuffer.wrap(in, 0, inLen), sYuvPlanes);
		} catch (RuntimeException e) {
			return -1;
		}
		if (pic == null) {
			return inLen;
		}
		int width = pic.getCroppedWidth(), height = pic.getCroppedHeight();
		if (width * height * 2 > out.length) {
			return -1;
		}
		if (sRgb == null || sRgb.getWidth() != pic.getWidth() || sRgb.getHeight() != pic.getHeight()) {
			sRgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
		}
		ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, sRgb);

		// jcodec keeps samples as signed bytes, value - 128, 3 bytes a pixel (R, G, B).
		byte[] rgb = sRgb.getPlaneData(0);
		int stride = pic.getWidth() * 3;
		int nOut = 0;
		for (int y = 0; y < height; y++) {
			int pos = (y + pic.getStartY()) * stride + pic.getStartX() * 3;
			for (int x = 0; x < width; x++, pos += 3) {
				int r = rgb[pos] + 128, g = rgb[pos + 1] + 128, b = rgb[pos + 2] + 128;
				int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				out[nOut++] = (byte) px;
				out[nOut++] = (byte) (px >> 8);
			}
		}
		out4para[0] = 1;
		out4para[2] = width;
		out4para[3] = height;
		return inLen;
	}
}
