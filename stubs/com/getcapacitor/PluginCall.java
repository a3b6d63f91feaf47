// Stand-in for Capacitor's PluginCall: a web page's call, its JSON options and its outcome.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
  private final JSONObject options;
  /** null until settled, then "resolved" or "rejected: <message>". */
  public String outcome;

  public PluginCall(JSONObject options) { this.options = options; }

  public String getString(String key) { return getString(key, null); }

  public String getString(String key, String defaultValue) {
    return options.isNull(key) ? defaultValue : options.optString(key);
  }

  public void resolve() { outcome = "resolved"; }

  public void reject(String message) { outcome = "rejected: " + message; }
}
