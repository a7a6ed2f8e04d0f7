/*
 * Shows a paragliding weather forecast in a WebView, built from cached HTML fragments and a shared
 * style head. onCreate restores the section switches, font size, refresh mode, last fetched
 * fragments and fetch time from the activity's private preferences. onStart then either redraws
 * that cache or starts a WeatherFetchTask, which reports back through showWeather. showWeather
 * stores the new fragments and timestamp, redraws through refreshView and saves everything under
 * the keys onCreate reads. The settings dialog and the refresh action run through handleMenuItem,
 * reached from the options menu or, on television devices, from a popup opened by an image button.
 */
package de.nornera.parawetter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import callback.WeatherCallback;
import device.DeviceUtils;

/**
 * Acts as its own WeatherCallback, so fetch tasks get this activity as both context and receiver;
 * the task casts the receiver back to Activity to check whether it is still alive before calling
 * showWeather.
 */
public class MainActivity extends Activity
        implements WeatherCallback {
    /**
     * Same object as this; kept so the inner listener classes can pass the activity as a Context.
     */
    private Context context;
    private WebView webView;
    private ImageView menuButton;
    /**
     * Style prefix that ends inside an open body tag; buildHtmlHead builds it from fontSize and
     * every page shown is prefixed with it, so it must be rebuilt whenever fontSize changes.
     */
    private String htmlHead;
    /**
     * Empty means the cached fragments are valid; any other text replaces the whole forecast with
     * this message in refreshView.
     */
    private String errorMessage;
    /**
     * Cached HTML fragments from the last successful fetch; showWeather empties all five together
     * when a fetch reports an error.
     */
    private String headerHtml, germanyHtml, northHtml, southHtml, footerHtml;
    private SharedPreferences prefs;
    /**
     * Section switches set in the settings dialog; boxed Booleans that are unboxed when
     * refreshView and the dialog read them.
     */
    private Boolean showGermany, showNorth, showSouth, showNotes;
    /**
     * Both hold 1, 2 or 3: fontSize picks small, medium or large text, and refreshMode picks
     * manual only, after eight hours, or on every start.
     */
    private int fontSize, refreshMode;
    /**
     * Fetch time as text in the yyyy-MM-dd'T'HH:mm:ss form that onStart and refreshView parse
     * back.
     */
    private String lastRefresh;

    // Override der Activity-Methoden
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // The theme has to be set before super.onCreate and setContentView so the layout is
        // inflated with it; isTelevision is false for models whose name starts with AFT, which
        // keep the normal theme.
        if (DeviceUtils.isTelevision(this))
            // If TV, use own App Theme
            setTheme(R.style.AppThemeTV);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_name) + " (v5.0)");
        // The single WebView that shows every page this activity builds, including the loading and
        // error pages.
        webView = findViewById(R.id.wvDtld);
        // Get saved settings (or build new ones)
        prefs = getPreferences(MODE_PRIVATE);
        // Each switch defaults to true, so a first start shows every section; the settings dialog
        // writes the same keys.
        showGermany = prefs.getBoolean("ShowDtld", true);
        showNorth = prefs.getBoolean("ShowNord", true);
        showSouth = prefs.getBoolean("ShowSued", true);
        showNotes = prefs.getBoolean("ShowHinweis", true);
        // Defaults of 2 mean medium text and a download only when the cache is older than eight
        // hours.
        fontSize = prefs.getInt("FontSize", 2);
        refreshMode = prefs.getInt("Refresh", 2);
        // Get saved DHV-Data (or default data / no data)
        headerHtml = prefs.getString("DhvHeader", "<h1>Paragliding-Wetter (D, Alpen-N, Alpen-S)</h1>");
        germanyHtml = prefs.getString("DhvDtld", "");
        northHtml = prefs.getString("DhvNord", "");
        southHtml = prefs.getString("DhvSued", "");
        footerHtml = prefs.getString("DhvFooter", "");
        errorMessage = prefs.getString("DhvError", "");
        // The default lies far in the past, so in refresh mode 2 the eight-hour check always leads
        // to a download on a first start.
        lastRefresh = prefs.getString("LastRefresh", "1900-01-01T00:00:00");
        // Prepare style content for showing DHV-Data
        buildHtmlHead();
        // If TV, use ImageView-Button in addition to menu
        menuButton = findViewById(R.id.imgButtonMenu);
    }

    /**
     * Applies only to the options menu; the television image button inflates the same menu
     * resource separately in MenuButtonListener, so these changes do not reach that popup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // On television models whose name starts with AFT, the homepage entry is hidden and
        // settings is promoted to an action icon when there is room.
        if (DeviceUtils.isFireTv(context)) {
            // On Fire TV, hide the website item
            menu.findItem(R.id.action_nornera).setVisible(false);
            // Show "settings" as action icon if there is room
            menu.findItem(R.id.action_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs each time the activity becomes visible, not only at launch, so the refresh-mode
     * decision below is taken again after every return from the background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The app has become physically visible to the User.
        if (DeviceUtils.isTelevision(context)) {
            // For TVs, generate the ImageView "button" as menu call
            menuButton.setVisibility(View.VISIBLE);
            // A new listener is attached on every start because onStop removes it.
            menuButton.setOnClickListener(new MenuButtonListener());
        } else {
            // Hide the menu button
            menuButton.setVisibility(View.GONE);
        }
        // Fill the WebView with a transient 'Please wait' message
        String dhvData = htmlHead
                + "<br><h2>Lade Daten...</h2>"
                + "  </body></html>";
        // Shown first so the view is not blank while the cache is redrawn or a download runs; a
        // later refreshView or showWeather replaces it.
        webView.loadDataWithBaseURL(null, dhvData, "text/html", "UTF-8", null);
        // react to chosen startup refresh mode:
        switch (refreshMode) {
            // Mode 1 never downloads automatically and only redraws the cached fragments.
            case 1:
                refreshView();
                break;
            // Mode 2 downloads only when the stored time plus eight hours is already past; a fetch
            // at 06:00 gives a threshold of 14:00, so a start at 13:59 redraws the cache and a
            // start at 14:01 downloads.
            case 2:
                // Get current time
                Calendar now = Calendar.getInstance();
                Date lastRefreshDate = null;
                // Get saved refresh date and time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    // Parses the text written by showWeather, or the far-past default from
                    // onCreate.
                    lastRefreshDate = sdf.parse(lastRefresh);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar then = Calendar.getInstance();
                // then starts at the stored fetch time; adding to Calendar.HOUR moves it forward
                // by whole hours and carries into the next day when needed.
                then.setTime(lastRefreshDate);
                // Add eight hours to restored date and time
                then.add(Calendar.HOUR, 8);
                // Current time is after restored time plus eight hours?
                if (now.after(then))
                    new WeatherFetchTask(context, this).execute();
                else
                    refreshView();
                break;
            // Mode 3 downloads on every start; a refreshMode outside 1 to 3 matches no case and
            // leaves the loading page shown.
            case 3:
                new WeatherFetchTask(context, this).execute();
                break;
        }
    }

    @Override
    protected void onStop() {
        // Pairs with onStart, which sets a new listener each time the activity becomes visible
        // again.
        super.onStop();
        // The app is no longer visible.
        menuButton.setOnClickListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shares one handler with the popup menu so both menus trigger the same actions.
        return handleMenuItem(item);
    }


    // Hilfs-Methoden
    private boolean handleMenuItem(MenuItem item) {
        // Handle item selection
        boolean result = false; // Default: no action taken
        // Returns true for the three handled items and false for any other id.
        switch (item.getItemId()) {
            case R.id.action_settings:
                // The settings dialog is rebuilt on every selection, with its widgets preset from
                // the current fields rather than read from preferences.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Put a LinearLayout into a ScrollView
                ScrollView scrollView = new ScrollView(this);
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(25,0,0,0);
                // Build checkboxes for the display areas
                final CheckBox chckBoxDtld = new CheckBox(this);
                chckBoxDtld.setText("Deutschland");
                chckBoxDtld.setChecked(showGermany);
                linearLayout.addView(chckBoxDtld);
                final CheckBox chckBoxNord = new CheckBox(this);
                chckBoxNord.setText("Nordalpen");
                chckBoxNord.setChecked(showNorth);
                linearLayout.addView(chckBoxNord);
                final CheckBox chckBoxSued = new CheckBox(this);
                chckBoxSued.setText("Südalpen");
                chckBoxSued.setChecked(showSouth);
                linearLayout.addView(chckBoxSued);
                final CheckBox chckBoxHinweis = new CheckBox(this);
                chckBoxHinweis.setText("Hinweise");
                chckBoxHinweis.setChecked(showNotes);
                linearLayout.addView(chckBoxHinweis);
                // Build RadioButton-Set for font size selection
                RadioGroup radioGroupFont = new RadioGroup(this);
                radioGroupFont.setPadding(0, 10, 0,0);
                final RadioButton radioFontSmall = new RadioButton(this);
                radioFontSmall.setText("Kleine Schrift");
                radioGroupFont.addView(radioFontSmall);
                final RadioButton radioFontMedium = new RadioButton(this);
                radioFontMedium.setText("Mittlere Schrift");
                radioGroupFont.addView(radioFontMedium);
                final RadioButton radioFontLarge = new RadioButton(this);
                radioFontLarge.setText("Große Schrift");
                radioGroupFont.addView(radioFontLarge);
                // Preselect previous font settings
                switch (fontSize) {
                    case 1:
                        radioFontSmall.setChecked(true);
                        break;
                    case 2:
                        radioFontMedium.setChecked(true);
                        break;
                    case 3:
                        radioFontLarge.setChecked(true);
                        break;
                }
                linearLayout.addView(radioGroupFont);
                // Build RadioButton-Set for refresh-on-start mode selection
                RadioGroup radioGroupRefresh = new RadioGroup(this);
                radioGroupRefresh.setPadding(0, 10, 0, 0);
                final RadioButton radioRefreshManual = new RadioButton(this);
                radioRefreshManual.setText("Nur manuell aktualisieren");
                radioGroupRefresh.addView(radioRefreshManual);
                final RadioButton radioRefreshAfter = new RadioButton(this);
                radioRefreshAfter.setText("Wenn Daten älter als 8 Std.");
                radioGroupRefresh.addView(radioRefreshAfter);
                final RadioButton radioRefreshAlways = new RadioButton(this);
                radioRefreshAlways.setText("Bei jedem Start aktualisieren");
                radioGroupRefresh.addView(radioRefreshAlways);
                // Preselect previous refresh mode
                switch (refreshMode) {
                    case 1:
                        radioRefreshManual.setChecked(true);
                        break;
                    case 2:
                        radioRefreshAfter.setChecked(true);
                        break;
                    case 3:
                        radioRefreshAlways.setChecked(true);
                        break;
                }
                linearLayout.addView(radioGroupRefresh);
                // A ScrollView takes a single child, so the whole option list goes in as one
                // LinearLayout and stays reachable on short screens.
                scrollView.addView(linearLayout);
                // Show all possible choices
                builder.setTitle("Anzeigebereiche, Schriftgröße und Aktualisierung auswählen")
                        .setView(scrollView)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showGermany = chckBoxDtld.isChecked();
                                showNorth = chckBoxNord.isChecked();
                                showSouth = chckBoxSued.isChecked();
                                showNotes = chckBoxHinweis.isChecked();
                                // Checked in the order small, medium, else large, so 3 is also the
                                // result when no font button is checked.
                                if (radioFontSmall.isChecked())
                                    fontSize = 1;
                                else if (radioFontMedium.isChecked())
                                    fontSize = 2;
                                else
                                    fontSize = 3;
                                // Same mapping for refresh: manual gives 1, eight hours gives 2,
                                // everything else gives 3.
                                if (radioRefreshManual.isChecked())
                                    refreshMode = 1;
                                else if (radioRefreshAfter.isChecked())
                                    refreshMode = 2;
                                else
                                    refreshMode = 3;
                                // Save these info for later calls to keep last choices
                                SharedPreferences.Editor editor = prefs.edit();
                                // Keys match those read in onCreate so the choices survive a
                                // restart; apply writes them asynchronously.
                                editor.putBoolean("ShowDtld", showGermany);
                                editor.putBoolean("ShowNord", showNorth);
                                editor.putBoolean("ShowSued", showSouth);
                                editor.putBoolean("ShowHinweis", showNotes);
                                editor.putInt("FontSize", fontSize);
                                editor.putInt("Refresh", refreshMode);
                                editor.apply();
                                // Build/rebuild Header and Refresh display
                                buildHtmlHead();
                                refreshView();
                            }
                        });
                // Create the AlertDialog
                AlertDialog settingsDialog = builder.create();
                settingsDialog.show();
                result = true;
                break;
            // Shows the loading page, then starts a download whose result arrives later in
            // showWeather.
            case R.id.action_refresh:
                // For refresh, put the Head, and please wait at the WebView
                String dhvData = htmlHead
                        + "<br><h2>Lade Daten...</h2>"
                        + "  </body></html>";
                // Reload fresh Data from "DHV"
                webView.loadDataWithBaseURL(null, dhvData, "text/html", "UTF-8", null);
                // this is the activity itself here, which the task later casts to Activity.
                new WeatherFetchTask(context, this).execute();
                result = true;
                break;
            // DeviceUtils.openHomepage does nothing when no app can open web links.
            case R.id.action_nornera:
                DeviceUtils.openHomepage(context);
                result = true;
                break;
        }
        return result;
    }

    /**
     * Forwards popup selections to handleMenuItem so the television popup behaves like the options
     * menu.
     */
    private class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return handleMenuItem(item);
        }
    }

    /**
     * Attached to the image button, which onStart shows only on devices that isTelevision accepts.
     */
    private class MenuButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A new popup anchored to the pressed view is built on every click, inflated from the
            // same menu resource as the options menu.
            PopupMenu popup = new PopupMenu(context, v);
            popup.setOnMenuItemClickListener(new MenuItemListener());
            popup.inflate(R.menu.main_menu);
            popup.show();
        }
    }

    /**
     * Picks the body font size, 10, 12 or 18 pixels for fontSize 1, 2 or 3; the three strings are
     * otherwise identical, and any other fontSize leaves htmlHead unchanged. The head ends inside
     * an open body, so every caller appends content and then the closing body and html tags.
     */
    private void buildHtmlHead() {
        switch (fontSize) {
            case 1:
                // The text-center rules serve the centered header and section titles that
                // WeatherFetchTask puts in front of each fragment.
                htmlHead = "<!DOCTYPE html><html>" +
                        "  <head>" +
                        "    <style type=\"text/css\">" +
                        "      body {" +
                        "        font-family: Arial, Helvetica, sans-serif;" +
                        "        font-size: 10px;" +
                        "      }" +
                        "      p.thumbs-down {" +
                        "        background-color: #E0E0E0" +
                        "      }" +
                        "      p.thumbs-up {" +
                        "        background-color: #9EF8A2" +
                        "      }" +
                        "      p.exclamation {" +
                        "        background-color: #FF0000" +
                        "      }" +
                        "      p.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "      h1.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "      h2.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "    </style>" +
                        "  </head>" +
                        "  <body>";
                break;
            case 2:
                htmlHead = "<!DOCTYPE html><html>" +
                        "  <head>" +
                        "    <style type=\"text/css\">" +
                        "      body {" +
                        "        font-family: Arial, Helvetica, sans-serif;" +
                        "        font-size: 12px;" +
                        "      }" +
                        "      p.thumbs-down {" +
                        "        background-color: #E0E0E0" +
                        "      }" +
                        "      p.thumbs-up {" +
                        "        background-color: #9EF8A2" +
                        "      }" +
                        "      p.exclamation {" +
                        "        background-color: #FF0000" +
                        "      }" +
                        "      p.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "      h1.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "      h2.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "    </style>" +
                        "  </head>" +
                        "  <body>";
                break;
            case 3:
                htmlHead = "<!DOCTYPE html><html>" +
                        "  <head>" +
                        "    <style type=\"text/css\">" +
                        "      body {" +
                        "        font-family: Arial, Helvetica, sans-serif;" +
                        "        font-size: 18px;" +
                        "      }" +
                        "      p.thumbs-down {" +
                        "        background-color: #E0E0E0" +
                        "      }" +
                        "      p.thumbs-up {" +
                        "        background-color: #9EF8A2" +
                        "      }" +
                        "      p.exclamation {" +
                        "        background-color: #FF0000" +
                        "      }" +
                        "      p.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "      h1.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "      h2.text-center {" +
                        "        text-align: center" +
                        "      }" +
                        "    </style>" +
                        "  </head>" +
                        "  <body>";
                break;
        }
    }

