/*
 * Classifies the device by UI mode and model name, and opens the homepage in a browser.
 */
package device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

public class DeviceUtils {

    public static boolean isTelevision(Context context) {
        // Both checks need the television UI mode; models starting with AFT count only for
        // isFireTv and all others only for isTelevision, so no device passes both.
        return ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                && !Build.MODEL.startsWith("AFT")
        );
    }

    public static boolean isFireTv(Context context) {
        return ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                && Build.MODEL.startsWith("AFT")
        );
    }

    public static void openHomepage(Context context) {
        Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"));
        try {
            // Without any app for web links the exception is swallowed and nothing happens.
            context.startActivity(httpIntent);
        } catch (ActivityNotFoundException e) {
            // No app can open web links (e.g. on some TVs): stay in the app.
        }
    }
}
