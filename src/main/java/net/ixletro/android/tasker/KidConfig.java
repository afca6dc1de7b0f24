/*
 * Runs a settings screen for building an app from project 0 of a ProfileStore, which is decoded
 * from the byte array under "d" (from the intent, or from the saved bundle on restore). onCreate
 * lays out one row per params entry and fills an extras container with rows for features, required
 * permissions, editable permissions and plugins. Back and home both run validateAndSave, which
 * checks the fields, builds a new EntityConfig from the rows and the extras' tags, and returns it
 * as text under "b" before finishing. If the name of an already named config changes, it first
 * asks for confirmation through ConfirmListener. The store, project and extrasContainer are shared
 * across these steps; onSaveInstanceState writes the store back under "d" so that onCreate can
 * rebuild it.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class KidConfig extends HasArgsEdit 
{
    /**
     * Row metadata shared by every instance: onCreate reads each row's type, label and value from
     * it, validateAndSave passes it to checkParams, and setAdvancedVisible uses its size as the
     * row count.
     */
    protected static final ParamMeta params = new ParamMeta(6, 1, 1406, "t:1", 0, -1, 1068, 1, 198, "t:1", 0, -1, 1537, 1, 1252, "let:1:?", 0, -1, 842, 1, 869, "m:1", 0, -1, 1042, 3, 213, "", 0, -1, -1, 0, 1985, "", 0, -1, 1509, 3, 434, "", 0, -1, 204);
    /**
     * Project 0 of the store; its config supplies the starting values, the key shown in the title
     * and the original name used to detect a rename.
     */
    Project project;
    ProfileStore store;
    /**
     * True when the plugin-derived permissions already held WRITE_EXTERNAL_STORAGE before the
     * flagged box added it; validateAndSave then keeps a typed storage permission even for an
     * unflagged config.
     */
    private boolean hadStoragePermission;
    /**
     * Holds the label rows, the "f" feature rows, the untagged read-only permission rows, the "p"
     * edit rows, the plus row and the "plugintag" rows; validateAndSave reads them back by their
     * tags, and child order is the order they were added.
     */
    LinearLayout extrasContainer;
    
    private void addLabelRow(LayoutInflater inflater, int id, int helpId)
    {
        // The row gets no tag, so validateAndSave skips it when scanning the container.
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.arg_label_with_help, (ViewGroup)null);
        TextView textView = (TextView)layout.findViewById(R.id.label);
        textView.setText(StringResources.getString(this, id, new Object[0]));
        extrasContainer.addView(layout);
        ImageView buttonHelp = (ImageView)layout.findViewById(R.id.button_help);
        // The help button is given both the label id and the help id for its listener.
        buttonHelp.setOnClickListener(new HelpClickListener(this, id, helpId));
    }
    
    /**
     * The row tag decides how validateAndSave treats the row: "f" saves the check state under key,
     * a "plugintag" prefix records a plugin, and null makes it display-only.
     */
    private void addFeatureRow(LayoutInflater inflater, String rowTag, String key, String label, boolean checked, boolean enabled)
    {
        LinearLayout linearlayout = (LinearLayout)inflater.inflate(R.layout.kid_feature_row, (ViewGroup)null);
        linearlayout.setTag(rowTag);
        TextView textview = (TextView)linearlayout.findViewById(R.id.feature_label);
        CheckBox checkbox = (CheckBox)linearlayout.findViewById(R.id.feature_checkbox);
        textview.setText(label);
        // The key rides on the label's tag, because validateAndSave reads it from there to call
        // setFeature.
        if(key != null)
            textview.setTag(key);
        if(rowTag != null)
            linearlayout.setTag(rowTag);
        checkbox.setChecked(checked);
        // Permission rows pass false here, so the user sees them but cannot change them.
        checkbox.setEnabled(enabled);
        extrasContainer.addView(linearlayout);
    }
    
    // Lists the project's tasks alphabetically and lets the user pick one.
    static void showTaskPicker(KidConfig config)
    {
        // The picked task name arrives at TaskPickedListener as the message object and is written
        // into the target field.
        config.showTasks(new TaskPickedListener(config), config.store);
    }
    
    static void deliverConfig(KidConfig config, EntityConfig entityConfig)
    {
        // Used by ConfirmListener once a rename is accepted; it only sets the result, so the
        // caller still has to finish.
        config.returnConfig(entityConfig);
    }
    
    static void applyAdvancedVisible(KidConfig config, boolean flag)
    {
        // Used by AdvancedToggleListener with the check box's new state.
        config.setAdvancedVisible(flag);
    }
    
    private void returnConfig(EntityConfig entityConfig)
    {
        // The result carries only the text of entry 0 under extra "b".
        Intent intent = (new Intent()).putExtra("b", entityConfig.pack(0).toText(0));
        // Only sets the result; every caller follows it with finish().
        setResult(RESULT_OK, intent);
    }
    
    private void setAdvancedVisible(boolean visible)
    {
        int visibility;
        if(visible)
            visibility = View.VISIBLE;
        else
            visibility = View.GONE;
        // Rows from index 5 upward count as advanced; rows 0 to 4 stay visible.
        for(int j = 5; j < params.size(); j++)
            argRows[j].setVisibility(visibility);
        
        // All of the feature, permission and plugin rows follow the advanced toggle, because they
        // live in this container.
        extrasContainer.setVisibility(visibility);
        // Saving the choice under "kadv" lets the next onCreate restore it; commit writes it
        // synchronously.
        Editor editor = Utils.getPrefs(this).edit();
        editor.putBoolean("kadv", visible);
        editor.commit();
    }
    
    /**
     * Returns false only while the rename confirmation is pending. On any validation failure
     * newConfig is null, a message is shown and the screen stays open, even though true is
     * returned.
     */
    private boolean validateAndSave()
    {
        String origName = null;
        boolean validationOk = true;
        boolean goBack;
        EntityConfig newConfig;
        // checkParams runs first; when it fails, none of the checks below run and no message is
        // shown from this method.
        if(!checkParams(this, params))
        {
            newConfig = null;
        } else
        {
            String name = Utils.getText(argEdits[0]);
            String url = Utils.getText(argEdits[2]);
            String taskName = Utils.getText(argEdits[3]);
            String interval = Utils.getText(argEdits[5]);
            int intervalNum = Utils.parseInt(interval);
            // The task is resolved from the name typed in row 3, so an edited or picked name must
            // match a task in the store.
            int taskId = store.findTaskId(taskName);
            // package-style name: lower case, at least two parts, no part purely numeric
            boolean nameOk = false;
            // A valid name is lower case, starts with a letter, has no empty part, and does not
            // start with the reserved "net.ixletro" prefix. For example "com.example.app"
            // passes, "com.123.app" fails on its all-digit part, and "myapp" fails because it
            // needs at least two dot-separated parts.
            if(name.matches("^[\\.a-z0-9_]+$") && name.matches("^[a-z].*") && !name.matches(".*\\.\\..*") && !name.startsWith("net.ixletro") && !name.startsWith(".") && !name.endsWith("."))
            {
                // split takes a regex, so the dot is quoted; a bare "." would match every
                // character and leave no parts.
                String words[] = name.split(Pattern.quote("."));
                if(words.length >= 2)
                {
                    nameOk = true;
                    for(String word : words)
                    {
                        // A part only has to start with a digit to fail, so "com.app.2go" is
                        // rejected as well.
                        if(word.matches("^[0-9].*"))
                        {
                            nameOk = false;
                            break;
                        }
                    }
                }
            }
            // The checks run in order, and the first failure shows a single message and stops.
            if(!nameOk)
            {
                Utils.showMessage(this, 1053, new Object[0]);
                newConfig = null;
            } else
            if(!project.accepts(taskId))
            {
                Utils.showMessage(this, 984, new Object[0]);
                newConfig = null;
            } else 
            if(store.hasType(0, ElementType.MAP) && url.length() == 0)
            {
                Utils.showMessage(this, 170, new Object[] {
                    StringResources.getString(this, params.getLabel(2), new Object[0])
                });
                newConfig = null;
            } else 
            if(intervalNum < 14)
            {
                Utils.showMessage(this, 1561, new Object[] {
                    StringResources.getString(this, params.getLabel(5), new Object[0]), Integer.valueOf(14)
                });
                newConfig = null;
            } else
            {
                newConfig = new EntityConfig();
                newConfig.setName(name);
                newConfig.setDescription(Utils.getText(argEdits[1]));
                newConfig.setInterval(intervalNum);
                newConfig.setTaskId(taskId);
                // Check box 6 is the flagged setting; it also decides, below, whether a typed
                // storage permission is kept.
                newConfig.setFlagged(argCheckBoxes[6].isChecked());
                if(url.length() > 0)
                    newConfig.setUrl(url);
                EntityConfig origConfig = project.getConfig();
                if(origConfig != null)
                    newConfig.addPermission(origConfig.getKey());
                // Row tags drive the save: untagged label rows, the plus row and the display-only
                // permission rows are skipped.
                for(int j = 0; j < extrasContainer.getChildCount(); j++)
                {
                    View child = extrasContainer.getChildAt(j);
                    String tag = (String)child.getTag();
                    if(tag != null)
                        if("f".equals(tag))
                        {
                            CheckBox checkbox = (CheckBox)child.findViewById(R.id.feature_checkbox);
                            TextView textview = (TextView)child.findViewById(R.id.feature_label);
                            newConfig.setFeature((String)textview.getTag(), checkbox.isChecked());
                        } else
                        if("p".equals(tag))
                        {
                            EditText edittext = (EditText)child.findViewById(R.id.edittext);
                            String permission = edittext.getText().toString();
                            // Empty rows are dropped. WRITE_EXTERNAL_STORAGE survives only if the
                            // new config is flagged or plugins already needed it; for example, an
                            // unflagged config without plugin storage loses it.
                            if(!TextUtils.isEmpty(permission) && (!"android.permission.WRITE_EXTERNAL_STORAGE".equals(permission) || newConfig.isFlagged() || hadStoragePermission))
                                newConfig.addPermission(permission);
                        } else
                        if(tag.startsWith("plugintag"))
                        {
                            // "plugintag" is nine characters long, so "plugintagX" yields the
                            // plugin id "X".
                            String pluginId = tag.substring(9);
                            CheckBox pluginBox = (CheckBox)child.findViewById(R.id.feature_checkbox);
                            // A plugin's box starts checked when the config lacks that plugin, so
                            // a tag records each plugin the user left unchecked, and the next
                            // onCreate shows it unchecked again.
                            if(!pluginBox.isChecked())
                                newConfig.addPluginTag(pluginId);
                        }
                }
            }
        }
        if(newConfig != null)
        {
            EntityConfig origConfig = project.getConfig();
            // The rename question arises only when the project already had a config with a name; a
            // first save returns at once.
            if(origConfig != null && origConfig.getName() != null)
            {
                String newName = newConfig.getName();
                if(origConfig != null)
                    origName = origConfig.getName();
                // The comparison is null-safe: a null new name counts as changed only if the
                // original name was not null.
                boolean nameChanged = newName == null ? origName != null : !newName.equals(origName);
                if(nameChanged)
                {
                    // ask before changing the name of an existing app
                    AlertDialogBuilder.showConfirm(this, new ConfirmListener(this, newConfig, origConfig), 1540);
                    goBack = false;
                } else
                {
                    returnConfig(newConfig);
                    finish();
                    goBack = true;
                }
            } else
            {
                returnConfig(newConfig);
                finish();
                goBack = true;
            }
        } else
        {
            goBack = true;
        }
        // haveData is true exactly when a new config was built.
        Logger.log("KidConfig", (new StringBuilder()).append("saveAndExit: ok: ").append(goBack).append(" haveData: ").append(newConfig == null ? false : validationOk).toString());
        return goBack;
    }
    
    public final void addEditRow(LayoutInflater inflater, String rowTag, String text, int index)
    {
        LinearLayout linearlayout = (LinearLayout)inflater.inflate(R.layout.edittext_minus_row, (ViewGroup)null);
        EditText edittext = (EditText)linearlayout.findViewById(R.id.edittext);
        ImageButton imagebutton = (ImageButton)linearlayout.findViewById(R.id.button_minus);
        imagebutton.setVisibility(View.VISIBLE);
        // The minus button removes this whole row, so the permission is absent at the next save.
        imagebutton.setOnClickListener(new MinusClickListener(this, linearlayout));
        edittext.setHint(StringResources.getString(this, 303, new Object[0]));
        Utils.setText(edittext, text);
        // The "p" tag is what makes validateAndSave read this row as a permission.
        if(rowTag != null)
            linearlayout.setTag(rowTag);
        if(index == -1)
            extrasContainer.addView(linearlayout);
        else
        {
            extrasContainer.addView(linearlayout, index);
            edittext.requestFocus();
        }
    }
    
    public void onBackPressed()
    {
        // super is not called, so back leaves the screen only when validateAndSave finishes it; a
        // failed check keeps the user here.
        validateAndSave();
    }
    
    public void onClick(View view)
    {
    }
    
    public void onCreate(Bundle bundle)
    {
        super.onCreateWithLayout(bundle, R.layout.arglist);
        setupTouch((MyScrollView)findViewById(R.id.content_scroller));
        // The rows are built before the loop below indexes the row arrays by param position.
        buildArgLayouts(params.size(), 66603);
        extrasContainer = (LinearLayout)findViewById(R.id.extras_container);
        byte data[];
        LayoutInflater inflater;
        Set extraFeatures;
        // On restore, the bundle's "d" holds what onSaveInstanceState encoded, and it takes
        // priority over the intent's original data.
        if(bundle == null)
            data = getIntent().getByteArrayExtra("d");
        else
            data = bundle.getByteArray("d");
        store = new ProfileStore();
        store.init(this, "KidConfig", ByteCodec.decode(data));
        project = store.getProject(0);
        boolean hasMap = store.hasType(0, ElementType.MAP);
        boolean showUrl;
        // The URL row is shown only when the project has a MAP or WEB element.
        if(!hasMap && !store.hasType(0, ElementType.WEB))
            showUrl = false;
        else
            showUrl = true;
        for(int i = 0; i < params.size(); i++)
        {
            String title = StringResources.getString(this, params.getLabel(i), new Object[0]);
            boolean showEditText = false;
            boolean showCheckBox = false;
            boolean showHint = false;
            switch(params.getType(i))
            {
            // Type 0 is a one-line numeric field of at most 10 characters, type 1 a one-line text
            // field, and type 3 a check box; any other type shows only the label.
            case 0:
                argEdits[i].setLines(1);
                argEdits[i].setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(10)
                });
                SystemServices.setInputType(argEdits[i], InputType.TYPE_CLASS_NUMBER);
                showEditText = true;
                break;

            case 1:
                argEdits[i].setLines(1);
                showEditText = true;
                // Row 2 gets no hint when a map makes the URL mandatory; other text rows show a
                // hint when their param value is non-empty.
                if(i == 2 && hasMap)
                    showHint = false;
                else
                    showHint = !StringUtil.isEmpty(params.getValue(i));
                break;

            case 3:
                showCheckBox = true;
                break;

            default:
                break;
            }
            String hintString = "";
            if(showHint)
                hintString = StringResources.getString(this, 303, new Object[0]);
            argEdits[i].setHint(hintString);
            labels[i].setText(title);
            labels[i].setVisibility(View.VISIBLE);
            argEdits[i].setVisibility(showEditText ? View.VISIBLE : View.GONE);
            chooseButtons[i].setVisibility(View.GONE);
            argCheckBoxes[i].setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            // Called once per row after its views are set, so it sees the final field and box
            // visibility.
            updateArgVisibility(i);
        }

        argCheckBoxes[4].setOnClickListener(new AdvancedToggleListener(this));
        chooseButtons[3].setVisibility(View.VISIBLE);
        chooseButtons[3].setOnClickListener(new PickTargetListener(this));
        chooseButtons[5].setVisibility(View.VISIBLE);
        chooseButtons[5].setOnClickListener(new PickIntervalListener(this));
        argRows[2].setVisibility(showUrl ? View.VISIBLE : View.GONE);
        EntityConfig config = project.getConfig();
        // Without a saved config, a fresh one supplies the defaults, and its key is used in the
        // title.
        if(config == null)
            config = new EntityConfig();
        argCheckBoxes[6].setChecked(config.isFlagged());
        if(config.getName() != null)
            Utils.setText(argEdits[0], config.getName());
        if(config.hasDescription())
            Utils.setText(argEdits[1], config.getDescription());
        if(showUrl && config.hasUrl())
            Utils.setText(argEdits[2], config.getUrl());
        // The shown interval is raised to the minimum, so a stored 5 appears as 14 and passes
        // validation unedited.
        Utils.setText(argEdits[5], String.valueOf(Math.max(config.getInterval(), 14)));
        setTitle(StringResources.getString(this, 567, new Object[] {
            (new StringBuilder()).append(project.getName()).append(" [").append(config.getKey()).append("]").toString()
        }));
        String taskName = store.getTaskName(config.getTaskId());
        // With no stored task, a store of one task falls back to the project's first task.
        // Otherwise the field is left empty.
        if(taskName == null)
            if(store.getTaskCount() == 1)
                taskName = store.getTaskName(project.getTaskIds().get(0));
            else
                taskName = "";
        Utils.setText(argEdits[3], taskName);
        // With a single task there is nothing to choose, so the target row is hidden while still
        // holding that task's name.
        if(store.getTaskCount() == 1)
            argRows[3].setVisibility(View.GONE);
        inflater = LayoutInflater.from(this);
        // Plugins are loaded before features, permissions and plugin rows are collected from the
        // store.
        store.loadPlugins();
        extraFeatures = UpdateChecker.collectFeatures(store, config.isFlagged());
        if(extraFeatures.size() > 0)
        {
            addLabelRow(inflater, 228, 1959);
            String feature;
            // Drops the first 17 characters of the feature and turns dots into spaces for the label.
            // A feature without a stored setting defaults to enabled.
            for(Iterator it = extraFeatures.iterator(); it.hasNext(); addFeatureRow(inflater, "f", feature, Utils.toTitle(feature.substring(17)).replace('.', ' '), config != null && config.hasFeatureSetting(feature) ? config.getFeatureSetting(feature) : true, true))
                feature = (String)it.next();

        }
        Set requiredPermissions = UpdateChecker.collectPermissions(store, false);
        // Read before the flagged config adds storage below, so it reflects only what the plugins
        // require.
        hadStoragePermission = requiredPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE");
        if(config.isFlagged())
            requiredPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        if(requiredPermissions.size() > 0)
        {
            // Required permissions appear checked and disabled with untagged rows, so they are
            // shown but never saved from here.
            addLabelRow(inflater, 1520, 2059);
            String permission;
            for(Iterator it = requiredPermissions.iterator(); it.hasNext(); addFeatureRow(inflater, null, permission, DeviceUtil.label(permission), true, false))
                permission = (String)it.next();

        }
        // The permission heading is always added, so the plus row has a section even when there
        // are no stored permissions.
        addLabelRow(inflater, 1481, 960);
        if(config.hasPermissions())
        {
            String desiredPermission;
            for(Iterator it = config.getPermissions().iterator(); it.hasNext(); addEditRow(inflater, "p", desiredPermission, -1))
                desiredPermission = (String)it.next();

        }
        // The plus row is added after the stored permissions, so rows added through it are
        // inserted just above it.
        ViewGroup buttonLayout = (ViewGroup)inflater.inflate(R.layout.button_plus_row, null);
        ImageButton buttonPlus = (ImageButton)buttonLayout.findViewById(R.id.button_plus);
        buttonPlus.setOnClickListener(new PlusClickListener(this, buttonLayout, inflater));
        extrasContainer.addView(buttonLayout);
        getPackageManager();
        HashMap extraPlugins = store.getPlugins(false);
        if(extraPlugins.size() > 0)
        {
            addLabelRow(inflater, 321, 1022);
            for(Iterator it = extraPlugins.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                String pluginLabel = (String)entry.getValue();
                // The box is checked when the config does not have the plugin, which is the
                // inverse that validateAndSave reads back.
                addFeatureRow(inflater, (new StringBuilder()).append("plugintag").append((String)entry.getKey()).toString(), null, pluginLabel, !config.hasPlugin((String)entry.getKey()), true);
            }

        }
        setHelpButtons(this, params);
        // Restored last, once every row exists, so hiding reaches the whole extras container and
        // the advanced rows.
        boolean advanced = Utils.getPrefs(this).getBoolean("kadv", false);
        argCheckBoxes[4].setChecked(advanced);
        setAdvancedVisible(advanced);
    }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.addMenuItems(menu, 345, -1);
    }
    
    public void onDestroy()
    {
        super.onDestroy();
        // References are cleared so listeners left holding this activity do not keep the store
        // alive.
        project = null;
        store = null;
        extrasContainer = null;
    }
    
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean consume = true;
        // Item 6 finishes without validating or setting a result; home saves like back; anything
        // else goes to the help handler.
        if(menuitem.getItemId() == 6)
        {
            finish();
        } else
        if(menuitem.getItemId() == android.R.id.home)
            validateAndSave();
        else
            consume = super.onHelpItem(menuitem, null, "appcreation.html");
        return consume;
    }
    
    public void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
    }
    
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The store's project 0 bytes are encoded under the same "d" key that onCreate reads from
        // the bundle.
        bundle.putByteArray("d", ByteCodec.encode(store.getProjectStore(0).getBytes(0)));
    }
    
    public void onStartTrackingTouch(SeekBar seekbar)
    {
    }
    
    public void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    // the advanced box shows or hides the advanced rows
    static class AdvancedToggleListener implements View.OnClickListener
    {
        private final KidConfig config;

        AdvancedToggleListener(KidConfig config)
        {
            this.config = config;
        }

        public void onClick(View view)
        {
            // The check box has already toggled when this runs, so its state is the new
            // visibility.
            applyAdvancedVisible(config, ((CheckBox) view).isChecked());
        }
    }

    // the answer to renaming an existing app: OK returns the new config
    static class ConfirmListener implements DialogInterface.OnClickListener
    {
        private final KidConfig config;
        private final EntityConfig newConfig;
        private final EntityConfig origConfig;

        ConfirmListener(KidConfig config, EntityConfig newConfig, EntityConfig origConfig)
        {
            this.config = config;
            this.newConfig = newConfig;
            this.origConfig = origConfig;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // Only the positive button acts; any other answer leaves the screen open with the
            // edits in place.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                Logger.log("KidConfig", "renamed: " + origConfig.getName() + " -> " + newConfig.getName());
                deliverConfig(config, newConfig);
                config.finish();
            }
        }
    }

    // the picked task becomes the app's target (row 3)
    static class TaskPickedListener extends Handler
    {
        private final KidConfig config;

        TaskPickedListener(KidConfig config)
        {
            this.config = config;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The message object is the picked task's name, written where validateAndSave looks it
            // up.
            Utils.setText(config.argEdits[3], (String) msg.obj);
        }
    }

    // removes a permission row
    static class MinusClickListener implements View.OnClickListener
    {
        private final KidConfig config;
        private final LinearLayout row;

        MinusClickListener(KidConfig config, LinearLayout row)
        {
            this.config = config;
            this.row = row;
        }

        public void onClick(View view)
        {
            // Removes the whole row from the container, so its permission is not saved.
            config.extrasContainer.removeView(row);
        }
    }

    // the interval's choose button: a list of usual intervals (minutes) for row 5
    static class PickIntervalListener implements View.OnClickListener
    {
        /**
         * Every choice is at least the 14-minute minimum, so a picked interval always passes that
         * check.
         */
        static final String[] INTERVALS = { "15", "30", "60", "120", "360", "720", "1440" };

        private final KidConfig config;

        PickIntervalListener(KidConfig config)
        {
            this.config = config;
        }

        public void onClick(View view)
        {
            ChoiceDialogBuilder.create(config, new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // msg.what is the index of the chosen item in INTERVALS.
                    Utils.setText(config.argEdits[5], INTERVALS[msg.what]);
                }
            }, params.getLabel(5)).setItems(INTERVALS).show(config);
        }
    }

    // the target's choose button: the task picker
    static class PickTargetListener implements View.OnClickListener
    {
        private final KidConfig config;

        PickTargetListener(KidConfig config)
        {
            this.config = config;
        }

        public void onClick(View view)
        {
            showTaskPicker(config);
        }
    }

    // adds an empty permission row just above the plus row
    static class PlusClickListener implements View.OnClickListener
    {
        private final KidConfig config;
        private final ViewGroup buttonRow;
        private final LayoutInflater inflater;

        PlusClickListener(KidConfig config, ViewGroup buttonRow, LayoutInflater inflater)
        {
            this.config = config;
            this.buttonRow = buttonRow;
            this.inflater = inflater;
        }

        public void onClick(View view)
        {
            // Inserting at the plus row's current index places the new row directly above it,
            // however many rows were added or removed.
            config.addEditRow(inflater, "p", "", config.extrasContainer.indexOfChild(buttonRow));
        }
    }
}
