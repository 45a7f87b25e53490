/*
 * Printer status codes with two lookups: getByCode uses the enum's own numbering, and getByNative
 * maps a smaller native numbering. Both lookups fall back to Unknown.
 */
package ru.quaralix.lnr.cashbox.hw;

enum PrinterState
{
   Ok(0),
   Busy(1),
   OutOfPaper(2),
   Overheat(3),
   TimeOut(4),
   Malfunction(5),
   NoInstalledFont(6),
   BufferOverFlow(7),
   Unknown(8);

   private int code;

   PrinterState(int code) {
      this.code = code;
   }

   public int getCode() {
      return code;
   }

   public static PrinterState getByCode(int code) {
   for (PrinterState ms: PrinterState.values()) {
      if (code == ms.getCode()) {
         return ms;
      }
   }
      return Unknown;
}
   /**
    * Native 1 maps to OutOfPaper, not Busy, and any value outside 0–3 becomes Unknown.
    */
   public static PrinterState getByNative(int code) {
      switch (code) {
         case 0: return Ok;
         case 1: return OutOfPaper;
         case 2: return Overheat;
         case 3: return BufferOverFlow;
         default: return Unknown;
      }
   }
}
