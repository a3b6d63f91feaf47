// Stand-in for Capacitor's Plugin: gives a plugin the bridge activity that created it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
  Activity activity;

  public Activity getActivity() { return activity; }

  public Context getContext() { return activity; }
}
