/*
 * Checks, under Robolectric, which services the app asks Android to start and stop: on a boot
 * broadcast, and through the static helpers of both service classes. It also checks that
 * CashboxService logs its creation and offers no binding. ShadowApplication keeps start and stop
 * requests in queues and each check takes the next one, so the assertions must follow the order of
 * the calls.
 */
package ru.quaralix.lnr.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CashboxServicesTest
{
   private final Application app = RuntimeEnvironment.getApplication();
   private final ShadowApplication shadow = shadowOf(app);

   private String nextStartedService()
   {
      // Each call removes the next recorded start from the queue. When none is left it returns
      // null, and this line throws NullPointerException.
      return shadow.getNextStartedService().getComponent().getClassName();
   }

   @Test
   public void bootCompletedStartsBothServices()
   {
      app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
      // The broadcast is delivered on the main looper, so the looper must run before the starts
      // the broadcast causes appear in the queue.
      shadowOf(app.getMainLooper()).idle();

      assertEquals(CashboxService.class.getName(), nextStartedService());
      assertEquals(CashboxHttpService.class.getName(), nextStartedService());
   }

   @Test
   public void helpersStartAndStopEachService()
   {
      CashboxService.startCashboxService(app);
      assertEquals(CashboxService.class.getName(), nextStartedService());
      CashboxService.stopCashboxService(app);
      assertEquals(CashboxService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());

      CashboxHttpService.startCashboxHttpService(app);
      assertEquals(CashboxHttpService.class.getName(), nextStartedService());
      CashboxHttpService.stopCashboxHttpService(app);
      assertEquals(CashboxHttpService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
   }

   @Test
   public void cashboxServiceIsCreated()
   {
      CashboxService service = Robolectric.buildService(CashboxService.class).create().get();
      // The stub QtService that this class builds on returns null from onBind.
      assertNull(service.onBind(new Intent(app, CashboxService.class)));
      assertTrue(ShadowLog.getLogsForTag("CashboxService").stream().anyMatch(log -> log.msg.equals("onCreate")));
   }
}
