// Stand-in for the system print service that Robolectric lacks: PrintManager keeps each job as
// the print dialog would get it.
package shadows;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class PrintServiceShadow {
  public record Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {}

  public final List<Job> jobs = new ArrayList<>();

  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
    jobs.add(new Job(printJobName, documentAdapter, attributes));
    return null;
  }
}
