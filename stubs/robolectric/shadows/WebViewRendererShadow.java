// Stand-in for the WebView renderer that Robolectric lacks: finishes each load from the main
// looper and lays the page out at 20 CSS px for each non-blank line of its HTML.
package shadows;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewRendererShadow extends ShadowWebView {
  private int contentHeight;

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    contentHeight = 20 * (int) data.lines().filter(line -> !line.isBlank()).count();
    performSuccessfulPageLoadClientCallbacks();
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  @Implementation
  protected int getContentHeight() { return contentHeight; }

  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
    return new PrintDocumentAdapter() {
      @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
          CancellationSignal signal, LayoutResultCallback callback, android.os.Bundle extras) {}

      @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
          CancellationSignal signal, WriteResultCallback callback) {}
    };
  }
}
