// Stand-in for Qt's Android bindings: the real QtActivity loads the native Qt application, which
// is not to be had here, so this one is a plain Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
