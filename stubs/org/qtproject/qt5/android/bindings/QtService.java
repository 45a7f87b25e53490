// Stand-in for Qt's Android bindings: the real QtService loads the native Qt application, which
// is not to be had here, so this one is a plain Service that offers no binding.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service
{
   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }
}
