/*
 * Shows a grid of launchable activities and lets the user build an AppSelection from it, then
 * returns that selection to the caller. The caller's options and any earlier selection arrive as
 * extras written by createIntent, and restoreState reads them. The activity list comes from the
 * static caches through cachedList, or is built off the UI thread by AppLoadTask calling loadApps.
 * A tap toggles an entry, and a long press can pick one activity of a package. saveState packs the
 * options and the selection under the same keys as createIntent, both for recreation and as the
 * result that returnResult sets.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Grid of launchable activities that the user toggles into an AppSelection. The result extras use
 * the same keys that createIntent writes, so a caller can read them back the same way.
 */
public class AppSelect extends MyActivity implements AdapterView.OnItemClickListener {
    /**
     * The two caches are keyed by the show_defaults flag: cachedApps holds the list without
     * DEFAULT-category activities and cachedAppsDefault holds it with them. loadApps fills them in
     * place, and cachedList clears both once invalidateCache has been called.
     */
    private static List cachedApps = new ArrayList();
    private static List cachedAppsDefault = new ArrayList();
    /**
     * Static, so every instance shares it. It is read from the extras or saved state and written
     * back into the result unchanged.
     */
    static boolean atEnabled = false;
    /**
     * Static, so the "all" toggle keeps its state between openings. It sets both the toggle's
     * initial state and which cached list onCreate loads.
     */
    static boolean allChecked = false;
    private static boolean cacheStale = false;
    List appList;
    GridView appGrid;
    PackageManager packageManager;
    LayoutInflater inflater;
    private ToggleButton invertButton;
    ToggleButton allButton;
    private ToggleButton servicesButton;
    private ToggleButton appButton;
    private ImageView iconView;
    AppSelection selection = null;
    /**
     * Passed through from the extras to the result unchanged; nothing else reads it here.
     */
    ArrayList savedPackages = null;
    private boolean showInvert = false;
    boolean pickOnly = false;
    boolean longClickEnabled = false;
    private boolean showServices = false;
    private boolean requireSelection = false;
    AppLoadTask loadTask = null;
    private TextView pleaseWait = null;

    public AppSelect() {
    }


