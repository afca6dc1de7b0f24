/*
 * Keeps the tasks behind home-screen widgets and shortcuts in a private SharedPreferences file
 * (PrefNames.WIDGETS). Each entry is keyed by the widget ID as a decimal string and holds the text
 * form of a packed Task. Static synchronized helpers load, save, delete and scan these entries:
 * they rename or re-icon tasks, drive countdown timers, move icons between icon sets, list names
 * and drop entries for IDs the AppWidgetManager no longer knows, and they call
 * TaskerAppWidgetProvider.updateWidget after changes. The activity hosts a MacroEditView that
 * edits one task, either for ACTION_CREATE_SHORTCUT (launchMode 0) or as a widget configure screen
 * (launchMode 1). finishWithResult validates the task, builds the result intent and, for widgets,
 * stores the task under widgetId before finishing.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Edits one task; its result is read either by the shortcut creator or by the widget host,
 * depending on the intent action seen in onCreate.
 */
public class TaskerAppWidgetConfigure extends Activity implements View.OnClickListener {
    private SharedPreferences preferences;

    /**
     * The editor that is the whole content view; created in onCreate and destroyed and nulled in
     * onDestroy, so it is only valid between those two calls.
     */
    private MacroEditView macroEditView;
    /**
     * Starts invalid and comes from the intent extra or from "sdataw" in the saved state; in
     * widget mode an invalid value closes the activity with error 107.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    // 0: shortcut, 1: widget
    private int launchMode;

    /**
     * When true, onCreate uses the timer icon as the default and shows countdownButton, and
     * finishWithResult attaches countdownTimer to a widget's task.
     */
    protected boolean timerEnabled = false;

    /**
     * Edited in place by TimerSetDialog; its label is shown on countdownButton, and onDestroy
     * nulls it.
     */
    WidgetType countdownTimer = new WidgetType();
    Button countdownButton;
    /**
     * Shared by every instance because it is static; -1 means unset, onResume records the time
     * only while it is -1, and finishWithResult puts it back to -1.
     */
    public static long lastResumeTime = -1;

    /**
     * The default is 7.
     */
    public static int getRunPriority(Context c) {
        return Utils.getPrefs(c).getInt("wtp", 7);
    }

    /**
     * Scans every stored entry and returns the remaining count of the first task whose name equals
     * name and which has a timer; it returns -1 when nothing matches or no manager is available.
     * With several matching tasks, the key order of the map from getAll decides which one wins.
     */
    public static synchronized int getTimerCountForTask (Context context, String name) {
        int countdown = -1;
        AppWidgetManager mgr = getAppWidgetManagerSafe(context);

        if (mgr != null) {
            SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
            Map<String,?> keys = appPrefs.getAll();
    	
            for(String preferenceID : keys.keySet()) {
                // Every key is parsed as an integer, and new Integer(String) throws
                // NumberFormatException for a non-numeric key, so this file must hold only
                // widget-ID keys; the same holds in every loop below.
                Integer appWidgetId = new Integer(preferenceID);
                Task mac = TaskerAppWidgetConfigure.loadTask(context, appWidgetId);
                if(mac.hasName() && mac.getName().equals(name)) {
                    WidgetType timer = mac.getTimer();
                    if(timer != null) {
                        // The loop stops only at a task that has both the name and a timer; a
                        // same-named task without a timer is passed over and the search goes on.
                        countdown = timer.getRemaining();
                        break;
                    }
                }
            }
        }

        return(countdown);
    }

    /**
     * Collects string argument 0 of every action with code 130 across all stored tasks. As a side
     * effect it calls VariableStore.markReferences on each action and on each condition's
     * operands.
     */
    public static synchronized Set collectVariableNames(Context context, boolean enabledTasksOnly) {
        // enabledTasksOnly is not used here
        Set names = new HashSet(); 

        SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
        Map<String,?> keys = appPrefs.getAll();
    	
        for(String preferenceID : keys.keySet()) {
            Integer appWidgetId = new Integer(preferenceID);

            Task mac = TaskerAppWidgetConfigure.loadTask(context, appWidgetId);
            // loadTask gives null when the key holds no string value; such entries are logged and
            // skipped rather than stopping the scan.
            if (mac == null) {
                Logger.warn("TaskerAppWidgetConfigure", "scanForVars: ignoring null mac, ID " + appWidgetId);
                continue;
            }

	    for (TaskAction action : mac.getActions()) {
                VariableStore.markReferences(action, false);
	        if (action.getCode() == 130) {
                    String name = action.getStringArg(0).getValue();
                    names.add(name);
                }
                if (action.hasConditions()) {
                    for (SourceFactory cond : action.conditions())  {
                        VariableStore.markReferences(cond.getLhs(), false);
                        // A unary operator has no right-hand side, so only the left operand is
                        // marked for it.
                        if (!PatternMatcher.isUnary(cond.getOp()))
                            VariableStore.markReferences(cond.getRhs(), false);
                    }
                }
	    }
        }

        return(names);
    }

