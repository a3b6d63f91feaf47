// Stand-in for PdfDocument's native PDF writer: pages draw on a legacy Canvas, and writeTo writes
// a minimal PDF of one blank page per finished page, at that page's size.
package shadows;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class PdfWriterShadow {
  @RealObject private PdfDocument document;
  public static int open;

  @Implementation
  protected long nativeCreateDocument() { open++; return 1; }

  @Implementation
  protected void nativeClose(long doc) { open--; }

  @Implementation
  protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
    return new Canvas().getNativeCanvasWrapper();
  }

  @Implementation
  protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
    List<PdfDocument.PageInfo> pages = document.getPages();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
    List<String> objects = new ArrayList<>(List.of("<</Type/Catalog/Pages 2 0 R>>",
      "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>"));
    // The pages come out blank: whatever was drawn on a page's canvas is dropped, while the real
    // native writer renders it into the PDF.
    for (PdfDocument.PageInfo page : pages) {
      objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + page.getPageWidth() + " " + page.getPageHeight() + "]>>");
    }
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
    for (int i = 0; i < objects.size(); i++) {
      xref.append(String.format("%010d 00000 n \n", pdf.length()));
      pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
    }
    int xrefOffset = pdf.length();
    pdf.append(xref).append("trailer\n<</Size ").append(objects.size() + 1).append("/Root 1 0 R>>\nstartxref\n")
      .append(xrefOffset).append("\n%%EOF\n");
    out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
  }
}
