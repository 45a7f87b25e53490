/*
 * Drives a USB thermal printer through the Telpo API for receipt output: it prints text lines
 * drawn into 384-pixel bitmaps or sent as native strings, barcodes, QR codes and decoded images.
 * The constructor calls printerInit, which reads /proc/bus/usb/devices to find the port of a
 * device whose product is "USB Thermal Printer". It stops, waits for and restarts the printer when
 * the printer object is new or the port changed, and drops the object on any failure.
 * startDocument rebuilds the object when it is missing and clears the error code, print calls
 * record failures in that code, and finishDocument reports whether none was recorded.
 */
package ru.quaralix.lnr.cashbox.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.NoPaperException;
import com.telpo.tps550.api.printer.OverHeatException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;
import com.telpo.tps550.api.util.ShellUtils;

import java.util.concurrent.CountDownLatch;

public class PrinterWrapper {

	private static final String TAG = "390pr";

	private static final int NORMAL = 0;
	private static final int BOLD = 1;
	private static final int SERIF = 2;
	private static final int ARIAL = 3;
	private CountDownLatch mPrintLatch;
	/**
	 * Holds the PrinterState code of the latest failure; only startDocument and setError put it
	 * back to Ok, so a failure stays visible to finishDocument until the next document.
	 */
	private int mLastErrorCode = PrinterState.Ok.getCode();
	private Context mContext;
	/**
	 * Port id from the latest USB scan: "-1" after a scan finds no printer, and "-2" before any
	 * scan.
	 */
	String lastDevId = "-2";
	/**
	 * Slots filled in device order by searchAllIndex; a list of more than 20 devices would overrun
	 * them.
	 */
	String[] portNum = new String[20];
	String[] productNum = new String[20];
	String[] printerNum = new String[4];
	UsbThermalPrinter mUsbThermalPrinter = null;
	String printVersion = "";
	/**
	 * Flags in the high bits of lineSettings; the text size is carried separately in bits 13 and
	 * 14 (mask 0x6000).
	 */
	private static final int LF_BOLD = 0x08000000;
	private static final int LF_CENTER = 0x04000000;
	private static final int LF_RIGHT = 0x02000000;
	private static final int LF_LEFT  = 0x01000000;

	private static final int LF_INVERT  = 0x20000000;
	private static final int LF_ITALIC  = 0x10000000;

	public PrinterWrapper(Context ctx) {
		mContext = ctx;
		Log.w(TAG, "PrinterWrapper");
		printerInit();
		
	}

