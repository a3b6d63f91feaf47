/*
 * Starts the Capacitor app, registering the print plugin and enabling whole-document WebView
 * drawing before the bridge's own setup runs.
 */
package com.meltedex.mobile;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle b) {
    registerPlugin(PrintPlugin.class);
    // Force la capture complete du document HTML pour les PDFs
    WebView.enableSlowWholeDocumentDraw();
    super.onCreate(b);
  }
}
