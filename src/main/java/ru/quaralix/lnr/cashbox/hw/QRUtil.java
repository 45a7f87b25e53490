/*
 * Both methods have ZXing's MultiFormatWriter encode the text into a BitMatrix of the requested
 * size. They then share one private converter that copies that matrix into an ARGB bitmap, pixel
 * by pixel. No state is kept between calls.
 */
package ru.quaralix.lnr.cashbox.hw;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes QR codes and barcodes with ZXing into black on white bitmaps for the printer.
 */
class QRUtil {

	static Bitmap getQrBmp(String txt, int size) throws WriterException {
		return toBitmap(new MultiFormatWriter().encode(txt, BarcodeFormat.QR_CODE, size, size));
	}

	/**
	 * @param type the ordinal of ZXing's BarcodeFormat, e.g. 7 for EAN_13
	 */
	static Bitmap getBarcodeBmp(String txt, int width, int height, int type) throws WriterException {
		// The type selects a BarcodeFormat by its position in values(), so a value outside that
		// array throws ArrayIndexOutOfBoundsException before any encoding starts.
		return toBitmap(new MultiFormatWriter().encode(txt, BarcodeFormat.values()[type], width, height));
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major index y * width + x matches the stride of width that setPixels is
				// given below.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmp;
	}
}
