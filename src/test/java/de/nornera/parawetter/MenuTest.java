/*
 * Robolectric tests of the options menu: the settings dialog, the homepage link, and the
 * television variants in which a menu button or the action bar stands in for the options panel.
 * The "television" qualifier puts the device in TV mode, and AFTMM as the model gives a further TV
 * case with a different menu. Homepage clicks are checked through the next intent the activity
 * started.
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
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import dhv.DhvSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @After
    public void stopSite() {
        DhvSite.stop();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call checks only the
     * next start.
     */
    private static void assertOpensHomepage(MainActivity activity) {
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://vendor.example"), browser.getData());
    }

    @Test
    public void settingsOkKeepsTheChoicesAndRedrawsTheSavedReport() throws Exception {
        DhvSite.serve(DhvSite.read(DhvSite.SAMPLE_PAGE));
        MainActivity activity = start();
        awaitPage(activity);
        // With the server gone, any download would end in an error page, so the headings seen
        // after OK come only from the saved report.
        DhvSite.stop();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a ScrollView around a LinearLayout of choices. The children are
        // picked by position, so reordering the controls in the dialog breaks these lines.
        LinearLayout choices = (LinearLayout) ((ScrollView) shadowOf(settings).getView()).getChildAt(0);
        ((CheckBox) choices.getChildAt(1)).setChecked(false); // Nordalpen
        ((RadioButton) ((RadioGroup) choices.getChildAt(4)).getChildAt(2)).setChecked(true); // Große Schrift
        ((RadioButton) ((RadioGroup) choices.getChildAt(5)).getChildAt(0)).setChecked(true); // nur manuell
        // OK is looked for on the neutral button slot.
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the redraw that OK posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        String redrawn = shown(activity.findViewById(R.id.wvDtld));
        // The large-font choice shows up as this CSS size in the rebuilt page.
        assertTrue(redrawn.contains("font-size: 18px;"));
        assertTrue(redrawn.contains("Deutschland</h2>"));
        assertFalse(redrawn.contains("Nordalpen</h2>"));
        // Restart with manual refresh: the same page, from the saved report
        assertEquals(redrawn, shown(start().findViewById(R.id.wvDtld)));
    }

    @Test
    public void homepageOpensTheBrowser() {
        MainActivity activity = start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_nornera));
        assertOpensHomepage(activity);
    }

    @Test
    @Config(qualifiers = "television")
    public void homepageWithoutBrowserKeepsTheAppRunning() {
        MainActivity activity = start();
        // No installed app can open web links.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_nornera));
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvUsesItsThemeAndTheMenuButtonOpensTheSameMenu() {
        MainActivity activity = start();
        // On TV the activity is expected to use the TV theme.
        assertEquals(R.style.AppThemeTV, (int) shadowOf(activity).callGetThemeResId());
        View menuButton = activity.findViewById(R.id.imgButtonMenu);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        assertTrue(menuButton.isFocusable());

        // On TV the on-screen button opens a popup with the same three items as the options menu.
        menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        Menu menu = popup.getMenu();
        assertEquals(3, menu.size());
        // Calls the popup's listener directly, as a click on the homepage item would.
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.action_nornera)));
        assertOpensHomepage(activity);
    }

    @Test
    @Config(qualifiers = "television")
    public void fireTvHidesTheHomepageAndShowsSettingsAsAction() {
        // Sets the device model for this TV case, which hides the homepage item and moves settings
        // into the action bar.
        ShadowBuild.setModel("AFTMM");
        MainActivity activity = start();
        // A television window has no options panel, so nothing asks for this menu under
        // Robolectric: ask as the action bar's window does.
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));

        assertFalse(menu.findItem(R.id.action_nornera).isVisible());
        // requestsActionButton is true when the item asks to be shown in the action bar instead of
        // the overflow.
        assertTrue(((MenuItemImpl) menu.findItem(R.id.action_settings)).requestsActionButton());
        // With settings in the action bar, the on-screen menu button is not shown.
        assertEquals(View.GONE, activity.findViewById(R.id.imgButtonMenu).getVisibility());
    }
}
