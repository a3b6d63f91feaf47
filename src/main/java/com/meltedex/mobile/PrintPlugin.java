/*
 * Renders caller-supplied HTML in an offscreen WebView with JavaScript off, always on the UI
 * thread, and settles the call only from onPageFinished. print passes the loaded page to the
 * system print dialog as colour A4. sharePdf lays the page out at a fixed A4 CSS width inside the
 * window, rasterises it slice by slice into a multi-page PdfDocument, and writes it to the cache.
 * It then opens a share chooser through a FileProvider URI.
 */
package com.meltedex.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "GPPrint")
public class PrintPlugin extends Plugin {

  /**
   * Holds the WebView of the most recent print call; only print assigns it, and each new call
   * replaces it.
   */
  private WebView printView;

  /**
   * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
   * "Facture 12/3" gives "Facture_12_3"; null or empty input gives "document".
   */
  private static String safeName(String s) {
    if (s == null) s = "";
    s = s.replaceAll("[^A-Za-z0-9._-]", "_");
    return s.isEmpty() ? "document" : s;
  }

  @PluginMethod
  public void print(PluginCall call) {
    String html = call.getString("html");
    String name = call.getString("name", "Gestion Pro");
    // Rejects before any UI-thread work, so no WebView is created for a missing document.
    if (html == null) { call.reject("Document vide"); return; }

    // The call returns at once; resolution happens later from onPageFinished.
    getActivity().runOnUiThread(() -> {
      WebView wv = new WebView(getContext());
      wv.getSettings().setJavaScriptEnabled(false);
      wv.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
          PrintManager pm = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
          // Only the adapter's document name is sanitised; the job title passed to pm.print keeps
          // the raw caller name.
          PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(safeName(name));
          pm.print(name, adapter,
            new PrintAttributes.Builder()
              .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
              .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
              .build());
          // Resolves as soon as the job is handed to PrintManager, without waiting for the user to
          // print or cancel.
          call.resolve();
        }
      });
      printView = wv;
      wv.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
    });
  }

  // ===== PDF : rendu HTML via WebView -> PdfDocument. =====
  @PluginMethod
  public void sharePdf(PluginCall call) {
    String html = call.getString("html");
    // Sanitised here because the name becomes the cached file name.
    String name = safeName(call.getString("name", "document"));
    if (html == null) { call.reject("Document vide"); return; }

    getActivity().runOnUiThread(() -> {
      int widthCss = 794;                       // largeur CSS (A4 portrait)
      float density = getContext().getResources().getDisplayMetrics().density;
      // At density 2.0 the page is rendered 1588 pixels wide.
      int widthPix = Math.round(widthCss * density);// pixels reels de rendu

      WebView wv = new WebView(getContext());
      wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // capture draw() fiable
      wv.getSettings().setJavaScriptEnabled(false);
      wv.setBackgroundColor(Color.WHITE);
      wv.setVerticalScrollBarEnabled(false);
      wv.setHorizontalScrollBarEnabled(false);

      // Attache au layout (mesure donnee par le layout), invisible pour l'utilisateur
      ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
      ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(widthPix, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Shifted far left so the user never sees it while it stays attached and gets real layout.
      wv.setTranslationX(-50000f);
      decor.addView(wv, lp);

      wv.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
          // Laisser 800ms pour que le HTML peigne proprement, puis rasteriser
          view.postDelayed(() -> {
            PdfDocument pdf = null;
            try {
              // getContentHeight is in CSS pixels, hence the density factor: 1200 CSS px at
              // density 2 gives 2400.
              int contentHeightCss = view.getContentHeight();
              int heightPix = Math.round(contentHeightCss * density);
              int wMeas = View.MeasureSpec.makeMeasureSpec(widthPix, View.MeasureSpec.EXACTLY);
              // Clamped to 1 so measure and layout still run for an empty page, which is rejected
              // just below.
              int hMeas = View.MeasureSpec.makeMeasureSpec(Math.max(heightPix, 1), View.MeasureSpec.EXACTLY);
              view.measure(wMeas, hMeas);
              view.layout(0, 0, widthPix, Math.max(heightPix, 1));
              if (heightPix <= 0) throw new Exception("document vide");

              // PDF A4 fige, decoupe en plusieurs pages A4 si tres long
              int pdfW = 595, pdfH = 842;
              // With widthPix 1588, scale is 595/1588 ≈ 0.3747, so one A4 page holds
              // round(842/0.3747) = 2247 rendered pixels; 2400 pixels of content gives
              // ceil(2400/2247) = 2 pages.
              float scale = (float) pdfW / widthPix;
              int sliceHeightPix = Math.round(pdfH / scale); // hauteur en pixels d'une tranche A4
              int pages = Math.max(1, (int) Math.ceil((double) heightPix / sliceHeightPix));

              pdf = new PdfDocument();
              for (int i = 0; i < pages; i++) {
                PdfDocument.Page page = pdf.startPage(
                  new PdfDocument.PageInfo.Builder(pdfW, pdfH, i + 1).create());
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                canvas.scale(scale, scale);
                // Because scale is applied first, the offset is in rendered pixels: page 2 starts
                // drawing at pixel 2247.
                canvas.translate(0, -i * sliceHeightPix);   // decalage vertical par tranche
                try { view.draw(canvas); }            // le WebView se dessine dans le canvas PDF
                finally { pdf.finishPage(page); }
              }

              File dir = new File(getContext().getCacheDir(), "documents");
              if (!dir.exists() && !dir.mkdirs()) throw new Exception("Dossier temporaire indisponible");
              // A file with the same name from an earlier call is overwritten.
              File out = new File(dir, name + ".pdf");
              try (FileOutputStream fos = new FileOutputStream(out)) { pdf.writeTo(fos); }
              pdf.close();
              // On success the WebView is detached only after the PDF is written; the catch block
              // detaches it on any failure.
              decor.removeView(view);

              // The authority must match a declared FileProvider; if the file lies outside that
              // provider's paths, getUriForFile throws and the call is rejected.
              Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", out);
              Intent share = new Intent(Intent.ACTION_SEND);
              share.setType("application/pdf");
              share.putExtra(Intent.EXTRA_STREAM, uri);
              share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              Intent chooser = Intent.createChooser(share, "Partager le document");
              // The read grant is set on both the share intent and the chooser so the chosen app
              // can open the content URI.
              chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              getActivity().startActivity(chooser);
              // Resolves once the chooser is launched, not when sharing completes.
              call.resolve();
            } catch (Exception e) {
              // Wrapped separately so a failing removal cannot prevent the reject.
              try { decor.removeView(view); } catch (Exception ignored) {}
              if (pdf != null) pdf.close();
              call.reject("PDF impossible : " + e.getMessage());
            }
          }, 800);
        }
      });
      wv.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
    });
  }
}
