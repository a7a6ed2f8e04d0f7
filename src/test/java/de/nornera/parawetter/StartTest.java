/*
 * Checks what a first start shows while the download is held back by a paused executor: the title
 * with its version, the loading page that onStart builds, a progress dialog titled
 * Datenübertragung, and a hidden menu button outside TV mode.
 */
package de.nornera.parawetter;

import static host.AppHost.shown;
import static host.AppHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTitleAndLoadingPageWhileTheReportIsFetched() {
        // Holds the download back, so the page that onStart builds stays in view.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        MainActivity activity = start();

        assertEquals("ParaWetter (v5.0)", activity.getTitle().toString());
        assertTrue(shown(activity.findViewById(R.id.wvDtld)).contains("<h2>Lade Daten...</h2>"));
        assertEquals("Datenübertragung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.imgButtonMenu).getVisibility());
    }
}
