/*
 * Sends print and sharePdf calls to the GPPrint plugin as the web page would, runs the main looper
 * so the WebView shadow finishes its load, and checks the PluginCall outcome string. Print is
 * judged by the jobs PrintServiceShadow records. sharePdf is judged by the PDF left in the cache's
 * documents folder, the chooser intent, and the decor view and open-document counts afterwards.
 */
package com.meltedex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.view.ViewGroup;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import shadows.PdfWriterShadow;
import shadows.PrintServiceShadow;

@RunWith(RobolectricTestRunner.class)
public class PrintPluginTest {
  /**
   * The 100 non-blank lines are laid out 2000 px tall by WebViewRendererShadow, and the sharePdf
   * test expects two pages from that.
   */
  private static final String TWO_PAGES = "<p>Ligne</p>\n".repeat(100);
  /**
   * JUnit makes a new instance for each test, so each test gets its own activity and plugins.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  private PluginCall call(String method, String html, String name) throws Exception {
    PluginCall call = activity.callPlugin("GPPrint", method, new JSONObject().put("html", html).put("name", name));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return call;
  }

  @Test public void startRegistersGPPrintAndRejectsMissingDocument() throws Exception {
    assertTrue(activity.plugins.get("GPPrint") instanceof PrintPlugin);
    // JSONObject.put with a null value stores no key, so the call sees no html at all.
    assertEquals("rejected: Document vide", call("print", null, null).outcome);
    assertEquals("rejected: Document vide", call("sharePdf", null, null).outcome);
  }

  @Test public void printHandsColourA4JobToPrintServiceOnceLoaded() throws Exception {
    PluginCall call = activity.callPlugin("GPPrint", "print", new JSONObject().put("html", "<p>Total</p>"));
    // The call is still pending here, because print settles only after the main looper runs the
    // posted load.
    assertNull(call.outcome);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("resolved", call.outcome);
    call("print", "<p>Total</p>", "Facture 12/3");
    PrintServiceShadow printService = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
    assertEquals(2, printService.jobs.size());
    // The first call gave no name, so its job took the default title.
    assertEquals("Gestion Pro", printService.jobs.get(0).name());
    PrintServiceShadow.Job job = printService.jobs.get(1);
    assertEquals("Facture 12/3", job.name());
    assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes().getMediaSize());
    assertEquals(PrintAttributes.COLOR_MODE_COLOR, job.attributes().getColorMode());
  }

  @Test public void sharePdfWritesPagesAndOpensChooser() throws Exception {
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    int children = decor.getChildCount();
    assertEquals("resolved", call("sharePdf", TWO_PAGES, "Facture 12/3").outcome);
    File pdf = new File(activity.getCacheDir(), "documents/Facture_12_3.pdf");
    // This counts page objects, since "/Type/Pages/" does not match the pattern: two matches give
    // three pieces, and 3 - 1 = 2.
    assertEquals(2, Files.readString(pdf.toPath()).split("/Type/Page/").length - 1);
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("application/pdf", share.getType());
    assertEquals("content://com.meltedex.mobile.fileprovider/documents/Facture_12_3.pdf",
      share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Any view added for rendering must be gone again once the call has settled.
    assertEquals(children, decor.getChildCount());

    assertEquals("resolved", call("sharePdf", TWO_PAGES, null).outcome);
    assertTrue(new File(activity.getCacheDir(), "documents/document.pdf").exists());

    // A lone newline has no non-blank line, so the page is 0 px tall.
    assertEquals("rejected: PDF impossible : document vide", call("sharePdf", "\n", "vide").outcome);
    assertEquals(children, decor.getChildCount());
    // A directory at the target path makes writing the PDF fail.
    new File(activity.getCacheDir(), "documents/failed.pdf").mkdir();
    assertTrue(call("sharePdf", TWO_PAGES, "failed").outcome.startsWith("rejected: PDF impossible"));
    // Every PdfDocument opened by these calls, the failing ones included, was closed again.
    assertEquals(0, PdfWriterShadow.open);
  }
}