    /**
     * Each option goes under a short key, and saveState and restoreState use the same keys. The
     * selection is packed into a Bundle only when non-null, and "pkgs" is written only when
     * packages is non-null. Without them, restoreState starts from an empty selection and a null
     * package list.
     */
    public static Intent createIntent(boolean pick, boolean long_click, boolean services, boolean show_invert, boolean at_enabled, boolean require_selection, ArrayList packages, AppSelection selection) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(IntentFactory.getBasePackage(), AppSelect.class.getName()));
        if(selection != null)
            intent.putExtra("ssc", selection.pack(0).toBundle());
        intent.putExtra("a", long_click);
        intent.putExtra("sv", services);
        intent.putExtra("ns", require_selection);
        intent.putExtra("s", show_invert);
        intent.putExtra("o", pick);
        intent.putExtra("at", at_enabled);
        if(packages != null)
            intent.putStringArrayListExtra("pkgs", packages);
        return intent;
    }

    /**
     * Builds the de-duplication key for an activity by joining package and class name with a dot.
     * For example, "a.b" and "a.b.Main" give "a.b.a.b.Main". The key only has to match itself, so
     * the package repeating inside the class name does no harm.
     */
    private static String componentName(String pkg, String name) {
        return (new StringBuilder()).append(pkg).append(".").append(name).toString();
    }

    /**
     * Static and synchronized, so AppLoadTask and any other caller cannot fill the shared cache at
     * the same time. A non-empty cached list is returned as it is. Otherwise every allowed
     * category is queried with ACTION_MAIN, and the results are merged into one label-sorted list
     * with each component appearing once.
     */
    public static synchronized List loadApps(Context context, PackageManager pm, boolean show_defaults) {
        List apps = cachedList(show_defaults);
        if(apps == null) {
            Set allowedCategories = new HashSet();
            allowedCategories.add("android.intent.category.DESK_DOCK");
            allowedCategories.add("android.intent.category.LE_DESK_DOCK");
            allowedCategories.add("android.intent.category.HE_DESK_DOCK");
            allowedCategories.add("android.intent.category.CAR_DOCK");
            allowedCategories.add("android.intent.category.LAUNCHER");
            if(show_defaults)
                allowedCategories.add("android.intent.category.DEFAULT");
            List sorted_names = new ArrayList();
            Set added = new HashSet();
            // The app's own two dock activities are marked as already added, so they never appear
            // in the grid.
            added.add(componentName(context.getPackageName(), DockActivityCar.class.getName()));
            added.add(componentName(context.getPackageName(), DockActivityDesk.class.getName()));
            Iterator iterator = allowedCategories.iterator();
            // The list being filled is the static cache itself, so the next call sees it through
            // cachedList. If every query returns nothing, the cache stays empty and the next call
            // builds it again.
            apps = show_defaults ? cachedAppsDefault : cachedApps;
            List extras = ListTypes.extraActivities(pm);
            while(iterator.hasNext()) {
                String category = (String)iterator.next();
                Intent packageIntent = new Intent("android.intent.action.MAIN");
                packageIntent.addCategory(category);
                List packages = pm.queryIntentActivities(packageIntent, 0);
                if(packages != null) {
                    // The extra activities are appended to each category's result. The added set
                    // then keeps just one entry per component, however many categories include it.
                    if(!Utils.isEmpty(extras))
                        packages.addAll(extras);
                    for(ResolveInfo packageInfo : (List<ResolveInfo>)packages) {
                        ActivityInfo activityInfo = packageInfo.activityInfo;
                        if(activityInfo != null) {
                            String activityName = activityInfo.name;
                            String name = componentName(activityInfo.packageName, activityName);
                            if(!added.contains(name)) {
                                added.add(name);
                                CharSequence label = activityInfo.loadLabel(pm);
                                String label_str = label != null ? label.toString() : "???";
                                if(label_str != null) {
                                    int size = sorted_names.size();
                                    int i;
                                    // find the insertion point that keeps the labels sorted
                                    for(i = 0; i < size && label_str.compareToIgnoreCase((String)sorted_names.get(i)) >= 0; i++) {}
                                    // apps and sorted_names grow in step, so index i refers to the
                                    // same entry in both.
                                    apps.add(i, new AppEntry(activityInfo.packageName, activityName, label_str));
                                    sorted_names.add(i, label_str);
                                }
                            }
                        }
                    }
                }
            }
        }
        return apps;
    }

    /**
     * Only sets a flag. The lists are emptied on the next cachedList call, which then returns null
     * so that a rebuild happens.
     */
    public static void invalidateCache() {
        cacheStale = true;
    }

    // Lets the user pick one of the activities of a package
    static void showActivities(AppSelect select, String packageName, String label) {
        PackageManager pm = select.getPackageManager();
        List activities = ListTypes.activitiesOf(pm, packageName);
        if(Utils.isEmpty(activities)) {
            Utils.showMessage(select, 1004, new Object[0]);
        } else {
            String[] details = new String[activities.size()];
            String[] names = new String[activities.size()];
            ArgImage[] icons = new ArgImage[activities.size()];
            int i = 0;
            for(ResolveInfo info : (List<ResolveInfo>)activities) {
                names[i] = Utils.shortActivityName(packageName, info.activityInfo.name);
                ArgImage icon = new ArgImage();
                icon.setApp(packageName, info.activityInfo.name);
                icons[i] = icon;
                CharSequence activityLabel = info.loadLabel(pm);
                // The activity's own label becomes the description only when it is non-empty and
                // differs from the package label. Otherwise the description is "", which
                // ActivityPickListener replaces with "label / name".
                details[i] = !TextUtils.isEmpty(activityLabel) && !label.equals(activityLabel) ? activityLabel.toString() : "";
                i++;
            }
            // The dialog's choice comes back as a message to ActivityPickListener on the main
            // thread. The names, icons and details arrays follow the order of activities.
            ChoiceDialogBuilder.createTitled(new ActivityPickListener(select, activities, label, details, names, packageName), label).setItems(Arrays.asList(names), Arrays.asList(icons)).setDescriptions(details).show(select);
        }
    }

    /**
     * When the stale flag is set, both lists are cleared, the flag is reset and null is returned,
     * even for a list that had entries. Otherwise the requested list is returned only when it is
     * non-empty, so null always means the list must be built.
     */
    private static synchronized List cachedList(boolean show_defaults) {
        List list = null;
        if(cacheStale) {
            cachedApps.clear();
            cachedAppsDefault.clear();
            cacheStale = false;
        } else
        if(show_defaults) {
            if(cachedAppsDefault.size() > 0)
                list = cachedAppsDefault;
        } else
        if(cachedApps.size() > 0)
            list = cachedApps;
        return list;
    }

    /**
     * Serves both recreation (onSaveInstanceState) and the activity result (returnResult). A
     * bundle written here can therefore be read back by restoreState or by a caller using the
     * createIntent keys.
     */
    private void saveState(Bundle state) {
        state.putBoolean("a", longClickEnabled);
        state.putBoolean("sv", showServices);
        state.putBoolean("ns", requireSelection);
        state.putBoolean("s", showInvert);
        state.putBoolean("o", pickOnly);
        state.putBoolean("at", atEnabled);
        if(savedPackages != null)
            state.putStringArrayList("pkgs", savedPackages);
        if(selection != null) {
            // The toggle states are copied into the selection before it is packed, so that the
            // packed selection reflects what the buttons show. Each button is read only when its
            // option made it visible.
            if(showInvert)
                selection.setInverted(invertButton.isChecked());
            if(showServices) {
                selection.setServices(servicesButton.isChecked());
                selection.setApps(appButton.isChecked());
            }
            state.putBundle("ssc", selection.pack(0).toBundle());
        }
    }

    /**
     * Reads the options from either the launch extras or a saved bundle. It must run after
     * onCreate has found the views and set packageManager, because it uses both.
     */
    private void restoreState(Bundle savedInstanceState) {
        boolean pick_only = savedInstanceState.getBoolean("o");
        boolean show_longclick = savedInstanceState.getBoolean("a");
        boolean show_services = savedInstanceState.getBoolean("sv");
        boolean at_enabled = savedInstanceState.getBoolean("at");
        boolean show_invert = savedInstanceState.getBoolean("s");
        boolean require_selection = savedInstanceState.getBoolean("ns");
        ArrayList packages = savedInstanceState.getStringArrayList("pkgs");
        AppSelection selection_saved;
        if(savedInstanceState.containsKey("ssc"))
            selection_saved = new AppSelection(new BundleReader(savedInstanceState.getBundle("ssc")));
        else
            selection_saved = null;
        // When no selection was passed, the user starts from an empty AppSelection.
        if(selection_saved == null) {
            selection = new AppSelection();
        } else {
            // The selection is a copy, initialised with the package manager.
            selection = selection_saved.copy();
            selection.init(packageManager);
        }
        longClickEnabled = show_longclick;
        savedPackages = packages;
        pickOnly = pick_only;
        showInvert = show_invert;
        atEnabled = at_enabled;
        showServices = show_services;
        requireSelection = require_selection;
        if(showInvert) {
            invertButton.setChecked(selection.isInverted());
            invertButton.setVisibility(View.VISIBLE);
        } else {
            invertButton.setVisibility(View.GONE);
        }
        // The listener is attached once here. onCreate may then clear longClickEnabled, and the
        // listener checks that flag on every press.
        if(show_longclick)
            appGrid.setOnItemLongClickListener(new AppLongClickListener(this));
        if(usesPackageLookup())
            selection.loadIcon(this, iconView);
        if(!pickOnly && !Utils.isRestricted() && RootAccess.isAvailable(this))
            AppUtil.showTip(this, 0, 206, 2);
        if(show_services) {
            servicesButton.setChecked(selection.isServices());
            appButton.setChecked(selection.isApps());
            servicesButton.setVisibility(View.VISIBLE);
            appButton.setVisibility(View.VISIBLE);
        } else {
            servicesButton.setVisibility(View.GONE);
            appButton.setVisibility(View.GONE);
        }
        ActionBar bar = getActionBar();
        // The subtitle shows the current selection only when one is set. It is not updated later
        // as entries are toggled.
        if(selection.isSet())
            bar.setSubtitle(selection.getDisplayName());
        bar.setHomeButtonEnabled(!pick_only);
        // In pick-only mode there is no up affordance, because a tap returns at once.
        bar.setDisplayOptions((pick_only ? 0 : ActionBar.DISPLAY_HOME_AS_UP) | ActionBar.DISPLAY_SHOW_HOME
            | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * A non-empty cached list is shown at once. Otherwise the grid is hidden behind the wait text
     * while AppLoadTask builds the list.
     */
    private void loadTargets(boolean show_defaults) {
        List apps = cachedList(show_defaults);
        if(apps == null) {
            // The "all" toggle stays unclickable until onPostExecute re-enables it, so a second
            // load cannot start while one is running.
            allButton.setClickable(false);
            setLoading(true);
            loadTask = new AppLoadTask(this);
            loadTask.execute(new Boolean[] {
                Boolean.valueOf(show_defaults)
            });
        } else {
            setLoading(false);
            appList = apps;
            appGrid.setAdapter(new AppListAdapter(this));
        }
    }

    private void updateColumns() {
        if(appGrid != null) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // The column count is the display width divided by what Utils.dpToPx(100) returns. For
            // example, a 1080 px width with 300 returned gives 3 columns. A display narrower than
            // that value would give 0, so the count falls back to 3.
            int numColumns = size.x / Utils.dpToPx(100);
            if(numColumns == 0)
                numColumns = 3;
            appGrid.setNumColumns(numColumns);
        }
    }

    /**
     * Both views are null-checked because loading can be toggled while they are being set up or
     * after onDestroy. INVISIBLE keeps the grid's space in the layout, whereas GONE removes the
     * wait text entirely.
     */
    final void setLoading(boolean loading) {
        if(loading) {
            if(pleaseWait != null)
                pleaseWait.setVisibility(View.VISIBLE);
            if(appGrid != null)
                appGrid.setVisibility(View.INVISIBLE);
        } else {
            if(pleaseWait != null)
                pleaseWait.setVisibility(View.GONE);
            if(appGrid != null)
                appGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the result but does not finish; callers call finish themselves.
     */
    final void returnResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        saveState(bundle);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }

    /**
     * Returns false and stays open in three cases. First, the selection is empty and one is
     * required. Second, the app/services toggles are shown but neither is checked. Third, apps are
     * chosen while Utils.isRestricted() holds and the accessibility service is not running, in
     * which case a prompt is shown. An empty selection that is not required finishes normally.
     */
    private boolean tryFinish() {
        boolean ok = true;
        if(selection.getCount() == 0) {
            if(requireSelection) {
                ok = Utils.showWarning(this, 1355, new Object[0]);
                return ok;
            }
        } else {
            if((longClickEnabled || showServices) && !servicesButton.isChecked() && !appButton.isChecked()) {
                ok = Utils.showWarning(this, 1007, new Object[] {
                    appButton.getText(), servicesButton.getText()
                });
                return ok;
            }
            if(appButton.isChecked() && Utils.isRestricted() && !MyAccessibilityService.isRunning()) {
                AlertDialogBuilder.create(this, new ServicePromptListener(this), 1817, StringResources.getString(this, 981, new Object[0]), R.string.button_label_ok, R.string.button_label_no, -1, 0).show(this);
                ok = false;
            }
        }
        if(ok)
            finishWithResult();
        return ok;
    }

    final void finishWithResult() {
        // Cancelling the AsyncTask stops onPostExecute from running on an activity that is
        // finishing.
        if(loadTask != null)
            loadTask.cancel(true);
        returnResult();
        finish();
    }

    private boolean usesPackageLookup() {
        if(showInvert) {
            PackageManager pm = packageManager;
        }
        return false;
    }

    /**
     * Back goes through the same checks as the up button, so it may show a warning and keep the
     * activity open.
     */
    @Override
    public void onBackPressed() {
        tryFinish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateColumns();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default result is "cancelled". Only returnResult replaces it, so the cancel menu
        // item and a plain finish return no data.
        setResult(RESULT_CANCELED);
        packageManager = getPackageManager();
        inflater = LayoutInflater.from(this);
        setContentView(R.layout.appselect);
        pleaseWait = (TextView)findViewById(R.id.please_wait_text);
        pleaseWait.setText(StringResources.getString(this, 1419, new Object[0]));
        pleaseWait.setTextColor(AttrUtil.getColour(this, android.R.attr.textColorPrimary));
        invertButton = (ToggleButton)findViewById(R.id.button_invert);
        servicesButton = (ToggleButton)findViewById(R.id.button_services);
        appButton = (ToggleButton)findViewById(R.id.button_app);
        String servicesLabel = StringResources.getString(this, R.string.bl_services, new Object[0]);
        servicesButton.setTextOn(servicesLabel);
        servicesButton.setTextOff(servicesLabel);
        String appLabel = StringResources.getString(this, 741, new Object[0]);
        appButton.setTextOn(appLabel);
        appButton.setTextOff(appLabel);
        String invertLabel = StringResources.getString(this, 593, new Object[0]);
        invertButton.setTextOn(invertLabel);
        invertButton.setTextOff(invertLabel);
        iconView = new ImageView(this);
        allButton = (ToggleButton)findViewById(R.id.button_all);
        String allLabel = StringResources.getString(this, R.string.bl_all, new Object[0]);
        allButton.setTextOn(allLabel);
        allButton.setTextOff(allLabel);
        allButton.setChecked(allChecked);
        allButton.setOnClickListener(new AllToggleListener(this));

        appGrid = (GridView)findViewById(R.id.target_grid);
        appGrid.setOnItemClickListener(this);
        ActionBarUtil.setup(this, true).setTitle(StringResources.getString(this, 653, new Object[0]));
        // The launch extras are used on first start, and the saved bundle is used after
        // recreation.
        Bundle state;
        if(savedInstanceState == null)
            state = getIntent().getExtras();
        else
            state = savedInstanceState;
        restoreState(state);
        updateColumns();
        loadTargets(allChecked);
        // When Settings.isAllowExternal holds, the flag is cleared after the long-click listener
        // was attached. The listener then ignores long presses. Otherwise a hint is shown.
        if(longClickEnabled) {
            if(Settings.isAllowExternal(this))
                longClickEnabled = false;
            else
                AppUtil.showHint(this, 1609);
        }
    }

    /**
     * appGrid is set to null here, and that null is how a late AppLoadTask result detects the
     * closed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        appList = null;
        appGrid = null;
        packageManager = null;
        selection = null;
        inflater = null;
        invertButton = null;
        servicesButton = null;
        appButton = null;
        allButton = null;
        iconView = null;
        loadTask = null;
        pleaseWait = null;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AppListAdapter listAdapter = (AppListAdapter)parent.getAdapter();
        AppEntry entry = (AppEntry)listAdapter.getItem(position);

        Logger.debug("AS", "NAME:" + entry.activityName);
        Logger.debug("AS", "PKG:" + entry.packageName);

        // A tap toggles the entry: a selected activity is removed, and an unselected one is added
        // with its label.
        if(selection.contains(entry.packageName, entry.activityName))
            selection.remove(entry.packageName, entry.activityName);
        else
            selection.add(entry.packageName, entry.activityName, entry.label);
        // In pick-only mode the first tap returns at once, skipping the checks in tryFinish.
        // Otherwise the grid is redrawn to show the new state and kept at the tapped position.
        if(pickOnly) {
            returnResult();
            finish();
        } else {
            listAdapter.notifyDataSetChanged();
            appGrid.setSelection(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 5 is the cancel item added in onPrepareOptionsMenu. It finishes with the cancelled
        // result set in onCreate, while home goes through the checks in tryFinish.
        switch(item.getItemId()) {
        case 5:
            finish();
            break;
        case android.R.id.home:
            tryFinish();
            break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt from scratch on every prepare, so that items are not added twice.
        menu.clear();
        if(usesPackageLookup())
            ActionBarUtil.addIconItem(this, 8, iconView, menu);
        ActionBarUtil.addCancelItem(this, 5, menu);
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // This runs restoreState a second time with the saved bundle, after onCreate has already
        // applied it.
        restoreState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        saveState(state);
    }

    // builds the app list away from the UI thread and then shows it
    static class AppLoadTask extends AsyncTask<Boolean, Void, List> {
        private final AppSelect select;

        AppLoadTask(AppSelect select) {
            this.select = select;
        }

        @Override
        protected List doInBackground(Boolean... params) {
            // params[0] is the show_defaults flag given by loadTargets.
            return AppSelect.loadApps(select, select.packageManager, params[0].booleanValue());
        }

        @Override
        protected void onPostExecute(List apps) {
            // The activity may have been closed while the list was built.
            if(select.appGrid == null)
                return;
            select.appList = apps;
            select.appGrid.setAdapter(new AppListAdapter(select));
            // Re-enables the "all" toggle that loadTargets disabled while the list was loading.
            select.allButton.setClickable(true);
            select.setLoading(false);
        }
    }

    // the "all" toggle lists the DEFAULT-category activities too
    static class AllToggleListener implements View.OnClickListener {
        private final AppSelect select;

        AllToggleListener(AppSelect select) {
            this.select = select;
        }

        public void onClick(View v) {
            // allChecked is static, so the choice also sets the toggle and list the next time the
            // activity opens.
            allChecked = select.allButton.isChecked();
            select.loadTargets(allChecked);
        }
    }

    // a long press offers the package's activities
    static class AppLongClickListener implements AdapterView.OnItemLongClickListener {
        private final AppSelect select;

        AppLongClickListener(AppSelect select) {
            this.select = select;
        }

        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            // Returning false leaves the press unhandled when long clicks were switched off after
            // the listener was attached.
            if(!select.longClickEnabled)
                return false;
            AppEntry entry = (AppEntry)parent.getAdapter().getItem(position);
            showActivities(select, entry.packageName, entry.label);
            return true;
        }
    }

    // adds the activity picked from a package's list to the selection
    static class ActivityPickListener extends Handler {
        private final AppSelect select;
        private final List activities;
        private final String label;
        private final String[] details;
        private final String[] names;
        private final String packageName;

        ActivityPickListener(AppSelect select, List activities, String label, String[] details, String[] names, String packageName) {
            // Messages are handled on the main looper, so the selection and grid are changed on
            // the UI thread.
            super(Looper.getMainLooper());
            this.select = select;
            this.activities = activities;
            this.label = label;
            this.details = details;
            this.names = names;
            this.packageName = packageName;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what is used as the index into activities and into the parallel names and
            // details arrays built by showActivities.
            ResolveInfo info = (ResolveInfo)activities.get(msg.what);
            // An empty description is replaced by the package label and the short activity name.
            // For example, "Maps" and "Main" give "Maps / Main".
            String activityLabel = details[msg.what].length() > 0 ? details[msg.what] : label + " / " + names[msg.what];
            // Unlike a tap, a pick here only adds and never removes an activity that is already
            // selected.
            if(!select.selection.contains(packageName, info.activityInfo.name))
                select.selection.add(packageName, info.activityInfo.name, activityLabel);
            if(select.pickOnly)
                select.finishWithResult();
            else
                ((AppListAdapter)select.appGrid.getAdapter()).notifyDataSetChanged();
        }
    }

    // OK opens the accessibility settings, where the app's service can be switched on
    static class ServicePromptListener implements DialogInterface.OnClickListener {
        private final AppSelect select;

        ServicePromptListener(AppSelect select) {
            this.select = select;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button opens the settings. The picker stays open either way,
            // because tryFinish returned false.
            if(which == DialogInterface.BUTTON_POSITIVE)
                select.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }
}
