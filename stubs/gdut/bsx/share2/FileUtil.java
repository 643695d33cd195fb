// Stand-in for Share2's file helper (gdut.bsx.share2.FileUtil), which is not served by any registry.
// getFileUri gives the Uri another app can open a local file by: a content Uri from the app's
// FileProvider when the manifest declares one under the authority <package>.fileprovider with a
// path that covers the file, otherwise the file's own file:// Uri.
package gdut.bsx.share2;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtil {

    private FileUtil() {
    }

    /** null when the file does not exist. The type ("image/*", "video/*") is the share's, not needed for the Uri. */
    public static Uri getFileUri(Context context, String type, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        String authority = context.getPackageName() + ".fileprovider";
        if (context.getPackageManager().resolveContentProvider(authority, 0) != null) {
            try {
                return FileProvider.getUriForFile(context, authority, file);
            } catch (IllegalArgumentException e) {
                // the provider's paths do not cover this file
            }
        }
        return Uri.fromFile(file);
    }
}
