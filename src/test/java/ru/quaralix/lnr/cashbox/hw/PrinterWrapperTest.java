/*
 * Tests PrinterWrapper against the UsbThermalPrinter stub. The stub records each printed bitmap or
 * text line in order, and tests set its status field to 1 for no paper or 2 for overheat. Most
 * checks measure the last printed bitmap: its size, where the dark pixels fall, or what ZXing
 * decodes from it. The wrapper holds the same device object, so a change to device.status affects
 * its next call.
 */
package ru.quaralix.lnr.cashbox.hw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.telpo.tps550.api.printer.UsbThermalPrinter;
import com.telpo.tps550.api.util.ShellUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterWrapperTest {

	/**
	 * These flags are ORed into one int per print call. The tests show SIZE_26 raises a line from
	 * 19 to 31 pixels and LF_BOLD adds ink.
	 */
	private static final int SIZE_26 = 0x6000;
	private static final int LF_BOLD = 0x08000000;
	private static final int LF_CENTER = 0x04000000;
	private static final int LF_RIGHT = 0x02000000;

	private PrinterWrapper printer;
	private UsbThermalPrinter device;

	@Before
	public void open() {
		printer = new PrinterWrapper(RuntimeEnvironment.getApplication());
		// The test is in the wrapper's package, so it reads the device field directly. Each test
		// gets a new wrapper and a new stub.
		device = printer.mUsbThermalPrinter;
	}

	private Bitmap lastBitmap() {
		return (Bitmap) device.printed.get(device.printed.size() - 1);
	}

	private String decodeLastBitmap() throws Exception {
		Bitmap bm = lastBitmap();
		int[] pixels = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels);
		// Decoding with ZXing proves the printed bitmap reads back as the requested text, not just
		// that it has the right size.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	private static boolean ink(Bitmap bm, int x, int y) {
		// A pixel counts as ink when its red channel is under 128, the lower half of the 0 to 255
		// range.
		return Color.red(bm.getPixel(x, y)) < 128;
	}

	/** The first and last columns with ink, and the count of inked pixels. */
	private static int[] inkSpan(Bitmap bm) {
		int first = -1, last = -1, count = 0;
		// Scanning column by column makes first the leftmost inked column and last the rightmost.
		// Both stay -1 on a blank bitmap.
		for (int x = 0; x < bm.getWidth(); x++)
			for (int y = 0; y < bm.getHeight(); y++)
				if (ink(bm, x, y)) {
					if (first < 0)
						first = x;
					last = x;
					count++;
				}
		return new int[] {first, last, count};
	}

	@Test
	public void openingRestartsPrinterAndDocumentsReportErrors() {
		assertNotNull(device);
		// Without the mocked listing used below, no device id is found and lastDevId stays "-1".
		assertEquals("-1", printer.lastDevId);
		assertEquals(device.getVersion(), printer.printVersion);

		assertTrue(printer.startDocument());
		assertTrue(printer.finishDocument());
		printer.setError(PrinterState.OutOfPaper.getCode());
		assertEquals(PrinterState.OutOfPaper.getCode(), printer.lastErrorCode());
		assertFalse(printer.finishDocument());

		// stopPrinter drops the device object, and the next startDocument creates a new one, so a
		// stopped wrapper can be used again.
		printer.stopPrinter();
		assertNull(printer.mUsbThermalPrinter);
		assertTrue(printer.startDocument());
		assertNotNull(printer.mUsbThermalPrinter);
		assertTrue(printer.finishDocument());

		// With the printer found, a new object on the same device is started too.
		ShellUtils.CommandResult usb = new ShellUtils.CommandResult();
		// The listing follows the kernel's USB device table. The Dev# value of the entry whose
		// product is USB Thermal Printer becomes lastDevId with its spaces kept, here "  2".
		usb.successMsg = "T:  Bus=01 Lev=00 Prnt=00 Port=00 Cnt=00 Dev#=  1 Spd=480 MxCh= 1\n"
				+ "S:  Product=EHCI Host Controller\n"
				+ "T:  Bus=01 Lev=01 Prnt=01 Port=00 Cnt=01 Dev#=  2 Spd=12  MxCh= 0\n"
				+ "S:  Product=USB Thermal Printer\n"
				+ "C:* #Ifs= 1 Cfg#= 1 Atr=c0 MxPwr=100mA\n";
		try (MockedStatic<ShellUtils> shell = Mockito.mockStatic(ShellUtils.class)) {
			// Inside this block every execCommand call returns the listing, so the wrapper built
			// here finds the printer. The mock ends when the try block does.
			shell.when(() -> ShellUtils.execCommand(Mockito.anyString(), Mockito.anyBoolean())).thenReturn(usb);
			printer = new PrinterWrapper(RuntimeEnvironment.getApplication());
			assertEquals("  2", printer.lastDevId);
			printer.stopPrinter();
			assertTrue(printer.startDocument());
			assertTrue(printer.feed());
		}
	}

	@Test
	public void printLineDrawsSizedBoldAndAlignedLines() {
		assertTrue(printer.printLine(0, "Total"));
		Bitmap left = lastBitmap();
		assertEquals(384, left.getWidth());
		assertEquals(19, left.getHeight());
		assertTrue(printer.printLine(LF_BOLD, "Total"));
		assertTrue(inkSpan(lastBitmap())[2] > inkSpan(left)[2]);

		// With both the centre and right flags set, the line comes out centred, as the span check
		// shows.
		assertTrue(printer.printLine(SIZE_26 | LF_CENTER | LF_RIGHT, "Total"));
		assertEquals(31, lastBitmap().getHeight());
		int[] centre = inkSpan(lastBitmap());
		// Centred ink has first + last close to the 384-pixel width. For columns 150 and 233 the
		// sum is 383, off by 1.
		assertTrue(Math.abs(centre[0] + centre[1] - 384) < 8);
		assertTrue(printer.printLine(LF_RIGHT, "Total"));
		// Right-aligned ink ends within 8 pixels of the right edge, and the earlier left-aligned
		// line starts within 4 pixels of the left edge.
		assertTrue(inkSpan(lastBitmap())[1] > 376);
		assertTrue(inkSpan(left)[0] < 4);
	}

	@Test
	public void printLineSplitsLinesAndSqueezesWideOnes() {
		// Each part between newlines becomes its own bitmap, so three lines give three entries.
		assertTrue(printer.printLine(0, "one\ntwo\nthree"));
		assertEquals(3, device.printed.size());

		// Sixty characters at size 26 are wider than 384 pixels, so the line must shrink to keep
		// all 30 bars.
		String bars = "| ".repeat(30);
		assertTrue(printer.printLine(SIZE_26, bars));
		Bitmap bm = lastBitmap();
		int runs = 0;
		// A run starts at an inked pixel whose left neighbour is blank, counted along the middle
		// row. Thirty runs means no bar was cut off or merged.
		for (int x = 0, y = bm.getHeight() / 2; x < bm.getWidth(); x++)
			if (ink(bm, x, y) && (x == 0 || !ink(bm, x - 1, y)))
				runs++;
		assertEquals(30, runs);
	}

	@Test
	public void printTextLineReachesPaperOrReportsPaperAndHeat() {
		assertTrue(printer.printTextLine(LF_CENTER | LF_BOLD, "Total\n100.00"));
		// Text reaches the device as strings, one per line, and the flags leave no trace in
		// printed.
		assertEquals(Arrays.asList("Total", "100.00"), device.printed);

		// Statuses 1 and 2 make the stub throw NoPaperException or OverHeatException, which the
		// wrapper turns into its own error codes.
		device.status = 1;
		assertFalse(printer.printTextLine(0, "Change"));
		assertEquals(PrinterState.OutOfPaper.getCode(), printer.lastErrorCode());
		device.status = 2;
		assertFalse(printer.printTextLine(0, "Change"));
		assertEquals(PrinterState.Overheat.getCode(), printer.lastErrorCode());
	}

	@Test
	public void printBarCodePrintsOrRefusesContent() throws Exception {
		assertTrue(printer.printBarCode("4006381333931", 7, LF_CENTER));
		assertEquals(400, lastBitmap().getWidth());
		assertEquals(120, lastBitmap().getHeight());
		assertEquals("4006381333931", decodeLastBitmap());

		// EAN-13 takes digits only, so encoding fails. The call returns false with the Unknown
		// code, and nothing is added to printed.
		assertFalse(printer.printBarCode("not digits", 7, 0));
		assertEquals(PrinterState.Unknown.getCode(), printer.lastErrorCode());
		assertEquals(1, device.printed.size());
	}

	@Test
	public void printQrCodePrintsSquare() throws Exception {
		assertTrue(printer.printQrCode("https://example.org/receipt/42", LF_CENTER));
		assertEquals(240, lastBitmap().getWidth());
		assertEquals(240, lastBitmap().getHeight());
		assertEquals("https://example.org/receipt/42", decodeLastBitmap());
	}

	@Test
	public void printBitMapPrintsDecodedImageOnly() {
		Bitmap logo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		logo.compress(Bitmap.CompressFormat.PNG, 100, png);

		assertTrue(printer.printBitMap(png.toByteArray(), 0));
		assertEquals(30, lastBitmap().getWidth());
		assertEquals(20, lastBitmap().getHeight());

		// Three bytes decode to no image.
		assertFalse(printer.printBitMap(new byte[] {1, 2, 3}, 0));
		assertEquals(PrinterState.Unknown.getCode(), printer.lastErrorCode());
	}

	@Test
	public void feedNeedsPaper() {
		assertTrue(printer.feed());
		device.status = 1;
		assertFalse(printer.feed());
	}

	@Test
	public void statusFollowsNativeStatus() {
		int[] codes = new int[5];
		boolean[] paper = new boolean[5];
		// Stub statuses 0 to 4 map to wrapper codes 0, 2, 3, 7 and 8. Only status 1, no paper,
		// makes ifHavePaper false.
		for (int status = 0; status < 5; status++) {
			device.status = status;
			codes[status] = printer.getStatus();
			paper[status] = printer.ifHavePaper();
		}
		assertArrayEquals(new int[] {0, 2, 3, 7, 8}, codes);
		assertArrayEquals(new boolean[] {true, false, true, true, true}, paper);

		assertEquals(PrinterState.Malfunction, PrinterState.getByCode(5));
		assertEquals(PrinterState.Unknown, PrinterState.getByCode(42));
		// A wrapper built with a null context still answers getStatus, with the Unknown code.
		assertEquals(PrinterState.Unknown.getCode(), new PrinterWrapper(null).getStatus());
	}
}
