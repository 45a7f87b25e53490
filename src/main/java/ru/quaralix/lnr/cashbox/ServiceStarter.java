/*
 * Starts both cashbox services whenever any broadcast arrives; the incoming intent is not
 * inspected.
 */
package ru.quaralix.lnr.cashbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStarter  extends BroadcastReceiver
{

   @Override
   public void onReceive(Context context, Intent intent)
   {
      Intent myint = new Intent("ru.quaralix.lnr.cashbox.CashboxService");
      // setClass makes each intent explicit, so the class alone selects the service and the action
      // string is only carried along.
      myint.setClass(context, CashboxService.class);
      context.startService(myint);

      Intent httpint = new Intent("ru.quaralix.lnr.cashbox.CashboxHttpService");
      httpint.setClass(context, CashboxHttpService.class);
      context.startService(httpint);
   }
}
