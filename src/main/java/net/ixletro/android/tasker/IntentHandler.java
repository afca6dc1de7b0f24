/*
 * Handles incoming intents without UI and always finishes in onCreate. The shortcut action
 * rebuilds the packed task from its "mcro" extra, sets its priority from the "wtp" setting and
 * rebroadcasts it to ReceiverStaticInternal. A VIEW of an http address ending in a profile, task,
 * scene or project suffix downloads the file on a background thread into that kind's export
 * folder. A VIEW of a local file with the same suffixes copies it there. Any failure shows a
 * message and passes the intent on to the next matching activity.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IntentHandler extends Activity {
    private SharedPreferences prefs;

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs = null;
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Cleared by every path that could not handle the intent; it decides at the end whether
        // the intent is passed on.
        boolean ok = true;

        final Intent i = getIntent();
        final Resources res = getResources();

        File destDir = null;
        File destFile = null;

        if (i != null) {
            final String action = i.getAction();

            if (action == null) {
                Logger.error("IntentHandler", "called with null action");
                ok = false;

            } else if (action.equals(Intent.ACTION_MAIN)) {
                Logger.info("IntentHandler", "got action MAIN, data " + i.getDataString());
                ok = false;

            } else if (action.equals("net.ixletro.android.tasker.WIDICKYUM")) {
                // Shortcut click: the task arrives as packed text in the "mcro" extra.
                Logger.info("IntentHandler", "shortcut click: " + i.toString());

                final Bundle extras = i.getExtras();

                if (extras == null) {
                    Logger.warn("IntentHandler", "shortcut intent has no extras");
                    ok = false;
                } else {
                    final String taskData = extras.getString("mcro");

                    if (taskData == null) {
                        Logger.warn("IntentHandler", "shortcut click intent has no task extra");
                        ok = false;
                    } else {
                        // Shortcut tasks always run at the configured priority, 7 when "wtp" is
                        // unset, whatever priority they were saved with.
                        final int shortcutTaskPri = Utils.getPrefs(this).getInt("wtp", 7);

                        final Task shortcutTask = new Task(new BundleReader(taskData));

                        Logger.info("IntentHandler", "shortcut task: " + shortcutTask.getName(res));
                        Logger.info("IntentHandler", "update shortcut task pri, " + shortcutTask.getPriority() + "->" + shortcutTaskPri);

                        shortcutTask.setPriority(shortcutTaskPri);

                        // Sent to ReceiverStaticInternal only, with the task repacked so the
                        // changed priority goes with it.
                        sendBroadcast(new Intent("net.ixletro.android.tasker.WIDICKYUM")
                                      .setComponent(new ComponentName(this, ReceiverStaticInternal.class))
                                      .putExtra("mcro", shortcutTask.pack(0).toText(0)));
                    }
                }
            } else {
                Logger.info("IntentHandler", "other action: " + action);

                Logger.logIntent("IH", i);

                prefs = getSharedPreferences(PrefNames.SETTINGS, MODE_PRIVATE);

                final Uri uri = i.getData();

                if (uri == null) {
                    Logger.warn("IntentHandler", "null uri");
                    ok = false;
                } else {
                    Logger.info("IntentHandler", "uri: " + uri.toString());

                    final String scheme = uri.getScheme();
                    final String schemeSpecificPart = uri.getSchemeSpecificPart();

                    int fileTypeResId = -1;

                    // Only ACTION_VIEW with http or file data is handled here.
                    if (!action.equals(Intent.ACTION_VIEW)) {
                        Logger.error("IntentHandler", "unhandled action: " + action);
                        ok = false;
                    } else if (scheme == null) {
                        Logger.warn("IntentHandler", "null scheme");
                        ok = false;

                    } else if (scheme.equals("http")) {
                        // The scheme-specific part includes host and path, e.g.
                        // "//host/a/b.tsk.xml" ends with ".tsk.xml" and picks the task export
                        // folder; a null part or an unknown suffix leaves destDir null and fails
                        // below.
                        if (schemeSpecificPart == null) {
                            Logger.warn("IntentHandler", "null ssp");
                        } else if (schemeSpecificPart.endsWith(".prf.xml")) {
                            destDir = Profile.getExportDir();
                            fileTypeResId = 209;
                        } else if (schemeSpecificPart.endsWith(".tsk.xml")) {
                            destDir = Task.getExportDir();
                            fileTypeResId = 1412;
                        } else if (schemeSpecificPart.endsWith(".scn.xml")) {
                            destDir = Scene.getExportDir();
                            fileTypeResId = R.string.word_scene;
                        } else if (schemeSpecificPart.endsWith(".prj.xml")) {
                            destDir = Project.getExportDir();
                            fileTypeResId = 1060;
                        }

                        if (destDir != null) {
                            final String title = StringResources.getString(this, 461, StringResources.getString(this, fileTypeResId));

                            if (!Utils.ensureDir(destDir)) {
                                Utils.showError(this, 1655, destDir.toString());
                                ok = false;
                            } else {
                                // Only the last path segment's final name is kept, e.g. b.tsk.xml,
                                // so the file lands directly in the export folder.
                                destFile = new File(destDir, new File(uri.getLastPathSegment()).getName());

                                // The download runs off the main thread with the application
                                // context, because this activity finishes right after starting it.
                                new Thread(new Download(getApplicationContext(), title, uri, destFile,
                                                   Utils.format(StringResources.getString(this, 1116), destFile.getName()))).start();
                            }
                        } else
                            ok = false;
                    } else if (!scheme.equals("file")) {
                        Logger.error("IntentHandler", "unhandled scheme: " + scheme);
                        ok = false;
                    } else {
                        final File f;

                        if (schemeSpecificPart == null) {
                            Logger.error("IntentHandler", "null ssp");
                            f = null;
                        } else
                            f = new File(uri.getPath());

                        if (f == null) {
                            Logger.error("IntentHandler", "null target file");
                            ok = false;
                        } else if (!f.exists()) {
                            Logger.error("IntentHandler", "file not exist: " + f);
                            ok = false;
                        } else {
                            // Same suffix-to-folder mapping as the http case, checked on the file
                            // name only.
                            if (f.getName().endsWith(".prf.xml"))
                                destDir = Profile.getExportDir();
                            else if (f.getName().endsWith(".tsk.xml"))
                                destDir = Task.getExportDir();
                            else if (f.getName().endsWith(".scn.xml"))
                                destDir = Scene.getExportDir();
                            else if (f.getName().endsWith(".prj.xml"))
                                destDir = Project.getExportDir();

                            if (destDir != null) {
                                if (!Utils.ensureDir(destDir))
                                    Utils.showError(this, 1655, destDir.toString());
                                else {
                                    // A null copy result is reported with the failure message,
                                    // otherwise with the success message.
                                    destFile = Utils.copyToDir(f, destDir);

                                    if (destFile == null)
                                        Utils.showMessage(getApplicationContext(), 1641, 1069, 1);
                                    else
                                        Utils.showMessage(getApplicationContext(), 1641, 1207, 1);
                                }
                            } else
                                ok = false;
                        }
                    }
                }
            }
        } else
            ok = false;

        // Unhandled intents are handed to the next activity that matches them.
        if (!ok) {
            Utils.showMessage(this, 219);

            // show other handlers
            startNextMatchingActivity(i);
        }

        // Finishes in every case; any download continues on its own thread.
        finish();
    }

    /**
     * Fetches a shared file from its http address into the export folder, then tells the user how
     * it went.
     */
    static class Download implements Runnable {
        private final Context context;
        private final String title;
        private final Uri from;
        private final File to;
        private final String description;

        Download(Context context, String title, Uri from, File to, String description) {
            this.context = context;
            this.title = title;
            this.from = from;
            this.to = to;
            this.description = description;
        }

        @Override
        public void run() {
            boolean ok;
            try {
                // For http, HttpURLConnection.getInputStream throws IOException on an error
                // status, so an error page is not saved as the file.
                HttpURLConnection connection = (HttpURLConnection) new URL(from.toString()).openConnection();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
                finally {
                    connection.disconnect();
                }
                ok = true;
            }
            catch (IOException e) {
                Logger.error("IntentHandler", "download " + from + ": " + e);
                // A failed transfer removes any partly written file.
                to.delete();
                ok = false;
            }
            final boolean done = ok;
            // The result message is posted to the main looper so it is shown from the UI thread
            // rather than the download thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (done)
                        Utils.showMessage(context, title, description, 1);
                    else
                        Utils.showMessage(context, 1641, 1069, 1);
                }
            });
        }
    }
}
