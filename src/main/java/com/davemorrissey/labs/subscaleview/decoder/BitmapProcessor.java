package com.davemorrissey.labs.subscaleview.decoder;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Bitmap transformations.
 */
public final class BitmapProcessor {

	private BitmapProcessor() {
	}

	/**
	 * Invert bitmap colours, scaled by how far each pixel is from gray.
	 */
	public static Bitmap invertBitmapColors(final File cacheDir, final Bitmap src) {
		final int width = src.getWidth();
		final int height = src.getHeight();

		final Bitmap bmOut = convertToMutable(cacheDir, src);
		final int[] rowPixels = new int[width]; // buffer for 1 row of pixels

		for (int y = 0; y < height; y++) {
			bmOut.getPixels(rowPixels, 0, width, 0, y, width, 1);

			for (int x = 0; x < width; x++) {
				int pixelColor = rowPixels[x];
				final int alpha = Color.alpha(pixelColor);
				final int red = Color.red(pixelColor);
				final int green = Color.green(pixelColor);
				final int blue = Color.blue(pixelColor);

				// Strongly coloured pixels score near 100 and keep their colour, while grays score
				// 0 and are fully inverted.
				final int orgdiff = calculateGrayDiff(red, green, blue); // 0..100
				final int diffFromWhite = 100 - orgdiff;

				final int invRed = 255 - red;
				final int invGreen = 255 - green;
				final int invBlue = 255 - blue;

				// Moves each channel toward its inverse by diffFromWhite percent: red 200 with
				// diffFromWhite 100 gives 200 + (55 - 200) = 55, fully inverted; with
				// diffFromWhite 0 it stays 200. Results stay within 0..255.
				final int invRedDiff = (invRed - red) * diffFromWhite / 100;
				final int invGreenDiff = (invGreen - green) * diffFromWhite / 100;
				final int invBlueDiff = (invBlue - blue) * diffFromWhite / 100;

				rowPixels[x] = Color.argb(alpha, red + invRedDiff, green + invGreenDiff, blue + invBlueDiff);
			}
			// apply the row to the bitmap
			bmOut.setPixels(rowPixels, 0, width, 0, y, width, 1);
		}
		return bmOut;
	}

	static int calculateGrayDiff(int r, int g, int b) {
		int rv = 0;
		int maxdiff = 0;

		final int diffrg = Math.abs(r - g);
		final int diffrb = Math.abs(r - b);
		final int diffgb = Math.abs(g - b);
		maxdiff = Math.max(maxdiff, diffrg);
		maxdiff = Math.max(maxdiff, diffrb);
		maxdiff = Math.max(maxdiff, diffgb);

		// Scales the largest channel spread to 0..100; a spread of 255 gives 100, a spread of 51
		// gives 20, which then doubles to 40.
		rv = (100 * maxdiff) / 0xFF;

		// double the difference, capped at 100
		rv *= 2;
		if (rv > 100) {
			rv = 100;
		}
		return rv;
	}

	/**
	 * Copies the bitmap into a new one through a memory-mapped temporary file in cacheDir.
	 * The input bitmap is recycled.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static Bitmap convertToMutable(final File cacheDir, final Bitmap imgIn) {
		final int width = imgIn.getWidth();
		final int height = imgIn.getHeight();
		final Bitmap.Config cfg = imgIn.getConfig();
		File outputFile = null;
		RandomAccessFile file = null;
		try {
			outputFile = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);
			outputFile.deleteOnExit();

			file = new RandomAccessFile(outputFile, "rw");
			final FileChannel channel = file.getChannel();
			// Maps exactly rowBytes times height bytes, the amount copyPixelsToBuffer writes for
			// this bitmap.
			final MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);

			// The source is recycled here, so callers must not use it after this call.
			imgIn.recycle();

			final Bitmap mutableBitmap = Bitmap.createBitmap(width, height, cfg);
			((Buffer) map).position(0);
			mutableBitmap.copyPixelsFromBuffer(map);
			channel.close();
			file.close();

			return mutableBitmap;
		}
		catch (final Exception e) {
			// Any I/O or mapping failure is rethrown unchecked; the file is still closed and the
			// temporary file deleted.
			throw new RuntimeException(e);
		}
		finally {
			if (file != null) {
				try {
					file.close();
				} catch (final IOException e) {
				}
			}
			if (outputFile != null) {
				outputFile.delete();
			}
		}
	}
}
