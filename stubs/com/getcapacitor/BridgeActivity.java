// Stand-in for Capacitor's BridgeActivity: shows the bridge's WebView and hands the web page's
// calls to the registered plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  public final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) { pluginClasses.add(pluginClass); }

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(new WebView(this));
    for (Class<? extends Plugin> c : pluginClasses) {
      try {
        Plugin plugin = c.getDeclaredConstructor().newInstance();
        plugin.activity = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** Runs the web page's call of plugin.method(options) and returns it, settled or pending. */
  public PluginCall callPlugin(String pluginName, String methodName, JSONObject options) throws Exception {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    PluginCall call = new PluginCall(options);
    method.invoke(plugin, call);
    return call;
  }
}
