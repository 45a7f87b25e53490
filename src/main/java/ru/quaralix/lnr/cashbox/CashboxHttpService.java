/*
 * Starts and stops a Qt-backed Android service through static helpers that build an explicit
 * intent naming this class. Any Context will do, so the activity and the broadcast receiver can
 * both call them.
 */
package ru.quaralix.lnr.cashbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtService;

public class CashboxHttpService extends QtService
{
   public static void startCashboxHttpService(Context ctx)
   {
      Log.i("CashboxHttpService", "Starting CashboxHttpService");
      Log.i("CashboxHttpService", "Context");
      Log.i("CashboxHttpService", ctx.toString());

      Log.i("CashboxHttpService", "Creating intent");
      final Intent intent = new Intent(ctx, CashboxHttpService.class);

      Log.i("CashboxHttpService", "Intent");
      Log.i("CashboxHttpService", intent.toString());

      Log.i("CashboxHttpService", "Starting service");
      // startService returns null when no matching service is found. The result is only logged, so
      // the caller is never told that the start failed.
      final ComponentName cn = ctx.startService(intent);

      Log.i("CashboxHttpService", "Component");

      if ( cn == null )
         Log.i("CashboxHttpService", "CN=NULL");
      else
      {
         Log.i("CashboxHttpService", "CN=" + cn.toString());
         Log.i("CashboxHttpService", "FrCore started");
      }
   }

   public static void stopCashboxHttpService(Context ctx)
   {
      final Intent intent = new Intent(ctx, CashboxHttpService.class);
      ctx.stopService(intent);
      Log.i("CashboxHttpService STOPPER", "after stop");
   }
}