    // null if not found
    public static synchronized Task loadTask(Context context, int appWidgetId) {
        // Uses the same key format as saveTask, for example ID 42 maps to key "42", so a saved
        // task round-trips through BundleReader into a new Task.
        Task task = null;
        String prefName = Integer.toString(appWidgetId);

        SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
        String savedTask = appPrefs.getString(prefName, null);
        if (savedTask != null) {
            BundleReader br = new BundleReader(savedTask);
            task = new Task(br);
        }

        return(task);
    }

    /**
     * If task.pack(0).toText(0) yields null, message 2094 is shown and nothing is written, leaving any
     * earlier entry. commit() blocks until written and its result is not checked.
     */
    public static synchronized void saveTask(Context context, int appWidgetId, Task task) {
        // The key is built exactly as in loadTask and deleteTask; a different format would make
        // saved tasks invisible to them.
        String prefName = Integer.toString(appWidgetId);

        String prefVal = task.pack(0).toText(0);
        if (prefVal == null)
            Utils.showError(context, 2094);
        else
            context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE)
                .edit().putString(prefName, prefVal).commit();
    }

    // an empty fromSetName matches icons from any set
    public static synchronized void relocateIcons(Context context, String fromSetName, String toSetName) {
        // For each stored task, finds the icon set its icon came from and, if the task qualifies,
        // points it at the same-named icon in toSetName. A package set holding that resource is
        // tried first, then a file in the folder of the same name. The task is saved and redrawn
        // only when one of these succeeds.
        final String TAG = "TaskerAppWidgetConfigure";

        AppWidgetManager mgr = getAppWidgetManagerSafe(context);

        if (mgr != null) {
            SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
            Map<String,?> keys = appPrefs.getAll();
    	
            PackageManager packageManager = context.getPackageManager();

            for(String preferenceID : keys.keySet()) {
                Integer appWidgetId = new Integer(preferenceID);

                Task mac = TaskerAppWidgetConfigure.loadTask(context, appWidgetId);

                ArgImage arg = mac.getIcon();

                // If ImageSelect.getImageDir() is null, toSetFile stays null and only the package route
                // below can succeed.
                File toSetDir = ImageSelect.getImageDir();
                if (toSetDir != null)
                    toSetDir = new File(toSetDir, toSetName);

                File originFile = null;
                File toSetFile = null;
                String fileSetName = null;
                String fileName = null;

                // does it have an image set?

                if (arg.isFile()) {
                    originFile = new File(mac.getIcon().getPath());
                    // For a file icon the set is the name of the parent folder: an icon at
                    // icons/Blue/star.png gives set "Blue" and file name "star.png".
                    fileSetName = originFile.getParentFile().getName();
                    fileName = originFile.getName();
                }
                else if (arg.isResource()) {
                    fileSetName = NotificationHelper.getSetName(arg.getPackage());
                    fileName = arg.getResourceName();
                }

                // Icons that are neither a file nor a resource, and resources whose package maps
                // to no set, are left untouched.
                if (fileSetName == null)
                    continue;

                if (toSetDir != null)
                    toSetFile = new File(toSetDir, fileName);

                // Icons from the "Samples" set are never relocated.
                if (fileSetName.equals("Samples"))
                    continue;

                // With fromSetName "Blue", only icons from "Blue" pass; icons already in the
                // target set are skipped by the next check.
                if (fromSetName.length() > 0 && !fileSetName.equals(fromSetName))
                    continue;
                
                if (fileSetName.equals(toSetName))
                    continue;

                // count only ever reaches 0 or 1 and serves as the changed flag for the save
                // below.
                int count = 0;

                // is new set a package with the resource?
                if (Utils.indexOf(toSetName, NotificationHelper.getPackageSets()) != -1 &&
                    NotificationHelper.getIconId(packageManager, NotificationHelper.getSetPackage(packageManager, toSetName), fileName) != -1) {
                    // When both routes would work, the package route wins because it is checked
                    // first.
                    arg.setResource(NotificationHelper.getSetPackage(packageManager, toSetName), fileName);
                    count++;
                }
                // is new set a folder and does it have a file with right name?
                else if (toSetFile != null && 
                    toSetFile.exists() && 
                    toSetFile.isFile()) {
                    Logger.info(TAG, "to " + toSetName + " is file, new path " + toSetFile);
                    arg.setFile(toSetFile.toString());
                    count++;
                }
                else
                    Logger.warn(TAG, "icon " + fileName + " not found in new set " + toSetName);

                // Misses only log a warning, so unchanged tasks cost no write and no redraw.
                if (count > 0) {
                    saveTask(context, appWidgetId, mac);
                    TaskerAppWidgetProvider.updateWidget(context, mgr, appWidgetId, mac);
                }
            }
        }
    }


    /**
     * Returns false only when validation passes but the task is then rejected (message 506 or
     * 1917). It returns true both after finishing and when macroEditView.save(false) fails and the
     * activity stays open.
     */
    private boolean finishWithResult() {
        // validates the edited task; on success passes it back to the caller and finishes
        if (macroEditView.save(false)) {
            Task mac = macroEditView.getTask();
            ArgImage arg = mac.getIcon();

            // A task with no actions shows error 506 and the activity stays open for more editing.
            if (macroEditView.getNumActions() == 0) {
                Utils.showError(this, 506);
                return false;
            }
            else if (arg.isBlank()) {
                Utils.showError(this, 1917);
                macroEditView.pickIcon();
                return false;
            }
            else {
                // When mac.hasName() holds and macroEditView.isTyped() is false, the result carries a fresh
                // task from ProfileStore.newTask() holding one action with code 130 instead of the
                // edited task.
                boolean saveIcon = mac.hasName();
                if (macroEditView.isTyped()) {
                    saveIcon = false;
                }
                else
                    macroEditView.finishEdit(-1);

                // Clearing it lets the next onResume record a fresh time.
                TaskerAppWidgetConfigure.lastResumeTime = -1;

                Intent resultIntent = new Intent();

                // passMac is what gets stored and passed on: the edited task itself, or the
                // wrapper built below.
                Task passMac = mac;
                if (saveIcon) {
                    // save icon with task name
                    TaskAction saveIconAction = new TaskAction(130);
                    saveIconAction.setArg(0, mac.getName());
                    saveIconAction.setArg(5, true);
                    saveIconAction.setArg(1, mac.getPriority());

                    passMac = ProfileStore.newTask();
                    passMac.addAction(saveIconAction);
                    passMac.setIcon(mac.getIcon());
                    passMac.setName(mac.getName());
                    passMac.setPriority(mac.getPriority());
                }
	    
                // Shortcut mode: the launcher keeps an intent for IntentHandler with data "task:"
                // plus the task name and the packed task text in extra "mcro".
                if (launchMode == 0) {
                    Intent shortcutIntent = new Intent(this, IntentHandler.class);
                    shortcutIntent.setAction("net.ixletro.android.tasker.WIDICKYUM");
                    shortcutIntent.setData(Uri.parse("task:" + mac.getName()));

                    shortcutIntent.putExtra("mcro", passMac.pack(0).toText(0));
		
                    resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    // The label is the task name when it has one, otherwise the first action's name.
                    resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (mac.hasName() ? mac.getName() : mac.getAction(0).getName()));
                    // The shortcut icon resource comes from the task's icon argument.
                    resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, arg.getIconResource(this));
                }
                else /* AppWidget */ {
                    // Widget mode: the result carries widgetId so the host knows which widget was
                    // configured.
                    resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                    // The timer starts only when it has time left, but it is attached to the task
                    // either way; Started fires only if it is running after start.
                    if (timerEnabled) {
                        if (countdownTimer.getRemaining() > 0)
                            countdownTimer.start();
                        passMac.setTimer(countdownTimer);
                        if (countdownTimer.isRunning()) WidgetType.fireEvent(this, passMac, TimerEvent.Started);
                    }

                    // Saving under widgetId makes the task visible to the static helpers above,
                    // which find widgets only through this preference file.
                    TaskerAppWidgetConfigure.saveTask(this, widgetId, passMac);

                    AppWidgetManager mgr = TaskerAppWidgetConfigure.getAppWidgetManagerSafe(this);
                    if (mgr != null) {
                        TaskerAppWidgetProvider.updateWidget(this, mgr, widgetId, passMac);
                    }

                }

                // Replaces the RESULT_CANCELED that onCreate set, so only this path reports
                // success.
                setResult(RESULT_OK, resultIntent);

                MonitorService.requestUpdate(this);

                finishActivity();
            }
        }
        // else stays in activity
	
        return(true);
    }

    // return saved
    public static synchronized boolean updateTaskProperties(Context context, 
                                                            String existingName, 
                                                            String newName, 
                                                            ArgImage newImage) {
        // The result is true whenever a manager is obtained, even if no task matched. Every task
        // named existingName gets the new name and/or icon, with one commit per change, so two
        // when both are given, and is redrawn even when both are null.
        boolean saved = false;

        AppWidgetManager mgr = getAppWidgetManagerSafe(context);

        if (mgr != null) {
            SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
            Map<String,?> keys = appPrefs.getAll();
    	
            for(String preferenceID : keys.keySet()) {
                Integer appWidgetId = new Integer(preferenceID);

                Task mac = TaskerAppWidgetConfigure.loadTask(context, appWidgetId);
		
                if (mac.hasName() && mac.getName().equals(existingName)) {
                    if (newName != null) {
                        mac.setName(newName);
                        saveTask(context, appWidgetId, mac);
                    }

                    if (newImage != null) {
                        mac.setIcon(newImage);
                        saveTask(context, appWidgetId, mac);
                    }

                    TaskerAppWidgetProvider.updateWidget(context, mgr, appWidgetId, mac);
                }
            }

            saved = true;
        }
    
        return(saved);
    }

    public static synchronized boolean applyTimerAction(Context context, SetTimeMode mode, String label, int[] details) {
        // A null label selects every stored task; the return value says whether any task matched,
        // even one without a timer.
        boolean labelMatch = false;

        AppWidgetManager mgr = getAppWidgetManagerSafe(context);

        if (mgr != null) {
            SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
            Map<String,?> keys = appPrefs.getAll();
    	
            for(String preferenceID : keys.keySet()) {
                Integer appWidgetId = new Integer(preferenceID);

                Task mac = TaskerAppWidgetConfigure.loadTask(context, appWidgetId);
		
                if (label == null || 
                    (mac.hasName() && mac.getName().equals(label))) {
                    labelMatch = true;

                    WidgetType timer = mac.getTimer();

                    if (timer != null) {
                        boolean update = false;
                        TimerEvent timeEvent = null;

                        switch (mode) {
                        case Update:
                            update = true;
                            break;
                        case End:
                            // The state is read before end(), so the extra provider call happens
                            // only for a timer that was running.
                            boolean wasRunning = timer.isRunning();
                            // Ending always saves and fires Stopped, whatever state the timer was
                            // in.
                            timer.end();
                            update = true;
                            if (wasRunning) {
                                TaskerAppWidgetProvider.runTask(context, mac, appWidgetId);
                            }
                            timeEvent = TimerEvent.Stopped;
                            break;
                        // Pausing an idle timer does nothing: no save, no redraw, no event.
                        case Pause:
                            if (timer.isRunning()) {
                                timer.pause();
                                timeEvent = TimerEvent.Paused;
                                update = true;
                            }
                            break;
                        // For example, a paused timer with 30 left that ran before resumes with
                        // Restarted; a fresh one with time set fires Started.
                        case Resume:
                            // Resume needs a stopped timer with time left. The event is
                            // Restarted when it was started before, otherwise Started.
                            if (!timer.isRunning() && timer.getRemaining() > 0) {
                                if (timer.wasStarted())
                                    timeEvent = TimerEvent.Restarted;
                                else
                                    timeEvent = TimerEvent.Started;
                                timer.start();
                                update = true;
                            }
                            break;
                        case Reset:
                            // Reset always saves, redraws and fires Reset.
                            timer.reset();
                            timeEvent = TimerEvent.Reset;
                            update = true;
                            break;
                        case SetTime:
                            // details must hold at least four ints; the same four go to both
                            // calls, so the remaining time becomes the full new duration.
                            timer.setRemaining(details[0], details[1], details[2], details[3]);
                            timer.setDuration(details[0], details[1], details[2], details[3]);
                            update = true;
                            break;
                        }

                        // Storing comes before the redraw and the event, so later loadTask calls
                        // see the new timer state; Update and SetTime save and redraw without
                        // firing an event.
                        if (update)
                            saveTask(context, appWidgetId, mac);

                        if (update)
                            TaskerAppWidgetProvider.updateWidget(context, mgr, appWidgetId, mac);

                        if (timeEvent != null) {
                            WidgetType.fireEvent(context, mac, timeEvent);
                        }
                    }
                }
            }
        }

        return(labelMatch);
    }

    // return names of tasks which have corresponding active widgets
    // stored tasks of unknown widget IDs are removed
    public static synchronized List getWidgetNames(Context context, boolean enabledOnly) {
        // Returns names of stored tasks whose widget the manager still knows; with enabledOnly
        // set, only tasks that have a timer count. The list may hold duplicates.
        List names = new ArrayList();

        AppWidgetManager mgr = getAppWidgetManagerSafe(context);

        if (mgr != null) {
            List<Integer> obsoleteWidgets = new ArrayList<Integer>();

            SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
            Map<String,?> keys = appPrefs.getAll();
    	
            for(String preferenceID : keys.keySet()) {
                Integer appWidgetId = new Integer(preferenceID);

                // An ID with no widget info is gathered and then deleted after the scan, so the
                // stored set is not changed while being walked.
                if (mgr.getAppWidgetInfo(appWidgetId) == null) {
                    Logger.info("TaskerAppWidgetConfigure", "getWidgetNameList: remove task for unknown widget ID " + preferenceID);
                    obsoleteWidgets.add(appWidgetId);
                }
                else {
                    Task mac = TaskerAppWidgetConfigure.loadTask(context, appWidgetId);
		
                    if (mac.hasName() && (!enabledOnly || mac.hasTimer())) {
                        names.add(mac.getName());
                    }
                }
            }

            if (obsoleteWidgets.size() > 0) {
                for (Integer widgetID : obsoleteWidgets) {
                    deleteTask(context, widgetID);
                }
            }
        }
	
        return(names);
    }

    /**
     * If no profile store is returned, only finish() runs.
     */
    final void finishActivity() {
        // Exit paths after start-up go through here, so the passive profile store is written
        // before the activity closes.
        ProfileStore profiles = ProfileStore.getEditStore(ConfigState.Passive, this, false);
        if (profiles != null)
            profiles.save(this);

        finish();
    }

    /**
     * Redraws only widgets whose icon is an external file; resource icons are left as they are.
     */
    public static synchronized void refreshWidgets(Context context) {
        AppWidgetManager mgr = getAppWidgetManagerSafe(context);

        if (mgr != null) {
            // refresh all widgets whose icon is an external file
    	
            SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
            Map<String,?> keys = appPrefs.getAll();
    	
            for(String preferenceID : keys.keySet()) {
                Integer appWidgetId = new Integer(preferenceID);
                Task mac = TaskerAppWidgetConfigure.loadTask(context, appWidgetId);
                ArgImage arg = mac.getIcon();
                if (arg.isFile())
                    TaskerAppWidgetProvider.updateWidget(context, mgr, appWidgetId, mac);
            }
        }
    }

    public static synchronized void deleteTask(Context context, int appWidgetId) {
        String prefName = Integer.toString(appWidgetId);

        SharedPreferences appPrefs = context.getSharedPreferences(PrefNames.WIDGETS, Context.MODE_PRIVATE);
        // The entry is removed only when present, so no commit happens for an unknown ID.
        if (appPrefs.contains(prefName))
            appPrefs.edit().remove(prefName).commit();
    }

    /**
     * Any exception from AppWidgetManager.getInstance is logged and turned into null; callers
     * treat null as nothing to do, so for example getTimerCountForTask returns -1 and
     * updateTaskProperties returns false.
     */
    public static AppWidgetManager getAppWidgetManagerSafe(Context c) {
        AppWidgetManager mgr = null;
        try {
            mgr = AppWidgetManager.getInstance(c);
        }
        catch (Exception e) {
            Logger.error("TaskerAppWidgetConfigure", "getManagerSafe", e);
        }
        return(mgr);
    }

    @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the editor, which started the sub-activities.
        macroEditView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
        public void onBackPressed() {
        // Back does not simply close: it runs the same validation and save as the home button, and
        // the activity stays open when validation fails.
        finishWithResult();
    }

    @Override
    public void onClick(View v) {
        // Only the countdown button is handled; the dialog edits countdownTimer in place, and
        // CountdownSetHandler refreshes the button label.
        if (countdownButton.equals(v)) {
            TimerSetDialog.create(
                  this, 
                  new CountdownSetHandler(this),
                  null,
                  countdownTimer,
                  true).show(this);
        }
    }

    @Override
        public void onCreate(Bundle icicle) {
        final String TAG = "TaskerAppWidgetConfigure";

        super.onCreate(icicle);

        // Set first so that any early return reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        try {
            Logger.info(TAG, "oncreate: icicle " + (icicle != null));

            RootAccess.init(this, "TaskerAppWidgetConfigure.onCreate");

            NotificationHelper.init(this, false);

            LocaleUtil.applyLocale(getBaseContext());

            // Only on a fresh start: an unreadable passive store shows 883 and closes through
            // finish(), skipping finishActivity so that store is not saved.
            if (icicle == null && ProfileStore.isUnreadable(ConfigState.Passive)) {
                Utils.showError(this, 883);
                finish();
                return;
            }

            // Unlike the check above, this exit goes through finishActivity.
            if (!Utils.canStoreData(this)) {
                Utils.showError(this, 603);
                finishActivity();
                return;
            }

            AttrUtil.applyTheme(this);

            macroEditView = new MacroEditView(this);
            macroEditView.setId(R.id.root_layout);
            setContentView(macroEditView);
	
            ActionBarUtil.setup(this, true);

            preferences = Utils.getPrefs(this);

            Task savedTask = null;

            // get widget ID and launch mode
            Intent intent = this.getIntent();
            // Only ACTION_CREATE_SHORTCUT gives shortcut mode 0; any other action, or no intent at
            // all, gives widget mode 1.
            this.launchMode = 
                Intent.ACTION_CREATE_SHORTCUT.equals(intent == null ? null : intent.getAction()) ? 0 : 1;

            if (icicle != null) {
                // Falls back to 0 when "sdataw" is missing.
                this.widgetId = icicle.getInt("sdataw", 0);
                if(icicle.containsKey("ssat")) {
                    Bundle orientationSavedState = icicle.getBundle("ssat");
                    // onSaveInstanceState writes "ssat" as an explicit null for a null task, so
                    // the key can exist while getBundle returns null.
                    if (orientationSavedState == null) {
                        Logger.warn(TAG, "restore bundle null");
                    }
                    else {
                        BundleReader r = new BundleReader(orientationSavedState);
                        savedTask = new Task(r);
                    }
                }
            } 
            else if (intent == null) {
                Logger.error(TAG, "null icicle, no intent");
            } 
            else {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                }
            }

            // Only widget mode needs a valid ID; shortcut mode goes on without one.
            if (launchMode == 1 && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Utils.showError(this, 107);
                finishActivity();
                return;
            }

            if (timerEnabled) {
                macroEditView.setDefaultIconResource(AttrUtil.getResourceId(this, R.attr.iconTimer));
            }

            // Widget mode passes 757 and flags 2|4|8|0x20 = 46; shortcut mode passes 616 and
            // 4|8|0x20 = 44.
            macroEditView.setup(
                            this,
                            new MacroEditHandler(this),
                            (launchMode == 1 ? 757 : 616),
                            (launchMode == 1 ? 2 : 0) | 4 | 8 | 0x20
                            );
	    

            if (launchMode == 0) {
                // Only shortcut mode sets icon flags 262.
                macroEditView.setTaskIconImageSelectFlags(262);
            }

            // On a fresh start savedTask is null; after recreation it is the task decoded from
            // "ssat".
            macroEditView.setTask(savedTask, -1);
  
            if (timerEnabled) {
                // Looked up only when the timer is enabled; a missing button is logged and the
                // editor still works.
                countdownButton = (Button) findViewById(R.id.button_left_one);

                if (countdownButton == null) {
                    Logger.error(TAG, "onCreate: no countdown button");
                }
                else {
                    countdownButton.setOnClickListener(this);
                    countdownButton.setText(countdownTimer.getLabel());
                    countdownButton.setVisibility(View.VISIBLE);
                }
            }
	    
            Intent resultIntent = new Intent();
            if(launchMode == 1) {
                // feed current ID in case configure cancelled
                resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            }

            // In widget mode the cancel result still names widgetId, so the host knows which
            // widget was abandoned.
            setResult(RESULT_CANCELED, resultIntent);

            // The prompt appears when one is needed or the app is locked; StartupDialogHandler
            // closes the activity on Cancel.
            if (AppUtil.needsPrompt(this) ||
                !AppUtil.isUnlocked(this)) {
                AppUtil.createPrompt(this, new StartupDialogHandler(this)).show(this);
            }
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError or NullPointerException during setup shows 1979 and closes the
            // activity.
            Utils.showError(this, 1979);
            finishActivity();
        } catch (NullPointerException e) {
            Utils.showError(this, 1979);
            finishActivity();
        }
    }

    @Override
        public void onDestroy() {
        Logger.info("TaskerAppWidgetConfigure", "onDestroy");
        super.onDestroy();

        // The handlers and dialogs hold references to this activity, so its views and timer are
        // dropped here.
        countdownButton = null;
        countdownTimer = null;

        if (macroEditView != null) {
            macroEditView.destroy();
            macroEditView = null;
        }
        preferences = null;
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
    
        // Ids 1 and 2 match the cancel and help items added in onPrepareOptionsMenu; cancel leaves
        // without setting RESULT_OK.
        if (item.getItemId() == 1) {
            finishActivity();
        }
        else if (item.getItemId() == 2) {
            HTMLView.launch(this, "activity_widget_configure.html", -1, HelpKind.Inform);
        }
        else if (item.getItemId() == android.R.id.home) {
            // Home saves in the same way as back.
            finishWithResult();
        }
        else {
            handled = macroEditView.handleOptionsItem(item, "activity_widget_configure.html");
        }
        return(handled);
    }

    @Override
        public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is cleared and rebuilt on each prepare; MacroEditHandler triggers this by
        // invalidating the menu.
        menu.clear();

        macroEditView.prepareMenu(menu);

        ActionBarUtil.addHelpItem(this, 2, menu);
        ActionBarUtil.addCancelItem(this, 1, menu);

        return true;
    }

    @Override
        protected void onResume() {
        super.onResume();

        if (TaskerAppWidgetConfigure.lastResumeTime == -1) {
            TaskerAppWidgetConfigure.lastResumeTime = System.currentTimeMillis();
        }
    }

    @Override
        protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        Logger.info("TaskerAppWidgetConfigure", "OSIS");

        // "sdataw" and "ssat" are the keys onCreate reads back after recreation.
        outState.putInt("sdataw", widgetId);

        if (macroEditView.getTask() == null) {
            Logger.info("TaskerAppWidgetConfigure", "store null");
            // A null task is stored as an explicit null bundle rather than leaving the key out.
            outState.putBundle("ssat", null);
        }
        else {
            Logger.info("TaskerAppWidgetConfigure", "store non-null");
            outState.putBundle("ssat", macroEditView.getTask().pack(0).toBundle());
        }
    }

    // the editor's task changed: the menu is built again
    static class MacroEditHandler extends Handler {
        /**
         * Holds a strong reference to the activity it invalidates.
         */
        private final TaskerAppWidgetConfigure activity;

        MacroEditHandler(TaskerAppWidgetConfigure activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.invalidateOptionsMenu();
        }
    }

    // the countdown was set: its button shows the time
    static class CountdownSetHandler extends Handler {
        private final TaskerAppWidgetConfigure activity;

        CountdownSetHandler(TaskerAppWidgetConfigure activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Reads both fields of the activity, so it relies on them not yet being cleared by
            // onDestroy.
            activity.countdownButton.setText(activity.countdownTimer.getLabel());
        }
    }

    // the start-up prompt (a locked version): Cancel leaves the set-up
    static class StartupDialogHandler implements DialogInterface.OnClickListener {
        private final TaskerAppWidgetConfigure activity;

        StartupDialogHandler(TaskerAppWidgetConfigure activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the negative button leaves; any other choice keeps the editor open.
            if (which == DialogInterface.BUTTON_NEGATIVE)
                activity.finishActivity();
        }
    }
}
