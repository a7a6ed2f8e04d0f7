package de.nornera.parawetter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import callback.WeatherCallback;

// Class performing the download from DHV in the background (AsyncTask)
public class WeatherFetchTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Created in onPreExecute and only touched on the UI thread.
     */
    private ProgressDialog progressDialog;
    private final Context context;
    /**
     * Must be an Activity; onPostExecute and onCancelled cast it.
     */
    private final WeatherCallback callback;

    private String errorMessage;
    private String headerHtml, germanyHtml, northHtml, southHtml, notesHtml;

    // Constructor keeps the context and the callback
    WeatherFetchTask(Context context, WeatherCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    // "background" method working without access to GUI elements
    @Override
    protected Boolean doInBackground(Void... voids) {
        // A single forward pass: the page must list Deutschland, Nordalpen, Südalpen, then the
        // Stand line and Hinweise, in that order, because the reader never goes back. Fields are
        // reset so a failure returns empty strings for sections not reached.
        HttpsURLConnection con = null;
        try {
            // Reset variables for storing parts of DHV pages for later viewing
            headerHtml = "";
            germanyHtml = "";
            northHtml = "";
            southHtml = "";
            notesHtml = "";
            errorMessage = "";
            // Open DHV weather page for download
            String url = "https://www.dhv.de/wetter/dhv-wetter";
            URL obj = new URL(url);
            con = (HttpsURLConnection) obj.openConnection();
            // Read timeout 3 s, connect timeout 5 s; either raises an exception whose message
            // becomes the error text.
            con.setReadTimeout(3000);
            con.setConnectTimeout(5000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            // Download page content and find important weather items
            int response = con.getResponseCode();
            // Any status other than 200 gives a fixed error message.
            if (response == HttpsURLConnection.HTTP_OK) {
                // If DHV page opened, read its content now
                InputStream input = con.getInputStream();
                // No charset is given, so the platform default decodes the page (UTF-8 on
                // Android); the "Südalpen" match depends on it.
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                // Find area: "Deutschland"
                String line = reader.readLine();
                boolean areaFound = false;
                while ((line != null) && (!areaFound)) {
                    // Lines match exactly, leading spaces included; any change in the page's
                    // indentation makes the search fail.
                    areaFound = line.equals("                            Deutschland");
                    if (!areaFound)
                        line = reader.readLine();
                }
                if (line == null) {
                    // Error page content:"Deutschland" not found, go out here
                    errorMessage = "Seitenfehler: 'Deutschland' nicht gefunden.";
                    return false;
                }
                // Jump over content lines until start
                String zeile = reader.readLine();
                boolean header = false;
                // Section-Header is part of list, starts with <h3> at begin
                while ((zeile != null) && (!header)) {
                    // Only lines longer than 40 characters are tested, so an indented <h3> with
                    // nothing after it does not count.
                    if (zeile.length() > 40)
                        header = zeile.startsWith("                                    <h3>");
                    if (!header)
                        zeile = reader.readLine();
                }
                // Copy forecast lines from DHV to string for later usage
                germanyHtml = "<br><h2 class=\"text-center\">Deutschland</h2>";
                boolean ende = false;
                while ((zeile != null) && (!ende)) {
                    // Store forecast line as big string
                    germanyHtml += zeile;
                    // Stop on list-end mark
                    ende = zeile.equals("                            </div>");
                    if (!ende)
                        zeile = reader.readLine();
                }
                // Find area: "Nordalpen"
                zeile = reader.readLine();
                areaFound = false;
                while ((zeile != null) && (!areaFound)) {
                    areaFound = zeile.equals("                            Nordalpen");
                    if (!areaFound)
                        zeile = reader.readLine();
                }
                if (zeile == null) {
                    // Error page content:"Nordalpen" not found, go out here
                    errorMessage = "Seitenfehler: 'Nordalpen' nicht gefunden.";
                    return false;
                }
                // Jump over content lines until start
                zeile = reader.readLine();
                header = false;
                // Section-Header is part of list, starts with <h3> at begin
                while ((zeile != null) && (!header)) {
                    if (zeile.length() > 40)
                        header = zeile.startsWith("                                    <h3>");
                    if (!header)
                        zeile = reader.readLine();
                }
                // Copy forecast lines from DHV to string for later usage
                northHtml = "<br><h2 class=\"text-center\">Nordalpen</h2>";
                ende = false;
                while ((zeile != null) && (!ende)) {
                    // Stop on list-end mark
                    ende = zeile.equals("                            </div>");
                    if (!ende) {
                        // Store forecast line as big string
                        northHtml += zeile;
                        zeile = reader.readLine();
                    }
                }
                // Reading resumes after the Nordalpen end line.
                zeile = reader.readLine();
                // Find area: "Südalpen"
                areaFound = false;
                while ((zeile != null) && (!areaFound)) {
                    areaFound = zeile.equals("                            Südalpen");
                    if (!areaFound)
                        zeile = reader.readLine();
                }
                if (zeile == null) {
                    // Error page content:"Südalpen" not found, go out here
                    errorMessage = "Seitenfehler: 'Südalpen' nicht gefunden.";
                    return false;
                }
                // Jump over content lines until start
                zeile = reader.readLine();
                header = false;
                // Section-Header is part of list, starts with <h3>
                while ((zeile != null) && (!header)) {
                    if (zeile.length() > 40)
                        header = zeile.startsWith("                                    <h3>");
                    if (!header)
                        zeile = reader.readLine();
                }
                // Copy forecast lines from DHV to string for later usage
                southHtml = "<br><h2 class=\"text-center\">Südalpen</h2>";
                ende = false;
                while ((zeile != null) && (!ende)) {
                    // Stop on list-end mark
                    ende = zeile.equals("                            </div>");
                    if (!ende) {
                        // Store forecast line as big string
                        southHtml += zeile;
                        zeile = reader.readLine();
                    }
                }
                // Find header line: "Stand:"
                boolean found = false;
                // The search starts on the Südalpen end line itself, since zeile was not advanced
                // past it.
                while ((zeile != null) && (!found)) {
                    found = zeile.contains("Stand:");
                    if (!found) {
                        zeile = reader.readLine();
                    }
                }
                if (zeile == null) {
                    // Error page content:"Stand" not found, go out here
                    errorMessage = "Seitenfehler: 'Stand' nicht gefunden.";
                    return false;
                }
                // Generate html header for adding to display later
                headerHtml = "<h1 class=\"text-center\">Paragliding-Wetter</h1>" + zeile;
                // Find note line: starting with "<p><strong>Hinweise"
                found = false;
                // The result of this search is not checked; without a Hinweise line the notes keep
                // only their heading and the task still returns true.
                while ((zeile != null) && (!found)) {
                    found = zeile.startsWith("                                    <p><strong>Hinweise");
                    if (!found)
                        zeile = reader.readLine();
                }
                // Copy note lines from DHV to string for later usage
                notesHtml = "<br><h2 class=\"text-center\">Hinweise</h2>";
                // Starts after the Hinweise line, so that line itself is not copied.
                zeile = reader.readLine();
                ende = false;
                while ((zeile != null) && (!ende)) {
                    // Stop on list-end mark
                    ende = zeile.equals("                            </div>");
                    if (!ende) {
                        // Store forecast line as big string
                        notesHtml += zeile;
                        zeile = reader.readLine();
                    }
                }
                // Close input stream
                input.close();
                reader.close();
                // We can show weather now
                return true;
            } else {
                // DHV page failed to open, go out here
                errorMessage = "Seite konnte nicht geöffnet werden.";
                return false;
            }
        } catch (Exception e) {
            // Oops, download failed.
            // Transport exception message as error back to parent
            errorMessage = e.getMessage();
            return false;
        } finally {
            // Every return, early or not, releases the connection and its stream.
            if (con != null)
                con.disconnect();
        }
    }

    // "foreground" method working with access to GUI elements
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // isDestroyed exists only from API 17; older versions skip the update while the activity
        // is being recreated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (((Activity) callback).isChangingConfigurations())
                return;
        } else if (((Activity) callback).isDestroyed())
            return;
        // Stop progress dialog (if existing, e.g not rotated)
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Show the whole Weather
        callback.showWeather(headerHtml, germanyHtml, northHtml, southHtml, notesHtml, errorMessage);
    }

    @Override
    protected void onCancelled() {
        // Called instead of onPostExecute after cancel; the same activity checks apply.
        super.onCancelled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (((Activity) callback).isChangingConfigurations())
                return;
        } else if (((Activity) callback).isDestroyed())
            return;
        if (progressDialog != null) {
            progressDialog.setMessage("Übertragung abgebrochen!");
            progressDialog.dismiss();
            progressDialog = null;
        }
        callback.showWeather("", "", "", "", "", "Übertragung abgebrochen.");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The context must be able to show a dialog window, such as an Activity.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Datenübertragung");
        progressDialog.setMessage("Der Wetterbericht wird abgerufen...");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        // cancel(false) does not interrupt the download; its result is dropped and
                        // onCancelled reports the abort.
                        WeatherFetchTask.this.cancel(false);
                    }
                });
        progressDialog.show();
    }
}
