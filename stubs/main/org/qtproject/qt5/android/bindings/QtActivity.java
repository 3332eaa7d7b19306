/*
 * Stand-in for Qt's org.qtproject.qt5.android.bindings.QtActivity, which no registry serves.
 * Qt's activity loads the app's C++ side; this plain Activity only lets PulseClient run.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
