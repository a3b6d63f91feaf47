// Starts the app under Robolectric and sends one GPPrint call as the web page would (see README).
package com.meltedex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import shadows.PrintServiceShadow;

/**
 * Manual entry point: set the system properties method, html (a file path) and name, then run this
 * one test to print the outcome and what the plugin produced.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String method = System.getProperty("method"), html = System.getProperty("html");
    // Without a method, it only lists the registered plugin names.
    if (method == null) { System.out.println("plugins: " + activity.plugins.keySet()); return; }
    JSONObject options = new JSONObject().put("name", System.getProperty("name"));
    if (html != null) options.put("html", Files.readString(Path.of(html)));
    PluginCall call = activity.callPlugin("GPPrint", method, options);
    // This runs at most 50 steps of 100 ms, so 5 s of looper time; an outcome still unsettled then
    // is printed as null.
    for (int i = 0; call.outcome == null && i < 50; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    System.out.println(call.outcome);
    PrintServiceShadow printService = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
    for (PrintServiceShadow.Job job : printService.jobs) System.out.println("print job: " + job.name() + ", " + job.attributes());
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // No started activity means there is no shared PDF to report.
    if (chooser == null) return;
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // Maps the content URI back to the cache file by its last segment, which holds only when the
    // PDF lies directly under documents.
    File pdf = new File(activity.getCacheDir(), "documents/" + uri.getLastPathSegment());
    // Copies the PDF to target/ under the working directory, replacing any earlier copy.
    Files.copy(pdf.toPath(), Path.of("target", pdf.getName()), StandardCopyOption.REPLACE_EXISTING);
    System.out.println("pdf: " + pdf.getName() + ", " + pdf.length() + " bytes, "
      + (Files.readString(pdf.toPath()).split("/Type/Page/").length - 1) + " pages, copied to target/");
    System.out.println("chooser: " + chooser.getStringExtra(Intent.EXTRA_TITLE) + "; " + share.getAction() + " "
      + share.getType() + " " + uri + ", read grant " + ((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
  }
}
