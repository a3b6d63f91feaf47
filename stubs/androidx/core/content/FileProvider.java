// Stand-in for androidx's FileProvider: maps files under its cache-path roots to content URIs.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;

public class FileProvider extends ContentProvider {
  public static Uri getUriForFile(Context context, String authority, File file) {
    PackageManager pm = context.getPackageManager();
    ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    try (XmlResourceParser paths = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
      String path = file.getCanonicalPath();
      for (int e = paths.next(); e != XmlPullParser.END_DOCUMENT; e = paths.next()) {
        // Only cache-path roots are read here, while androidx's FileProvider also maps files-path,
        // external-path and its other root kinds.
        if (e != XmlPullParser.START_TAG || !paths.getName().equals("cache-path")) continue;
        String root = new File(context.getCacheDir(), paths.getAttributeValue(null, "path")).getCanonicalPath() + "/";
        if (path.startsWith(root)) {
          return Uri.parse("content://" + authority + "/" + Uri.encode(paths.getAttributeValue(null, "name"))
            + "/" + Uri.encode(path.substring(root.length()), "/"));
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
    throw new IllegalArgumentException("No configured root contains " + file);
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

  /**
   * This stub gives null, while androidx's FileProvider gives the MIME type from the file's
   * extension.
   */
  @Override public String getType(Uri uri) { return null; }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
