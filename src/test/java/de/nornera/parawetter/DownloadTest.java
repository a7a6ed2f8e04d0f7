/*
 * Robolectric tests of how MainActivity downloads the weather page from the local HTTPS server in
 * DhvSite and shows it in the WebView. Each test first sets what DhvSite answers: a page, null for
 * a 404, or nothing for no server. It then starts the activity with AppHost.start and runs the
 * main looper with awaitPage until the loading text is gone, and checks the HTML the WebView was
 * last given. DhvSite's server and page are static and outlive a test, so stopSite shuts the
 * server after each one, and the next test serves afresh or finds nothing listening.
 */
package de.nornera.parawetter;

import static host.AppHost.awaitPage;
import static host.AppHost.start;
import static host.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import dhv.DhvSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Indent of the lines in the sample page that hold a section name, so replace removes only
     * that exact indented line and leaves other occurrences of the word in place.
     */
    private static final String INDENT = "                            ";

    @After
    public void stopSite() {
        DhvSite.stop();
    }

    private static String sample() throws Exception {
        return DhvSite.read(DhvSite.SAMPLE_PAGE);
    }

    /**
     * Builds the HTML the app shows for a failed download; for example, error("Connection
     * refused") gives "<h2>Connection refused<br><br>Bitte Auffrischen.</h2>".
     */
    private static String error(String message) {
        return "<h2>" + message + "<br><br>Bitte Auffrischen.</h2>";
    }

    /**
     * Each part is searched for from the end of the previous match, so the parts must appear in
     * this order without overlapping. For example, in "abcab" the parts "ab" and "b" match at 0
     * and then at 4. A miss fails with the part, the search position and the whole page.
     */
    private static void assertInOrder(String page, String... parts) {
        int at = 0;
        for (String part : parts) {
            int next = page.indexOf(part, at);
            assertTrue(part + " after position " + at + " in " + page, next >= 0);
            at = next + part.length();
        }
    }

    @Test
    public void downloadShowsEachSectionUnderItsHeadingInOrder() throws Exception {
        DhvSite.serve(sample());
        // The first part is only a prefix, because the time of the last download differs on every
        // run.
        assertInOrder(awaitPage(start()),
                "Letzter Datenabruf am ", "<h1 class=\"text-center\">Paragliding-Wetter</h1>",
                "Stand: 15.12.2026, 07:30 Uhr",
                "<h2 class=\"text-center\">Deutschland</h2>", "Hochnebel im Flachland", "Gleitflüge.",
                "<h2 class=\"text-center\">Nordalpen</h2>", "Föhn in den Tälern", "Kämmen.",
                "<h2 class=\"text-center\">Südalpen</h2>", "Sonnig am Alpensüdrand", "Gardasee.",
                "<h2 class=\"text-center\">Hinweise</h2>", "keine eigene Flugvorbereitung", "</body></html>");
    }

    @Test
    public void pageWithoutASectionGivesItsOwnPageError() throws Exception {
        // Without the Deutschland heading line, the app reports that section by name instead of
        // showing a partial page.
        DhvSite.serve(sample().replace(INDENT + "Deutschland\n", ""));
        MainActivity activity = start();
        assertTrue(awaitPage(activity).contains(error("Seitenfehler: 'Deutschland' nicht gefunden.")));

        // Each case holds the text to cut from the sample and the message the app must then show;
        // cutting "Stand:" removes the report's time stamp.
        String[][] cases = {
                {INDENT + "Nordalpen\n", "Seitenfehler: 'Nordalpen' nicht gefunden."},
                {INDENT + "Südalpen\n", "Seitenfehler: 'Südalpen' nicht gefunden."},
                {"Stand:", "Seitenfehler: 'Stand' nicht gefunden."}};
        // The same activity is reused: serve swaps the page on the running server and the refresh
        // item starts a new download. Each case starts from the full sample, so only one piece is
        // missing at a time.
        for (String[] missing : cases) {
            DhvSite.serve(sample().replace(missing[0], ""));
            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            assertTrue(missing[1], awaitPage(activity).contains(error(missing[1])));
        }
    }

    @Test
    public void statusOtherThan200GivesAnError() throws Exception {
        // A null page makes DhvSite answer 404.
        DhvSite.serve(null);
        assertTrue(awaitPage(start()).contains(error("Seite konnte nicht geöffnet werden.")));
    }

    @Test
    public void noServerGivesTheFailuresMessage() throws Exception {
        // Nothing was served in this test and the previous server was stopped, so the connection
        // fails and the failure's own message is expected in the page.
        assertTrue(awaitPage(start()).contains(error("Connection refused")));
    }

    @Test
    public void abbrechenCancelsTheDownload() {
        // The paused executor never runs the download task, so the progress dialog is still open
        // when Abbrechen is clicked.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        MainActivity activity = start();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Abbrechen", progress.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work that the click posted to the main thread before the dialog and page are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(progress.isShowing());
        assertTrue(shown(activity.findViewById(R.id.wvDtld)).contains(error("Übertragung abgebrochen.")));
    }

    @Test
    public void refreshDownloadsAgainAndShowsTheNewReport() throws Exception {
        DhvSite.serve(sample());
        MainActivity activity = start();
        awaitPage(activity);
        // The changed time stamp tells the new report apart from the one already shown.
        DhvSite.serve(sample().replace("07:30", "13:30"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
        // Checked before the looper runs, so the loading page is still in view.
        assertTrue(shown(activity.findViewById(R.id.wvDtld)).contains("<h2>Lade Daten...</h2>"));
        assertTrue(awaitPage(activity).contains("Stand: 15.12.2026, 13:30 Uhr"));
    }

    @Test
    public void restartShowsTheSavedReportOrDownloadsByRefreshMode() throws Exception {
        DhvSite.serve(sample());
        MainActivity activity = start();
        awaitPage(activity);
        DhvSite.serve(sample().replace("07:30", "13:30"));
        // Mode 2 (the default), last download just now: the saved report, no download
        assertTrue(shown(start().findViewById(R.id.wvDtld)).contains("07:30 Uhr"));

        // Mode 2, last download nine hours ago: downloads
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Every start creates a new MainActivity, and all instances share these preferences.
        // Writing LastRefresh nine hours back in the same text pattern makes the next start see an
        // old download.
        Calendar nineHoursAgo = Calendar.getInstance();
        nineHoursAgo.add(Calendar.HOUR, -9);
        prefs.edit().putString("LastRefresh",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(nineHoursAgo.getTime())).commit();
        assertTrue(awaitPage(start()).contains("13:30 Uhr"));

        // Mode 1, even with an old download: the saved report, no download
        DhvSite.serve(sample().replace("07:30", "19:30"));
        prefs.edit().putInt("Refresh", 1).putString("LastRefresh", "2000-01-01T00:00:00").commit();
        // No awaitPage here, because no download is expected; the page is read right after start.
        assertTrue(shown(start().findViewById(R.id.wvDtld)).contains("13:30 Uhr"));

        // Mode 3, with a download just now: downloads
        prefs.edit().putInt("Refresh", 3).putString("LastRefresh", "2100-01-01T00:00:00").commit();
        assertTrue(awaitPage(start()).contains("19:30 Uhr"));
    }
}
