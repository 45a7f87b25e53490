/*
 * Starts and stops the main cashbox service in the same way as the HTTP service launcher: static
 * helpers send explicit intents and log each step. onCreate adds a log line after the Qt service
 * base has done its own setup.
 */
package ru.quaralix.lnr.cashbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtService;

public class CashboxService extends QtService
{
   public static void startCashboxService(Context ctx)
   {
      Log.i("CashboxService", "Starting CashboxService");
      Log.i("CashboxService", "Context");
      Log.i("CashboxService", ctx.toString());

      Log.i("CashboxService", "Creating intent");
      final Intent intent = new Intent(ctx, CashboxService.class);

      Log.i("CashboxService", "Intent");
      Log.i("CashboxService", intent.toString());

      Log.i("CashboxService", "Starting service");
      // A null ComponentName means the service could not be resolved. The method only logs this
      // and returns normally.
      final ComponentName cn = ctx.startService(intent);

      Log.i("CashboxService", "Component");

      if ( cn == null )
         Log.i("CashboxService", "CN=NULL");
      else
      {
         Log.i("CashboxService", "CN=" + cn.toString());
         Log.i("CashboxService", "CashboxService started");
      }
   }

   public static void stopCashboxService(Context ctx)
   {
      final Intent intent = new Intent(ctx, CashboxService.class);
      ctx.stopService(intent);
      Log.i("CashboxService STOPPER", "after stop");
   }

   @Override
   public void onCreate()
   {
      // The QtService base is called first, so its setup finishes before the log line.
      super.onCreate();
      Log.i("CashboxService", "onCreate");
   }
}