	/**
	 * Dropping the object makes the next startDocument create and restart the printer again; the
	 * 500 ms pause gives the device time after stop.
	 */
	public void stopPrinter() {
		if (mUsbThermalPrinter!=null) {
			mUsbThermalPrinter.stop();
			mUsbThermalPrinter=null;
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				
			}
		}
	}
	
	public void printerInit() {
		checkPrinter(true);

	}

	public boolean startDocument() {

		mLastErrorCode = PrinterState.Ok.getCode();
		boolean ret = false;
		try {

			// printerInit sets the field to null when creation or restart throws, so the null
			// check below is the success test.
			if (mUsbThermalPrinter == null) {
				printerInit();
			}

			// printerInit clears the object when starting the printer failed.
			ret = mUsbThermalPrinter != null;
		} catch (Exception e1) {
	
			e1.printStackTrace();
			Log.e(TAG, "printerInit error=" + e1);

			ret = false;
		}
		return ret;
	}

	/**
	 * True only if no print call since startDocument recorded an error.
	 */
	public boolean finishDocument() {
		return mLastErrorCode == PrinterState.Ok.getCode();
	}

	public boolean ifHavePaper() {
		return (printerState() != PrinterState.OutOfPaper);
	}

	public int getStatus() {
		PrinterState res = printerState();
		return res.getCode();
	}

	/**
	 * Maps the native status through PrinterState.getByNative, and paper and heat exceptions to
	 * their states. On any other exception it probes by printing the text "printer error": if that
	 * succeeds the state is Ok, otherwise the probe's exception picks the state, and Unknown is
	 * the fallback.
	 */
	PrinterState printerState() {

		if (mContext == null) {
			Log.e(TAG, "getPrinterStatus error. null contex");
			
				return PrinterState.Unknown;
			
		}

		if (mUsbThermalPrinter == null) {
			Log.e(TAG, "mUsbThermalPrinter is null");
			return PrinterState.Unknown;
		}

		int status = -1;
		try {
			status = mUsbThermalPrinter.checkStatus();
			Log.w(TAG, "status = " + status);

			return PrinterState.getByNative(status);
		} catch (NoPaperException e) {
			Log.e(TAG, "EXCEPTION_11: " + e.toString());
			
			return PrinterState.OutOfPaper;
		} catch (OverHeatException e) {
			Log.e(TAG, "EXCEPTION_12: " + e.toString());
			
			return PrinterState.Overheat;
		} catch (Exception e) {
			Log.e(TAG, "EXCEPTION_13: " + e.toString());

			try {
				mUsbThermalPrinter.addString("printer error");
				mUsbThermalPrinter.printString();
				Log.w(TAG, "PRINT_IN_STATUS_AFTER_EXCEPTION: OK");
				return PrinterState.Ok;
			} catch (Exception e2) {
				String ex2 = e2.toString();
				Log.e(TAG, "STATUS_EX_2: " + ex2);
				// toString equals the bare class name only when the exception carries no message,
				// so an exception with a message falls through to Unknown.
				if (ex2.equals("com.telpo.tps550.api.printer.NoPaperException"))
					return PrinterState.OutOfPaper;
				else if (ex2.equals("com.telpo.tps550.api.printer.OverHeatException"))
					return PrinterState.Overheat;
			}
		}
		
		return PrinterState.Unknown;
	}

	public int lastErrorCode() {

		return mLastErrorCode;
	}

	/**
	 * Width in pixels of the line bitmaps that printTextLineBmp renders.
	 */
	public int paperWidth() {
		return 384;
	}

	public int imgBlockSize() {
		return 384;
	}

	/**
	 * Проталкиваем бумагу
	 * 
	 * @return true, если бумага есть и ошибок не было
	 */
	public boolean feed() {
		// If walkPaper throws, the result is false. If the printer object is missing, nothing is
		// fed and the result rests on ifHavePaper and the stored error code.
		try {

			if (mUsbThermalPrinter != null)
				mUsbThermalPrinter.walkPaper(15);
		} catch (Exception e) {
			String ex2 = e.toString();
			Log.e(TAG, "STATUS_EX_2: " + ex2);
			return false;
		}
		
		return ifHavePaper()&&(mLastErrorCode == PrinterState.Ok.getCode());
	}

	public void setError(int c) {
		mLastErrorCode = c;
	}

	public boolean printLine(int lineSettings, String text) {
		try {
			return printTextLineBmp(lineSettings, text);
		} catch (Exception e) {
			Log.e("PRINT", e.toString());
			return false;
		}
	}

	/**
	 * Text with line breaks is split and each part is printed by a recursive call. The calls come
	 * before "&& ret", so every line is still printed after one fails, and the result is false if
	 * any line failed.
	 */
	public boolean printTextLineBmp(int lineSettings, String text) {
		Log.e("PRINT", "printTextLineBmp\n" + text);
		String[] txtArray = text.split("\n");
		Log.e("PRINT", "printTextLineBmp  " + txtArray.length);
		if (txtArray.length > 1) {
			boolean ret = true;
			for (int i = 0; i < txtArray.length; i++)
				ret = printTextLineBmp(lineSettings, txtArray[i]) && ret;
			return ret;
		}

		int printGray = 7;

		// Bits 13–14 give 0..3, which map to pixel sizes 16, 20, 20 and 26. The bitmap height is
		// 1.2 times the size, e.g. 26 gives 31 pixels.
		int sz = (lineSettings & 0x6000) >> 13;
		Log.e("PRINT", Integer.toString(sz) + "\n");

		if (sz < 1) {
			sz = 16;
		} else if (sz < 2) {
			sz = 20;
		} else if (sz < 3) {
			sz = 20;
		} else {
			sz = 26;
		}

		Log.e("PRINT", Integer.toString(sz));

		Paint.Align al = Paint.Align.LEFT;

		if ((lineSettings & LF_CENTER) == LF_CENTER) {
			al = Paint.Align.CENTER;
		} else if ((lineSettings & LF_RIGHT) == LF_RIGHT) {
			al = Paint.Align.RIGHT;
		}
		
		Bitmap bm = null;
		
		try {
			bm = Bitmap.createBitmap(paperWidth(), (int) (sz*1.2), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(sz);
			paint.setTypeface(Typeface.MONOSPACE);

			// Text is always drawn left-aligned; centering and right alignment come from the x
			// offset computed below from the measured bounds.
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setFakeBoldText((lineSettings & LF_BOLD) == LF_BOLD);

			
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			
		// сжимаем текст по горизонтали, пока строка не поместится по ширине
		double n=0.99;
		while (true) {
				if (bounds.width()>bm.getWidth()) {
					Log.e("PRINT", "printTextLineBmp bounds"+bounds.width()+" / "+bm.getWidth()+": "+n);
				}else
					break;

				// The scale is the current scale times the fit ratio, capped at n, and n drops by
				// 0.01 each time the cap applies, so the loop keeps shrinking even if measured width
				// lags. Example: width 400 on 384 pixels at scale 1 gives 0.96.
				double scale = paint.getTextScaleX() * bm.getWidth()/bounds.width();
				if (scale >= n) {
					scale = n;
					n -= 0.01;
				}

				// A non-positive scale would give no usable width, so the line is given up without
				// touching the error code.
				if (scale <= 0.0)
					return false;
				
				paint.setTextScaleX((float) scale);

				paint.getTextBounds(text, 0, text.length(), bounds);
				
			}

			int x = 0;
			if (al == Paint.Align.CENTER) {
				// Example: a 300-pixel line on 384 pixels starts at x = 42 when centered and at x
				// = 84 when right-aligned.
				x = (bm.getWidth() - bounds.width()) / 2;
			} else if (al == Paint.Align.RIGHT) {
				x = bm.getWidth() - bounds.width();
			}

			Log.e(TAG, "X = " + bm.getWidth() + " " + bounds.width() + " " + x+" : "+text);

			
			// Puts the baseline so the text bounds sit roughly in the middle, e.g. a 19-pixel
			// bitmap with 12-pixel bounds gives y = 15.
			int y = (bm.getHeight() + bounds.height()) / 2;
			Log.e(TAG, "Y = " + bm.getHeight() + " " + bounds.height() + " " + y+" : "+text);
			canvas.drawText(text, x, y, paint);

			mUsbThermalPrinter.setGray(printGray);
			// Alignment is already drawn into the full-width bitmap, so the printer is told to
			// align left.
			mUsbThermalPrinter.setAlgin(0);
			mUsbThermalPrinter.printLogo(bm, false);

		} catch (Exception e) {
			Log.e("PRINT", e.toString());
			mLastErrorCode = PrinterState.Unknown.getCode();
			return false;
		}

		return (printerState() == PrinterState.Ok);
	}

	/**
	 * Prints through the printer's own font instead of a bitmap: size codes 0–2 become font size 1
	 * and code 3 becomes size 2. Unlike the bitmap path, the invert flag is applied here as
	 * highlight. Each exception type sets its own error code.
	 */
	public boolean printTextLine(int lineSettings, String text) {

		Log.w("PRINT", text);

		int printGray = 7;

		int sz = (lineSettings & 0x6000) >> 13;
		Log.w("PRINT", Integer.toString(sz) + "\n");

		if (sz < 3) {
			sz = 1;
		} else {
			sz = 2;
		}

		Log.w("PRINT", Integer.toString(sz));
		int align = 0;

		// left = 0;center=1;right=2;

		if ((lineSettings & LF_CENTER) == LF_CENTER) {
			align = 1;
		} else if ((lineSettings & LF_RIGHT) == LF_RIGHT) {
			align = 2;
		}

		try {

			mUsbThermalPrinter.setFontSize(sz);
			mUsbThermalPrinter.setMonoSpace(true);

			Log.w(TAG, "setFontSize");
			mUsbThermalPrinter.setBold((lineSettings & LF_BOLD) == LF_BOLD);
			Log.w(TAG, "setBold");
			mUsbThermalPrinter.setHighlight((lineSettings & LF_INVERT) == LF_INVERT);
			Log.w(TAG, "setHighlight");
			mUsbThermalPrinter.setGray(printGray);
			Log.w(TAG, "setGray");

			mUsbThermalPrinter.setAlgin(align);
			Log.w(TAG, "setAlgin");

			// All lines are queued with addString and go out in a single printString, so the
			// settings above apply to every line.
			String[] txtArray = text.split("\n");

			for (int i = 0; i < txtArray.length; i++) {
				mUsbThermalPrinter.addString(txtArray[i]);
				Log.w(TAG, txtArray[i]);
			}

			Log.w(TAG, "addString");

			mUsbThermalPrinter.printString();
			Log.w(TAG, "printString");
		} catch (NoPaperException e) {
			Log.e(TAG, "EXCEPTION_11: " + e.toString());
			mLastErrorCode = PrinterState.OutOfPaper.getCode();
			return false;
		} catch (OverHeatException e) {
			Log.e(TAG, "EXCEPTION_12: " + e.toString());
			mLastErrorCode = PrinterState.Overheat.getCode();
			return false;
		} catch (TelpoException e) {
			Log.e(TAG, e.toString() + " - " + e.getDescription());
			mLastErrorCode = PrinterState.Unknown.getCode();
			return false;
		} catch (Exception e) {
			Log.e(TAG, "EXCEPTION_13: " + e.toString());
			mLastErrorCode = PrinterState.Unknown.getCode();
			return false;
		}

		return (printerState() == PrinterState.Ok);
	}

	// função recebe como parâmetro o código de barras e imprime
	public boolean printBarCode(String txt, int type, int lineSettings) {

		int align = 0;

		// left = 0;center=1;right=2;

		int printGray = 7;

		if ((lineSettings & LF_CENTER) == LF_CENTER) {
			align = 1;
		} else if ((lineSettings & LF_RIGHT) == LF_RIGHT) {
			align = 2;
		}

		try {

			Bitmap bmp = QRUtil.getBarcodeBmp(txt, 400, 120, type);

			mUsbThermalPrinter.setGray(printGray);
			mUsbThermalPrinter.setAlgin(align);
			mUsbThermalPrinter.printLogo(bmp, false);

		} catch (Exception e) {
			Log.e("PRINT", e.toString());
			mLastErrorCode = PrinterState.Unknown.getCode();
			return false;
		}

		return (printerState() == PrinterState.Ok);
	}


	/**
	 * QRUtil builds a 240-pixel QR bitmap, which the printer aligns as lineSettings asks.
	 */
	public boolean printQrCode(String txt, int lineSettings) {
		int align = 0;

		int printGray = 7;

		if ((lineSettings & LF_CENTER) == LF_CENTER) {
			align = 1;
		} else if ((lineSettings & LF_RIGHT) == LF_RIGHT) {
			align = 2;
		}

		Log.w("PRINT", Integer.toString(align) + "\n" + txt);

		try {

			Bitmap bmp = QRUtil.getQrBmp(txt, 240);

			mUsbThermalPrinter.setGray(printGray);
			mUsbThermalPrinter.setAlgin(align);
			mUsbThermalPrinter.printLogo(bmp, false);
			

		} catch (Exception e) {
			Log.e("PRINT", e.toString());
			mLastErrorCode = PrinterState.Unknown.getCode();
			return false;
		}

		return (printerState() == PrinterState.Ok);
	}

	/**
	 * data is decoded with BitmapFactory, so it must be in an image format Android can decode; the
	 * printer then aligns it.
	 */
	public boolean printBitMap(byte[] data, int lineSettings) {

		int align = 0;

		// left = 0;center=1;right=2;

		int printGray = 7;

		if ((lineSettings & LF_CENTER) == LF_CENTER) {
			align = 1;
		} else if ((lineSettings & LF_RIGHT) == LF_RIGHT) {
			align = 2;
		}

		try {

			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

			mUsbThermalPrinter.setGray(printGray);
			mUsbThermalPrinter.setAlgin(align);
			mUsbThermalPrinter.printLogo(bmp, false);

		} catch (Exception e) {
			Log.e("PRINT", e.toString());
			mLastErrorCode = PrinterState.Unknown.getCode();
			return false;
		}

		return (printerState() == PrinterState.Ok);
	}

	public static native void printerLog(String logLine);

	/**
	 * Works on the portNum and productNum fields, not on its parameters. It returns the port of
	 * the first product named "USB Thermal Printer", or "-2" when there is none, which
	 * checkPrinter treats as a reason to restart.
	 */
	private String checkPort(String[] arrayPort, String[] arrayProduct) {
		int printerIndex = -1;
		for (int i = 0; i < 20; i++) {

			String productString = productNum[i];
			if (productString != null && productString.equals("USB Thermal Printer")) {

				// Only the first matching device is taken, so printerNum[0] is the only slot
				// written.
				printerNum[++printerIndex] = portNum[i];
				lastDevId = printerNum[printerIndex];
				return printerNum[printerIndex];

			}
		}
		lastDevId = "-1";
		return "-2";
	}

	/**
	 * Finds each occurrence of findstr. Type 1 takes the three characters after "Dev#=" as a port.
	 * Type 2 takes the 19 characters after "Product=", the length of "USB Thermal Printer".
	 */
	private void searchAllIndex(String str, String findstr, int type) {
		if (str == null || str.equals("")) {
			return;
		}

		int j = -1;
		int i = str.indexOf(findstr);
		while (i != -1) {

			j++;
			if (type == 1) {
				portNum[j] = str.substring(i + 5, i + 8);
				Log.w(TAG, "portNum[" + j + "]:" + portNum[j]);
			} else if (type == 2) {
				// A product line belongs to the device whose "Dev#=" line last precedes it.
				j = str.substring(0, i).split("Dev#=", -1).length - 2;
				productNum[j] = str.substring(i + 8, i + 27);

				Log.w(TAG, "productNum[" + j + "]:" + productNum[j]);
			}

			i = str.indexOf(findstr, i + 1);
		}
	}

	/**
	 * Scans the USB device list and returns the printer port, or "-2" when no printer is found;
	 * both arrays are rebuilt before the scan.
	 */
	private String getUsbPrinterDev() {

		String command = "cat /proc/bus/usb/devices";
		ShellUtils.CommandResult commandResult = ShellUtils.execCommand(command, false);
		String devices = commandResult.successMsg;

		Log.w(TAG, devices);
		// Entries from an earlier, longer device list are not kept.
		portNum = new String[20];
		productNum = new String[20];
		searchAllIndex(devices, "Dev#=", 1);
		searchAllIndex(devices, "Product=", 2);
		return checkPort(portNum, productNum);
	}

	/**
	 * Creates the printer object if needed and rescans the USB bus. When restart is set and a
	 * restart is due, it stops the printer, waits 2.5 s, starts and resets it, reads its version
	 * and scans again. Any exception along the way sets the printer field to null.
	 */
	private void checkPrinter(boolean restart) {
		if (mContext == null) {
			Log.w(TAG, "exit from check ");
			return;
		}

		boolean created = false;
		if (mUsbThermalPrinter == null) {
			try {
				mUsbThermalPrinter = new UsbThermalPrinter(mContext);
				created = true;
				Log.w(TAG, "printer object created");
			} catch (Exception e) {
				Log.e(TAG, "create object exception: " + e.toString());
			}
		}

		try {
			String printerDevPrev = lastDevId;
			String printerDevCurrent = getUsbPrinterDev();

			Log.w(TAG, "printerDevCurrent=" + printerDevCurrent + " prevDev=" + printerDevPrev);

			// Without restart, the scan must not change the remembered port, so the earlier id is
			// put back.
			if (!restart) {

				lastDevId = printerDevPrev;
			}

			// The printer is restarted when its object was just created, no printer device was found
			// or its device id changed since the last scan.
			if (restart && (created || printerDevCurrent.equals("-2") || !printerDevCurrent.equals(printerDevPrev))) {
				mUsbThermalPrinter.stop();
				Log.w(TAG, "PRINTER STOPPED");
				Thread.sleep(2500);
				Log.w(TAG, "PRINTER AFTER SLEEP");
				mUsbThermalPrinter.start(0);
				Log.w(TAG, "printer restarted");
				mUsbThermalPrinter.reset();
				Log.w(TAG, "PRINTER AFTER RESET");

				printVersion = mUsbThermalPrinter.getVersion();
				Log.w(TAG, "printer version= " + printVersion);

				printerDevCurrent = getUsbPrinterDev();
				Log.w(TAG, "printerDevCurrent=" + printerDevCurrent + " prevDev=" + printerDevPrev);
				Log.w(TAG, "status="+getStatus());
				
			}

		} catch (Exception e) {
			Log.e(TAG, "check exception: " + e.toString());
			mUsbThermalPrinter = null;
		}

	}

}
