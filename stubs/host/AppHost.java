// The app's host on this machine, in place of an Android device: Robolectric starts MainActivity as
// Android does, with the DHV stand-in (stubs/dhv) serving the sample page or the page file given
// as -Dpage=FILE, waits for the download and prints the HTML that the WebView then shows.
// Started by: mvn -q test -Dtest=AppHost [-Dpage=FILE]
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import de.nornera.parawetter.MainActivity;
import de.nornera.parawetter.R;
import dhv.DhvSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void startAndPrintPage() throws Exception {
        DhvSite.serve(DhvSite.read(System.getProperty("page", DhvSite.SAMPLE_PAGE)));
        try {
            System.out.println(awaitPage(start()));
        } finally {
            DhvSite.stop();
        }
    }

    /** Starts MainActivity as Android does: created, started, resumed and shown. */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the WebView no longer says "Lade Daten...", for ten seconds at most. */
    public static String awaitPage(MainActivity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.wvDtld);
        for (int tries = 0; tries < 500 && shown(webView).contains("Lade Daten..."); tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(webView);
    }

    public static String shown(WebView webView) {
        // Robolectric's WebView does not render, so this returns the HTML of the last
        // loadDataWithBaseURL call and does not see pages given by loadUrl or loadData, which a
        // device WebView would show.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