// Callback method for other thread
    @Override
    public void showWeather(String header, String de, String north, String south, String notes, String error) {
        // getting the current time
        Calendar calendarNow = Calendar.getInstance();
        // Seconds are fixed at 00, and Calendar.MONTH counts from 0, hence the added 1; a time of
        // 14:05 yields T14:05:00. The timestamp is taken on errors too, so mode 2 also waits eight
        // hours after a failed fetch.
        lastRefresh = String.format("%04d-%02d-%02dT%02d:%02d:00",
                calendarNow.get(Calendar.YEAR),
                1 + calendarNow.get(Calendar.MONTH),
                calendarNow.get(Calendar.DATE),
                calendarNow.get(Calendar.HOUR_OF_DAY),
                calendarNow.get(Calendar.MINUTE));
        // Use data or error message for Weather callback
        if (error.equals("")) {
            // An empty error text means success: all five fragments are taken over and any earlier
            // error is cleared.
            headerHtml = header;
            germanyHtml = de;
            northHtml = north;
            southHtml = south;
            footerHtml = notes;
            // clear any error messages
            errorMessage = "";
        } else {
            // On failure every fragment is emptied, so neither the screen nor the saved cache
            // keeps the older forecast next to the error.
            headerHtml = "";
            germanyHtml = "";
            northHtml = "";
            southHtml = "";
            footerHtml = "";
            errorMessage = error;
        }
        // Show the DHV data or an error message
        refreshView();
        // Save new downloaded DHV data for later use
        SharedPreferences.Editor editor = prefs.edit();
        // Written after the redraw, under the keys onCreate reads, so the next start can show the
        // same state without downloading.
        editor.putString("DhvHeader", headerHtml);
        editor.putString("DhvDtld", germanyHtml);
        editor.putString("DhvNord", northHtml);
        editor.putString("DhvSued", southHtml);
        editor.putString("DhvFooter", footerHtml);
        editor.putString("DhvError", errorMessage);
        editor.putString("LastRefresh", lastRefresh);
        editor.apply();
    }

    /**
     * Builds the full page from htmlHead, the fetch time and the cached fragments and loads it
     * into the WebView; it never downloads.
     */
    public void refreshView() {
        Date dateOfDownload = null;
        // going from a string representation to a DateObject using the format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            // showWeather writes lastRefresh in this pattern, and the onCreate default uses it as
            // well.
            dateOfDownload = sdf.parse(lastRefresh);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Formats the fetch time in the device locale, with a long date and a short time.
        String downloadDateText = SimpleDateFormat.getDateTimeInstance(
                DateFormat.LONG, DateFormat.SHORT).format(dateOfDownload);

        // Is display data in valid form or need another data refresh first
        String dhvData = ""; // marker for final WebView content
        // With an error the page is already closed at this point, and the section block below is
        // skipped.
        if (errorMessage.equals(""))
            // Build string for dhv forecast, beginning with head, download date and header
            dhvData = htmlHead
                    + "Letzter Datenabruf am " + downloadDateText + "<br>"
                    + headerHtml;
        else
            dhvData = htmlHead
                    + "<br><h2>" + errorMessage + "<br><br>Bitte Auffrischen.</h2>"
                    + "  </body></html>";
        // Append the selected sections
        if (errorMessage.equals("")) {
            // Sections are appended in a fixed order, Germany, northern Alps, southern Alps, then
            // notes; with every switch off, only the header and the fetch line remain.
            if (showGermany)
                dhvData += germanyHtml;
            if (showNorth)
                dhvData += northHtml;
            if (showSouth)
                dhvData += southHtml;
            if (showNotes)
                dhvData += footerHtml;
            // Close the document
            dhvData += "  </body></html>";
        }
        // Display data in WebView
        webView.loadDataWithBaseURL(null, dhvData, "text/html", "UTF-8", null);
    }
}
