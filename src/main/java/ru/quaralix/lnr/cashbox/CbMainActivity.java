/*
 * Main Qt-hosted activity. On creation it requests any permissions the package asks for that are
 * not yet granted, then starts both background services. A static reference to the last
 * constructed instance backs the toast, restart and settings helpers. The other public methods
 * open apps or system settings screens by intent.
 */
package ru.quaralix.lnr.cashbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class CbMainActivity extends QtActivity
{
   /**
    * Assigned in the constructor, so it refers to the most recently created activity. showToast,
    * setRestartCode and showSystemSettings use it instead of this.
    */
   private static CbMainActivity smInstance = null;
   public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

   public CbMainActivity()
   {
      smInstance = this;
   }

   // On the special code, schedule a relaunch of this activity and exit the process
   public void setRestartCode(int code)
   {
      Log.d("CASHBOX", " ___ "+code);
      if (code == 1916076031)
      {
         Intent intent = new Intent(smInstance, CbMainActivity.class);
         // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this id, so repeated calls
         // leave only one relaunch scheduled.
         int pendingIntentId = 123456;
         PendingIntent pendingIntent = PendingIntent.getActivity(smInstance, pendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
         AlarmManager mgr = (AlarmManager) smInstance.getSystemService(Context.ALARM_SERVICE);
         // The RTC alarm fires 100 ms from now without waking the device. The process then exits
         // at once, so the relaunch starts in a fresh process.
         mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
         System.exit(0);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Log.d("LNR", "onCreate");
      checkAndRequestPermissions();
      CashboxService.startCashboxService(this);
      CashboxHttpService.startCashboxHttpService(this);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public void onResume()
   {
      super.onResume();
      Log.d("CASHBOXJ", "onResume");
   }

   List<String> getNotGrantedPermissions(String appPackage)
   {
      List<String> result = new ArrayList<>();
      PackageInfo pi;
      try
      {
         pi = getPackageManager().getPackageInfo(appPackage, PackageManager.GET_PERMISSIONS);
         // Walks requestedPermissions and requestedPermissionsFlags side by side and collects an
         // entry when its GRANTED bit is clear. For example, flags of 0 for a permission mean it
         // is added.
         for (int i = 0; i < pi.requestedPermissions.length; i++)
         {
            if ((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0)
            {
               result.add(pi.requestedPermissions[i]);
               Log.d("CB.NOT_GRANTED", pi.requestedPermissions[i]);
            }
         }
      }
      catch ( Exception e)
      {

      }
      return result;
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
   }


   public void showToast(final String txt,final boolean isLong)
   {
      // A Toast has to be shown on the UI thread, so the work is posted there and callers may run
      // on any thread.
      smInstance.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            Toast.makeText(CbMainActivity.smInstance, txt, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
         }
      });
   }


   public void startApp(String name)
   {
      if (name == null || name.isEmpty())
         return;

      try
      {
         // Any failure to find or launch the package is swallowed, so in that case the call does
         // nothing.
         Intent intent = this.getPackageManager().getLaunchIntentForPackage(name);
         this.startActivity(intent);
      }
      catch (Exception ex)
      {
      }
   }

   public void showMe()
   {
      Intent intent = new Intent(this, CbMainActivity.class);
      // CLEAR_TOP together with SINGLE_TOP brings the existing instance forward, finishes the
      // activities above it, and hands the intent to onNewIntent instead of creating a new
      // instance.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      this.startActivity(intent);
   }

   private boolean checkAndRequestPermissions()
   {
      List<String> perms = getNotGrantedPermissions(this.getPackageName());
      if ( !perms.isEmpty() )
      {
         // The request is asynchronous, so false is returned before the user answers, and onCreate
         // does not use the result.
         requestPermissions(perms.toArray(new String[0]), REQUEST_ID_MULTIPLE_PERMISSIONS);
         return false; //some permission have not been granted
      }

      return true;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      Log.d("CASHBOXJ", "Permission callback called-------");
   }

   public void showSystemSettings()
   {
      Intent intent = new Intent(Settings.ACTION_SETTINGS);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      smInstance.startActivity(intent);
   }

   public void showWifiConfig()
   {
      Intent dialogIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
      dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(dialogIntent);
   }

   public void showGsmConfig()
   {
      Intent dialogIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
      dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(dialogIntent);
   }

   public void showMobileDataConfig()
   {
      Intent intent = new Intent(Settings.ACTION_SETTINGS);
      // The target is a specific settings activity named by class, so the screen that opens
      // depends on the device's settings package.
      intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
      startActivity(intent);
   }
}
