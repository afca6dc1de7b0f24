package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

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
                        final int wickyTaskPri = Utils.getPrefs(this).getInt("wtp", 7);

                        final Task wickyTask = new Task(new BundleReader(taskData));

                        Logger.info("IntentHandler", "shortcut task: " + wickyTask.getName(res));
                        Logger.info("IntentHandler", "update shortcut task pri, " + wickyTask.getPriority() + "->" + wickyTaskPri);

                        wickyTask.setPriority(wickyTaskPri);

                        sendBroadcast(new Intent("net.ixletro.android.tasker.WIDICKYUM")
                                      .setComponent(new ComponentName(this, ReceiverStaticInternal.class))
                                      .putExtra("mcro", wickyTask.pack(0).toDataString()));
                    }
                }
            } else {
                Logger.info("IntentHandler", "other action: " + action);

                Logger.logIntent("IH", i);

                prefs = getSharedPreferences(PrefNames.SETTINGS, MODE_PRIVATE);

                final Uri u = i.getData();

                if (u == null) {
                    Logger.warn("IntentHandler", "null uri");
                    ok = false;
                } else {
                    Logger.info("IntentHandler", "uri: " + u.toString());

                    final String scheme = u.getScheme();
                    final String scss = u.getSchemeSpecificPart();

                    int fileTypeResId = -1;

                    if (!action.equals(Intent.ACTION_VIEW)) {
                        Logger.error("IntentHandler", "unhandled action: " + action);
                        ok = false;
                    } else if (scheme == null) {
                        Logger.warn("IntentHandler", "null scheme");
                        ok = false;

                    } else if (scheme.equals("http")) {
                        if (scss == null) {
                            Logger.warn("IntentHandler", "null ssp");
                        } else if (scss.endsWith(".prf.xml")) {
                            destDir = Profile.getExportDir();
                            fileTypeResId = 209;
                        } else if (scss.endsWith(".tsk.xml")) {
                            destDir = Task.getExportDir();
                            fileTypeResId = 1412;
                        } else if (scss.endsWith(".scn.xml")) {
                            destDir = Scene.getExportDir();
                            fileTypeResId = R.string.word_scene;
                        } else if (scss.endsWith(".prj.xml")) {
                            destDir = Project.getExportDir();
                            fileTypeResId = 1060;
                        }

                        if (destDir != null) {
                            final String title = StringResources.getString(this, 461, StringResources.getString(this, fileTypeResId));

                            if (!Utils.ensureDir(destDir)) {
                                Utils.reportError(this, 1655, destDir.toString());
                                ok = false;
                            } else {
                                destFile = new File(destDir, u.getLastPathSegment());

                                Utils.downloadFile(this, title, u, destFile, "text/*",
                                                   Utils.format(StringResources.getString(this, 1116), destFile.getName()));
                            }
                        } else
                            ok = false;
                    } else if (!scheme.equals("file")) {
                        Logger.error("IntentHandler", "unhandled scheme: " + scheme);
                        ok = false;
                    } else {
                        final File f;

                        if (scss == null) {
                            Logger.error("IntentHandler", "null ssp");
                            f = null;
                        } else
                            f = new File(scss.substring(2));

                        if (f == null) {
                            Logger.error("IntentHandler", "null target file");
                            ok = false;
                        } else if (!f.exists()) {
                            Logger.error("IntentHandler", "file not exist: " + f);
                            ok = false;
                        } else {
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
                                    Utils.reportError(this, 1655, destDir.toString());
                                else {
                                    destFile = Utils.copyToDir(f, destDir);

                                    if (destFile == null)
                                        Utils.showMessageDialog(this, 1641, 1069, 1);
                                    else
                                        Utils.showMessageDialog(this, 1641, 1207, 1);
                                }
                            } else
                                ok = false;
                        }
                    }
                }
            }
        } else
            ok = false;

        if (!ok) {
            Utils.showToast(this, 219);

            // show other handlers
            startNextMatchingActivity(i);
        }

        finish();
    }
}
