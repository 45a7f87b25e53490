/*
 * Runs as a Robolectric test but asserts nothing. It builds the activity, shows a short toast,
 * then drives one PrinterWrapper through a full receipt, printing each call's boolean or status to
 * standard output. Afterwards it reads the wrapper's printer object by reflection and lists, in
 * print order, what that object recorded: a size for each bitmap, or the text of each line.
 */
package ru.quaralix.lnr.cashbox;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telpo.tps550.api.printer.UsbThermalPrinter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ru.quaralix.lnr.cashbox.hw.PrinterWrapper;

/**
 * The start: launches CbMainActivity, then does what the native Qt side does through JNI, a toast
 * and one receipt. Run it with: mvn -q test -Dtest=CashboxExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CashboxExample
{
   private static final int LF_BOLD = 0x08000000;
   /**
    * These are flag bits ORed into the first argument of printLine and the last argument of
    * printQrCode and printBarCode, with the same values PrinterWrapperTest uses.
    */
   private static final int LF_CENTER = 0x04000000;

   @Test
   public void printReceipt() throws Exception
   {
      CbMainActivity activity = Robolectric.buildActivity(CbMainActivity.class).setup().get();
      activity.showToast("Cashbox is ready", false);
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

      PrinterWrapper printer = new PrinterWrapper(activity);
      Bitmap logo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
      logo.eraseColor(Color.BLACK);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // printBitMap takes encoded image bytes rather than a Bitmap, so the all-black logo is
      // compressed to PNG first.
      logo.compress(Bitmap.CompressFormat.PNG, 100, png);

      System.out.println("startDocument: " + printer.startDocument());
      System.out.println("printLine (centred, bold): " + printer.printLine(LF_CENTER | LF_BOLD, "SALES RECEIPT"));
      System.out.println("printTextLine: " + printer.printTextLine(0, "Total 100.00"));
      System.out.println("printQrCode: " + printer.printQrCode("t=20261215T1200&s=100.00&fn=1", LF_CENTER));
      // Type 7 is the BarcodeFormat ordinal that the QRUtil comment gives for EAN_13, and the text
      // is 13 digits.
      System.out.println("printBarCode (EAN-13): " + printer.printBarCode("4006381333931", 7, LF_CENTER));
      System.out.println("printBitMap: " + printer.printBitMap(png.toByteArray(), 0));
      System.out.println("feed: " + printer.feed());
      System.out.println("finishDocument: " + printer.finishDocument());
      System.out.println("status: " + printer.getStatus() + ", has paper: " + printer.ifHavePaper());

      // The lookup goes through reflection with setAccessible, so it works from this package
      // whatever the field's access.
      Field device = PrinterWrapper.class.getDeclaredField("mUsbThermalPrinter");
      device.setAccessible(true);
      for (Object item : ((UsbThermalPrinter) device.get(printer)).printed)
      {
         if (item instanceof Bitmap)
            System.out.println("printed bitmap " + ((Bitmap) item).getWidth() + "x" + ((Bitmap) item).getHeight());
         else
            System.out.println("printed text: " + item);
      }
   }
}
