/*
 * Launches CbMainActivity afresh under Robolectric before each test and checks the effects of its
 * methods through shadows. It covers which services and permission request the launch makes, what
 * alarm a restart code leaves, the toasts shown, and the intents its launch, bring-forward and
 * settings helpers start. Each intent check takes the next item from the queue of started
 * activities, so checks must follow the order of the calls.
 */
package ru.quaralix.lnr.cashbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CbMainActivityTest
{
   private CbMainActivity activity;
   private ShadowActivity shadow;

   @Before
   public void launch()
   {
      activity = Robolectric.buildActivity(CbMainActivity.class).setup().get();
      shadow = shadowOf(activity);
   }

   private Intent nextStartedActivity()
   {
      return shadowOf(activity.getApplication()).getNextStartedActivity();
   }

   @Test
   public void launchStartsBothServicesAndAsksForNotGrantedPermissions()
   {
      assertEquals(CashboxService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
      // Launch starts CashboxService before CashboxHttpService, and the queue keeps that order.
      assertEquals(CashboxHttpService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

      ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
      // The launch sends one request, under the activity's own request code, for exactly these two
      // permissions in this order.
      assertEquals(CbMainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, request.requestCode);
      assertArrayEquals(new String[] {Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET},
            request.requestedPermissions);
   }

   @Test
   public void restartCodeSchedulesRelaunchAndExits()
   {
      ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
      // A code other than the one used below leaves the alarm queue empty and lets the test go on.
      activity.setRestartCode(1);
      assertNull(alarms.getNextScheduledAlarm());

      SecurityManager before = System.getSecurityManager();
      // This manager turns System.exit into a SecurityException that carries the status, so the
      // exit cannot end the test JVM. checkPermission is left empty so every other check,
      // including putting back the old manager, passes.
      System.setSecurityManager(new SecurityManager()
      {
         @Override
         public void checkPermission(Permission perm)
         {
         }

         @Override
         public void checkExit(int status)
         {
            throw new SecurityException("exit " + status);
         }
      });
      try
      {
         // This code makes setRestartCode schedule a relaunch and then call System.exit(0). fail
         // is reached only if no exit is attempted.
         activity.setRestartCode(1916076031);
         fail("the process should exit");
      }
      catch (SecurityException e)
      {
         assertEquals("exit 0", e.getMessage());
      }
      finally
      {
         // Restored in finally, so later tests run without the throwing manager even when an
         // assertion here fails.
         System.setSecurityManager(before);
      }

      // The alarm was set before the exit, so it is recorded although the call never returned.
      ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
      assertEquals(AlarmManager.RTC, alarm.getType());
      // The alarm's PendingIntent holds the intent it would fire, which must name this activity.
      Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
      assertEquals(CbMainActivity.class.getName(), relaunch.getComponent().getClassName());
   }

   @Test
   public void showToastShowsTextLongOrShort()
   {
      activity.showToast("Receipt printed", true);
      assertEquals("Receipt printed", ShadowToast.getTextOfLatestToast());
      assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

      activity.showToast("Shift closed", false);
      assertEquals("Shift closed", ShadowToast.getTextOfLatestToast());
      assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
   }

   @Test
   public void startAppLaunchesPackageLaunchActivityAndIgnoresNoName()
   {
      // The launch may already have started activities, so the queue is emptied first. The null
      // check then sees only the two startApp calls.
      shadow.clearNextStartedActivities();
      activity.startApp(null);
      activity.startApp("");
      assertNull(nextStartedActivity());

      activity.startApp(activity.getPackageName());
      assertEquals(CbMainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void showMeBringsActivityForward()
   {
      activity.showMe();
      Intent intent = nextStartedActivity();
      assertEquals(CbMainActivity.class.getName(), intent.getComponent().getClassName());
      int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
      // Masking with both flags checks that each is set while allowing any others.
      assertEquals(flags, intent.getFlags() & flags);
   }

   @Test
   public void settingsScreensOpen()
   {
      activity.showSystemSettings();
      assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity().getAction());
      activity.showWifiConfig();
      assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStartedActivity().getAction());
      activity.showGsmConfig();
      assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStartedActivity().getAction());
      activity.showMobileDataConfig();
      // Mobile data settings are opened by naming a Settings app activity class rather than an
      // action, so the component is checked.
      assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
            nextStartedActivity().getComponent().getClassName());
   }
}
