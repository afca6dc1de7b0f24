/*
 * Runs the settings screen: four tabbed pages in a ViewPager whose widgets are filled from the
 * shared preferences, checked and written back when the user leaves. It also offers static helpers
 * that other code calls to read single settings. onCreate builds the pager and tabs, takes a
 * Bundle snapshot of every preference and records whether a lock code already exists. The bind and
 * load methods then wire and fill the widgets; the ones that take a ScrollView skip views that are
 * not on the page being handled. Widget listeners OR bits into the static changedFlags, which
 * callers read through getChangedFlags. saveSettings validates the numeric fields and their
 * cross-limits, commits only when all of them pass, notifies MonitorService of each key that
 * differs from the snapshot, and finishes with RESULT_OK, while Cancel writes the snapshot back
 * instead.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Implements the sensor, click, spinner and seek bar listener interfaces itself, so one instance
 * receives every widget event and tells the sources apart by the view or its id.
 */
public class Settings extends MyActivity
implements SensorEventListener, View.OnClickListener,
AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener
{
		/**
		 * String numbers for the hide-status-bar spinner; the selected position 0..3 is stored as
		 * hideStatusBar and read by applyStatusBarVisibility, where 1 means only the scene
		 * editors, 2 only landscape, 3 always and 0 never.
		 */
		static final int [] hideStatusBarOptions  = {295, 803, 156, 374};
    /**
     * String numbers for the five drag mode choices; the selected position is stored as dragMode.
     */
    static final int [] dragModeOptions = {1551, 1760, 386, 1170, 983};
    /**
     * One entry per tab; its length sets how many action bar tabs onCreate adds, and tabTitles is
     * read at the same indexes.
     */
    private static final int [] tabLayoutIds = {R.id.tab_one_layout, R.id.tab_two_layout, R.id.tab_three_layout, R.id.tab_four_layout};
		/**
		 * Page layouts for the pager; onCreate sets the offscreen limit to length minus 1, so the
		 * pager keeps every page once it has been created, and the activity-wide findViewById
		 * calls can reach widgets on any page.
		 */
		static final int [] pageLayouts = {R.layout.settings_ui, R.layout.settings_monitor, R.layout.settings_action, R.layout.settings_misc};
    /**
     * Tab title string numbers, by index of tabLayoutIds.
     */
    private static final int [] tabTitles = {1615, 1418, 1631, 884};
    
		/**
		 * Bit set of the kinds of settings changed in this run. It is static so other code can
		 * read it through getChangedFlags, and onCreate resets it to 0. This class sets 1 from the
		 * text size bar; 2 from the monitor foreground box, the pulldown spinner, calibration,
		 * check-time edits and the icon choice; 4 from the logging boxes; 8 from show enable; 0x10
		 * language; 0x20 orientation; 0x40 change tracking; 0x80 theme; 0x100 beginner mode; and
		 * 0x200 drag mode.
		 */
		static int changedFlags = 0;
		
    /**
     * Check box view ids. Index i pairs with checkBoxDefaults[i] and checkBoxKeys[i], and onClick
     * and saveSettings address some boxes by fixed index (0, 2, 3, 4, 8, 9, 14, 17, 21), so
     * inserting an entry shifts those meanings.
     */
    private static final int [] checkBoxIds = {
			R.id.extra_logging_checkbox,
			R.id.docs_online_checkbox,
			R.id.debugsd_checkbox,
			R.id.logging_enable_checkbox,
			R.id.monitor_fore_checkbox,
			R.id.workaround_checkbox,
			R.id.wakeup_checkbox,
			R.id.toast_enable_checkbox,
			R.id.tips_checkbox,
			R.id.lock_all_checkbox,
			R.id.haptic_checkbox,
			R.id.allow_ext_checkbox,
			R.id.ask_profile_checkbox,
			R.id.animations_checkbox,
			R.id.show_enable_checkbox,
			R.id.confirm_context_and_task_deletes_checkbox,
			R.id.confirm_profile_deletes_checkbox,
			R.id.beginner_mode_checkbox,
			R.id.factory_external_cache_checkbox,
      R.id.save_memory_checkbox,
      R.id.new_cell_api_checkbox,
      R.id.monitor_not_actions_checkbox,
      R.id.android_backup_checkbox,
      R.id.sm_checkbox
		};
			
		/**
		 * Value loadCheckBoxes shows when the key at the same index is not stored yet; the static
		 * readers below use the same defaults.
		 */
		private static final boolean [] checkBoxDefaults = {
			false,
			false,
			false,
			false,
			true,
			false,
			false,
			true,
			true,
			false,
			true,
			false,
			false,
			true,
			true,
			true,
			true,
			false,
			false,
			true,
      false,
			true,
			false,
			false
		};
			
		/**
		 * Preference key each box is loaded from and saved to, by the same index.
		 */
		private static final String [] checkBoxKeys = {
			"leEnle",
			"avo",
			"dsd",
			"lEnable",
			"mFn",
			"workForLoc",
			"wakeForLoc",
			"tEnable",
			"tpEn",
			"lae",
			"sHapt",
			"aExt",
			"apn",
			"anm",
			"pen",
			"lPEna",
			"lPdta",
			"beginnerMode",
			"fExtCache",
	    "saveMemory",
	    "newCellApi",
	    "notactions",
	    "androidBackups",
	    "sigmotion"
		};	
	/**
	 * Divider views that applyDividerColor paints in the theme's divider colour.
	 */
	private static final int [] dividerIds = {
    R.id.settings_divider_lock,
    R.id.settings_divider_localization,
    R.id.settings_divider_ui_profile_list_view,
    R.id.settings_divider_ui_general,
    R.id.settings_divider_monitor_general,
    R.id.settings_divider_screen_off,
    R.id.settings_divider_screen_off_or_on,
    R.id.settings_divider_screen_on,
    R.id.settings_divider_gestures,
    R.id.settings_divider_debug,
    R.id.settings_divider_factory
  };

	/**
	 * Rows shown only while UpdateChecker reports it is enabled.
	 */
	private static final int [] factoryDividerIds = {
    R.id.settings_divider_factory,
    R.id.factory_external_cache_layout
  };
		
	/**
	 * Views hidden while beginner mode is on; collectDependentViews copies them into
	 * dependentViews at the same indexes.
	 */
	static final int [] toggleLayoutIds = {
		R.id.ask_profile_layout,
		R.id.confirm_context_and_task_deletes_layout,
		R.id.confirm_profile_deletes_layout,
		R.id.orientation_layout,
		R.id.hide_status_bar_layout,
		R.id.show_enable_layout,
		R.id.auto_collapse_layout,			
    R.id.settings_divider_lock,
		R.id.lock_code_layout,
		R.id.lock_all_layout,
    R.id.settings_divider_screen_on,
    R.id.settings_divider_screen_off_or_on,
    R.id.launch_check_time_layout,
		R.id.custom_not_task_layout,
		R.id.wifi_check_time_layout,
		R.id.bt_check_time_layout,
		R.id.gps_check_time_layout,
		R.id.loc_check_time_layout,
		R.id.gps_check_timeout_layout,
		R.id.off_check_time_layout,
		R.id.off_check_timeout_layout,
		R.id.wifi_check_timeout_layout,
		R.id.bt_check_timeout_layout,
		R.id.gesture_match_sample_rate_initial_layout,
		R.id.gesture_match_radius_layout,
		R.id.gesture_match_reset_time_layout,
		R.id.orientation_state_sensitivity_layout,
		R.id.max_tasks_layout,
		R.id.change_track_layout,
		R.id.debugsd_layout,
		R.id.logging_enable_layout,			
		R.id.extra_loggin_layout
		};		
		
	/**
	 * Label string numbers paired by index with labelViewIds; one entry is chosen between two
	 * numbers by Utils.useAltLabels when the class is initialised.
	 */
	private static final int [] labelStringIds = {
			129, 828, 1795, 1409, 1409, 664, 348, 523, 1100, 1554,
			R.string.app_factory_name,
			1100, 1215, 669, 533, 1188, 951, 784, 1708, 74,
			1963, 1300, 319, 862, 835, 338, 1945, 1961, 1638, 1822,
			1691, 1568, 1869, 526, 770, 1665,
			Utils.useAltLabels() ? 123 : 1005,
			723, 575, 847,
			32, 1696, 89, 516, 1043, 547, 1107, 1543, 1490, 1340,
			2013, 652, 106, 1058, 1719, 827, 119, 959, 413, 964,
			135, 166, 1, 1815, 961, 1639, 1796, 1535, 487, 1748,
			1916, 134, 1488, 1618
	};
		
	/**
	 * Label views that setLabelTexts fills and getPageLabels reads; view i takes
	 * labelStringIds[i].
	 */
	private static final int [] labelViewIds = {
    R.id.settings_divider_lock,
    R.id.settings_divider_localization,
    R.id.settings_divider_ui_profile_list_view,
    R.id.settings_divider_ui_general,
    R.id.settings_divider_monitor_general,
    R.id.settings_divider_screen_off_or_on,
    R.id.settings_divider_screen_off,
    R.id.settings_divider_screen_on,
    R.id.settings_divider_gestures,
    R.id.settings_divider_debug,
    R.id.settings_divider_factory,
    R.id.settings_accel_when_off_label,
    R.id.settings_prox_when_off_label,
    R.id.settings_light_when_off_label,
    R.id.settings_magnet_when_off_label,
    R.id.settings_pressure_when_off_label,
    R.id.settings_step_when_off_label,
    R.id.settings_temp_when_off_label,
    R.id.settings_humidity_when_off_label,
    R.id.settings_profile_textsize_label,
    R.id.settings_show_enable_label,
    R.id.settings_ask_profile_label,
    R.id.settings_confirm_context_and_task_deletes_label,
    R.id.settings_confirm_profile_deletes_label,
    R.id.settings_auto_collapse_label,
    R.id.settings_animations_label,
    R.id.settings_haptic_label,
    R.id.settings_tips_label,
    R.id.settings_orientation_label,
    R.id.settings_orientation_state_sensitivity_label,
    R.id.settings_lock_code_label,
    R.id.settings_lock_all_label,
    R.id.settings_lang_label,
    R.id.settings_monitor_fore_label,
    R.id.settings_monitor_trans_label,
    R.id.settings_custom_pulldown_label,
    R.id.settings_launch_check_time_label,
    R.id.settings_custom_not_task_label,
    R.id.settings_wifi_check_time_label,
    R.id.settings_bt_check_time_label,
    R.id.settings_gps_check_time_label,
    R.id.settings_loc_check_time_label,
    R.id.settings_gps_check_timeout_label,
    R.id.settings_off_check_time_label,
    R.id.settings_off_check_timeout_label,
    R.id.settings_wifi_check_timeout_label,
    R.id.settings_bt_check_timeout_label,
    R.id.settings_gesture_match_sample_rate_initial_label,
    R.id.settings_gesture_match_radius_label,
    R.id.settings_gesture_match_reset_time_label,
    R.id.settings_iterations_label,
    R.id.settings_algorithm_label,
    R.id.settings_focus_time_label,
    R.id.settings_workaround_label,
    R.id.settings_wakeup_label,
    R.id.settings_toast_enable_label,
    R.id.settings_max_tasks_label,
    R.id.settings_update_check_label,
    R.id.settings_allow_ext_label,
    R.id.settings_docs_online_label,
    R.id.settings_extra_logging_label,
    R.id.settings_debugsd_label,
    R.id.settings_change_track_label,
    R.id.settings_logging_enable_label,
    R.id.settings_hide_status_bar_label,
    R.id.settings_drag_mode_label,
    R.id.theme_label,
    R.id.settings_beginner_mode_label,
    R.id.settings_factory_external_cache_label,
    R.id.settings_save_memory_label,
    R.id.settings_new_cell_api_label,
    R.id.settings_android_backup_label,
    R.id.settings_sm_label,
    R.id.settings_clock_alarms_label
	};
	
	/**
	 * Numeric fields that saveSettings checks before anything else, in this order; the first bad
	 * field stops the check.
	 */
	private static final int [] editIds = {
		R.id.iterations_edit,
		R.id.focus_time_edit,
		R.id.launch_check_time_edit,
		R.id.loc_check_time_edit,
		R.id.gps_check_time_edit,
		R.id.gps_check_timeout_edit,
		R.id.wifi_check_time_edit,
	  R.id.wifi_check_timeout_edit,
		R.id.bt_check_time_edit,
		R.id.bt_check_timeout_edit,
		R.id.off_check_time_edit,
		R.id.off_check_timeout_edit,
		R.id.gesture_match_radius_edit,
		R.id.gesture_match_sample_rate_initial_edit,
		R.id.gesture_match_reset_time_edit
	};

	/**
	 * Name shown in the error message for the field at the same index of editIds.
	 */
	private static final int [] editLabelStringIds = {
		2013,
		106,
		Utils.useAltLabels() ? 123 : 1005,
		1696,
		32,
		89,
		575,
		547,
		847,
		1107,
		516,
		1043,
		1490,
		1543,
		1340
	};

	/**
	 * Help title for the button at the same index of helpButtonIds.
	 */
	private static final int [] helpTitleIds = {
			1100, 1215, 669, 533, 1188, 951, 784, 1708,
			1490, 1543, 1340,
			Utils.useAltLabels() ? 123 : 1005,
			723, 1691, 2013, 1696, 32, 89, 575, 547,
			847, 1107, 516, 1043, 1815, 135, 166, 526, 1665, 770,
			1058, 1719, 827, 413, 835, 652, 959, 119, 106, 1568,
			1, 1822, 487, 1748, 1916, 134, 1488, 1618
	};
	
	/**
	 * Help buttons; onClick looks up a clicked id here and opens help with the title and target at
	 * the same index.
	 */
	private static final int [] helpButtonIds = {
			R.id.button_accel_when_off_help,
			R.id.button_prox_when_off_help,
			R.id.button_light_when_off_help,
			R.id.button_magnet_when_off_help,
			R.id.button_pressure_when_off_help,
			R.id.button_step_when_off_help,
			R.id.button_temp_when_off_help,
			R.id.button_humidity_when_off_help,
			R.id.button_gesture_match_radius_help,
			R.id.button_gesture_match_sample_rate_initial_help,
			R.id.button_gesture_match_reset_time_help,
			
			R.id.button_launch_check_time_help,
			R.id.button_custom_not_task_help,
			R.id.button_lock_code_help,
		  R.id.button_iterations_help,
			
			R.id.button_loc_check_time_help,
			R.id.button_gps_check_time_help,
			R.id.button_gps_check_timeout_help,
			R.id.button_wifi_check_time_help,
			R.id.button_wifi_check_timeout_help,
			R.id.button_bt_check_time_help,
			R.id.button_bt_check_timeout_help,
			R.id.button_off_check_time_help,
			R.id.button_off_check_timeout_help,
			
			R.id.button_logging_enable_help,
			R.id.button_extra_logging_help,
			R.id.button_debugsd_help,

			R.id.button_monitor_fore_help,
			
			R.id.button_custom_pulldown_help,
			
			R.id.button_monitor_trans_help,			
			R.id.button_workaround_help,
			R.id.button_wakeup_help,
			R.id.button_toast_enable_help,
			R.id.button_allow_ext_help,
			R.id.button_auto_collapse_help,
			R.id.button_algorithm_help,
			R.id.button_update_check_help,
			R.id.button_max_tasks_help,
			R.id.button_focus_time_help,
			R.id.button_lock_all_help,			
			R.id.button_change_track_help,
			R.id.button_ori_sensitivity_help,
			
			R.id.button_factory_external_cache_help,
      R.id.button_save_memory_help,
      R.id.button_new_cell_api_help,
      R.id.button_android_backup_help,
      R.id.button_sm_help,
      R.id.button_clock_alarms_help,
	};
	
	/**
	 * Help target for each help button; onCreate finishes at once if this length differs from
	 * helpButtonIds.
	 */
	private static final int [] helpTargetIds = {
			1082, 933, 2056, 199, 1159, 1396, 737, 954, 243, 560,
			139,
			Utils.useAltLabels() ? 821 : 881,
			1120, 1507, 2065, 1902, 93, 315, 215, 1333,
			1187, 1885, 1982, 1385, 1096, 1301, 1191, 1877, 42, 1912,
			1662, 62, 1684, 1751, 2104, 1261, 1437, 1732, 76, 1354,
			974, 1111, 633, 1911, 1468, 815, 471, 941
	};
		
	/**
	 * Supplies the tab pages; onDestroy destroys it and drops the reference.
	 */
	private TabPagerAdapter tabAdapter;
	private ViewPager viewPager;
	
	Spinner
		orientationSpinner,
		langSpinner,
		themeSpinner,
		hideStatusBarSpinner,
		dragModeSpinner,
		customPulldownSpinner,
		changeTrackSpinner;
	private Spinner
		algorithmSpinner,
		oriSensitivitySpinner,
		pressureWhenOffSpinner,
		tempWhenOffSpinner,
		clockAlarmSpinner,
		humidityWhenOffSpinner,
		lightWhenOffSpinner,
		magnetWhenOffSpinner,
		proxWhenOffSpinner,
		accelWhenOffSpinner,
		stepWhenOffSpinner,
		updateCheckSpinner;

	/**
	 * Copy of every preference taken in onCreate. saveSettings compares against it to find changed
	 * keys, and Cancel writes it back.
	 */
	private Bundle prefsSnapshot = null;
	/**
	 * Receiver for the current guide download; cleanupDialogs unregisters it.
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Progress shown while a guide downloads; cleanupDialogs dismisses it.
	 */
	private ProgressDialog progressDialog = null;
	
	EditText lockCodeEdit;
	private EditText gestureMatchRadiusEdit,
		gestureMatchSampleRateEdit,
		gestureMatchResetTimeEdit,
		launchCheckTimeEdit,
		locCheckTimeEdit,
		offCheckTimeEdit,
		offCheckTimeoutEdit,
		iterationsEdit,
	  focusTimeEdit,
		gpsCheckTimeEdit,
		gpsCheckTimeoutEdit,
		wifiCheckTimeEdit,
	  wifiCheckTimeoutEdit,
		btCheckTimeEdit,
		btCheckTimeoutEdit;			
	/**
	 * Fields for the three custom notification task names, slots 0..2, stored under the keys from
	 * getCustomNotTaskKey.
	 */
	EditText [] customNotTaskEdits = new EditText [3];
	
	/**
	 * View ids of the three task name fields, by slot.
	 */
	private int [] customNotTaskEditIds = {
		R.id.custom_not_task_one_edit,
		R.id.custom_not_task_two_edit,
		R.id.custom_not_task_three_edit,			
	};
	/**
	 * Choose buttons, by slot; each gets a CustomNotTaskChooseListener for its slot.
	 */
	private int [] customNotTaskChooseIds = {
		R.id.custom_not_task_one_choose,
		R.id.custom_not_task_two_choose,
		R.id.custom_not_task_three_choose,			
	};
	
	/**
	 * Fields that get a CheckTimeWatcher, so any edit in them sets bit 2 of changedFlags.
	 */
	private int [] checkTimeEditIds = {
		R.id.launch_check_time_edit,
		R.id.bt_check_time_edit,		
		R.id.wifi_check_time_edit,
		R.id.gps_check_time_edit,
		R.id.loc_check_time_edit,
		R.id.gps_check_timeout_edit,		
		R.id.off_check_time_edit,
		R.id.off_check_timeout_edit,
		R.id.wifi_check_timeout_edit,
		R.id.bt_check_timeout_edit,
		R.id.gesture_match_radius_edit,
		R.id.gesture_match_reset_time_edit,
		R.id.gesture_match_sample_rate_initial_edit,
	};
	
	/**
	 * Filled per page by bindCheckBoxes; a slot stays null until its box has been found.
	 */
	private CheckBox [] checkBoxes = new CheckBox[checkBoxIds.length];		
	private SeekBar maxTasksSeeker;
	SeekBar
	  autoCollapseSeeker,
	  profileTextSizeSeeker;
	private TextView maxTasksValue;
	TextView
    autoCollapseValue,
    profileTextSizeValue;
	/**
	 * Same indexes as toggleLayoutIds; a slot is null when its view was not found.
	 */
	View [] dependentViews = new View[toggleLayoutIds.length];	
	/**
	 * Calibration start time and the largest absolute acceleration on any axis seen since then.
	 */
	private long gestureStartTime;
	private float maxAcceleration = 0;

	Button
		calibrateButton,
		langDownloadButton;
	ImageView notIcon;
	
	/**
	 * Non-null only while calibration listens to the accelerometer.
	 */
	private SensorManager sensorManager = null;
	SharedPreferences prefs;
	/**
	 * Drawable name of the notification icon, turned into a resource id by name whenever it is
	 * shown.
	 */
	String custNotification;
	/**
	 * Positions that onItemSelected compares with, so a flag is set or a tip shown only when a
	 * spinner moves away from them.
	 */
	int
		orientationBaseline,
		langBaseline,
		trackBaseline,
		pulldownBaseline,
		dragModeBaseline,
		themeBaseline;
	
	/**
	 * True when a lock code was already stored at start or the user has confirmed a new one; while
	 * it is false and a code is stored, saveSettings asks for confirmation instead of finishing.
	 */
	boolean lockCodeSet;

  static int markIconChanged(int flag)
  {
    // Sets bit 2 of changedFlags and returns the whole updated set.
    return changedFlags |= 2;
  }

  public static String getCustomNotTask(Context c, int index)
  {
    // Returns the stored task name for slot 0..2, or null when none is stored.
    SharedPreferences prefs = Utils.getPrefs(c);
    return prefs.getString(getCustomNotTaskKey(index), null);  	
  }
	
  public static void applyOrientation(Activity ac)
  {
    int oriInt;
    // Stored value 1 requests portrait, 2 landscape, and anything else, including the default 0,
    // follows the user's setting.
    switch (Utils.getPrefs(ac).getInt("uiori", 0))
    {
       case 1: oriInt = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
       case 2: oriInt = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
       default: oriInt = ActivityInfo.SCREEN_ORIENTATION_USER; break;
    }
    ac.setRequestedOrientation(oriInt);
  }

  public static void renameCustomNotTask(Context c, String oldName, String newName)
  {
    // Every slot that holds oldName is renamed, so a task used in two slots is updated in both; an
    // empty slot returns null and never matches.
    for (int i=0; i<3; i++)
    {
      if (oldName.equals(getCustomNotTask(c, i)))
      {
        String key = getCustomNotTaskKey(i);
        Utils.getPrefs(c).edit().putString(key, newName).commit();
      }
    }
  }

  public static void toggleBoolean(Context c, String key, boolean unused)
  {
    SharedPreferences p = Utils.getPrefs(c);
    // A missing key reads as true, so the first call on a new key stores false.
    boolean newValue = !p.getBoolean(key, true);
    p.edit().putBoolean(key, newValue).commit();
  }

	public static void migrateIpn(SharedPreferences prefs, SharedPreferences localPrefs)
	{
		// One-time conversion of the stored ipn value through ActionValue.convertLegacy. The ipnu
		// flag in localPrefs marks it done and is set even when there was nothing to convert, so
		// later calls return at once.
		if (!localPrefs.contains("ipnu"))
		{
      if (prefs.contains("ipn"))
      {
      	int newType = ActionValue.convertLegacy(prefs.getInt("ipn", 0));
      	
      	prefs.edit().putInt("ipn", newType).commit();
      }
      localPrefs.edit().putBoolean("ipnu", true).commit();
		}
	}

  static void showTaskChooser(Settings settings, View anchor, EditText target)
  {
    ListPickerDialog dialog = new ListPickerDialog(settings, anchor);
    // All tasks returned for -2, sorted alphabetically; with none, only a message is shown.
    ArrayList<Task> tasks = ProfileStore.getInstance(settings).getTasks(-2, SortOrder.Alpha);
    if (tasks.size() == 0)
      Utils.showMessage(settings, 1004, new Object [] {});
    else
    {
      for (Task task : tasks)
        dialog.addItem(task.getName(), task.getIcon(), task.getId(), ItemPosition.Bottom);
      // The last chosen task (lTsk) is preselected only when there is more than one to pick from.
      if (dialog.getItemCount() > 1)
        dialog.selectItem(settings.prefs.getInt("lTsk", -1), true, true);
      // The listener writes the chosen name into target and remembers its id.
      dialog.setListener(new TaskChosenListener(settings, target)).setEllipsize(TextUtils.TruncateAt.MIDDLE).show();
    }
  }

  /**
   * Binds the UI page's widgets and gives the class itself as their listener.
   */
  static void bindUiViews(Settings settings, ScrollView scrollView)
  {
    settings.langDownloadButton = (Button) settings.findViewById(R.id.button_lang_download);
    settings.langDownloadButton.setOnClickListener(settings);
    settings.autoCollapseSeeker = (SeekBar) settings.findViewById(R.id.auto_collapse_seeker);
    // Auto-collapse ranges 0..6.
    settings.autoCollapseSeeker.setMax(6);
    settings.autoCollapseSeeker.setOnSeekBarChangeListener(settings);
    settings.autoCollapseValue = (TextView) settings.findViewById(R.id.auto_collapse_value);
    settings.profileTextSizeSeeker = (SeekBar) settings.findViewById(R.id.profile_textsize_seeker);
    // Text size progress 0..32 is shown and stored as 8..40.
    settings.profileTextSizeSeeker.setMax(32);
    settings.profileTextSizeSeeker.setOnSeekBarChangeListener(settings);
    settings.profileTextSizeValue = (TextView) settings.findViewById(R.id.profile_textsize_value);
    settings.langSpinner = (Spinner) settings.findViewById(R.id.lang_spinner);
    settings.langSpinner.setAdapter(Utils.makeArrayAdapter(settings, 57));
    settings.orientationSpinner = (Spinner) settings.findViewById(R.id.orientation_spinner);
    settings.orientationSpinner.setAdapter(Utils.makeArrayAdapter(settings, 22));
    settings.hideStatusBarSpinner = (Spinner) settings.findViewById(R.id.hide_status_bar_spinner);
    settings.hideStatusBarSpinner.setAdapter(Utils.makeStringAdapter(settings,
      StringResources.getStrings(settings.getResources(), hideStatusBarOptions)));
    settings.dragModeSpinner = (Spinner) settings.findViewById(R.id.drag_mode_spinner);
    settings.dragModeSpinner.setAdapter(Utils.makeStringAdapter(settings,
      StringResources.getStrings(settings.getResources(), dragModeOptions)));
    settings.themeSpinner = (Spinner) settings.findViewById(R.id.theme_spinner);
    settings.themeSpinner.setAdapter(Utils.makeStringAdapter(settings, AttrUtil.getThemeNames(settings)));
    settings.lockCodeEdit = (EditText) settings.findViewById(R.id.lock_code_edit);
  }
  
  private void setMonitorNotActionsVisible(boolean visible)
  {
	  // Shows or removes the notification-actions content area.
	  findViewById(R.id.monitor_not_actions_content).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

	public static boolean isAllowExternal(Context c)
	{
		return (Utils.getPrefs(c).getBoolean("aExt", false));
	}
	
	public static boolean isBeginnerMode(SharedPreferences p)
	{
		return (p.getBoolean("beginnerMode", false));
	}
	
  /**
   * Copies each preference into the Bundle under its own type. Types other than boolean, float,
   * int, long and String are only logged, so they are neither compared by saveSettings nor
   * restored by Cancel.
   */
  private static boolean copyPrefsToBundle(SharedPreferences p, Bundle b)
  {
    Map<String, ?> prefs = p.getAll();
    for (Map.Entry<String, ?> entry : prefs.entrySet())
    {
      Object v = entry.getValue();
      String k = entry.getKey();
      if (v instanceof Boolean)
        b.putBoolean(k, (Boolean)v);
      else if (v instanceof Float)
        b.putFloat(k, (Float)v);
      else if (v instanceof Integer)
        b.putInt(k, (Integer)v);
      else if (v instanceof Long)
        b.putLong(k, (Long)v);
      else if (v instanceof String)
        b.putString(k, (String)v);
      else
        Logger.error("Settings", "unhandled type set:string");
    }
    
    return false;
  }

  static boolean setLockCodeConfirmed(Settings settings, boolean unused)
  {
    // Marks the pending lock code as accepted, so the next saveSettings gets past the confirmation
    // step.
    settings.lockCodeSet = true;
    return true;
  }

  public static String [] getYesNoLabels(Resources r)
  {
  	// Four labels for the sensor spinners in this order; the stored value is the selected position
  	// among them.
  	return StringResources.getStrings(r, new int[] {
  		R.string.button_label_no,
    	742,
    	R.string.button_label_yes,
    	467
  	});
  }
  
  private static String getCustomNotTaskKey(int index)
  {
  	String key;
  	// Maps slot 0..2 to its key; an out-of-range index is logged and falls back to the third
  	// slot's key.
  	switch (index)
  	{
  		case 0: key = "custntaskone"; break;
  		case 1: key = "custntasktwo"; break;
  		case 2: key = "custntaskthree"; break;
  		default:
  			Logger.error("Settings", "gmnctk: bad index: " + index);
  			key = "custntaskthree";
  			break;
  	}
  	return key;
  }

  public static void applyStatusBarVisibility(Activity activity)
  {
    // Default mode is 1.
    int mode = Utils.getPrefs(activity).getInt("hideStatusBar", 1);
    // && binds tighter than ||, so 3 turns fullscreen on everywhere, 1 only in SceneEdit and
    // SceneEditElement, and 2 only in landscape; 0 matches nothing, and the flag is only ever
    // added here, never cleared.
    if (mode == 3
        || mode == 1 && (activity.getClass() == SceneEdit.class || activity.getClass() == SceneEditElement.class)
        || mode == 2 && Utils.isLandscape(activity))
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  static void collectDependentViews(Settings settings, ScrollView scrollView)
  {
    int index = 0;
    for (int id : toggleLayoutIds)
    {
      View v = scrollView.findViewById(id);
      if (v != null)
        settings.dependentViews[index] = v;
      // Advances for missing views too, so dependentViews stays aligned with toggleLayoutIds.
      index++;
    }
  }

  public static boolean isSaveMemory(Context c)
  {
    // These readers use the same default that checkBoxDefaults gives the key, so saveMemory, anm,
    // notactions and sHapt read true until the user unticks them.
    return Utils.getPrefs(c).getBoolean("saveMemory", true);
  }

  public static boolean isAnimations(Context c)
  {
    return Utils.getPrefs(c).getBoolean("anm", true);
  }

  public static final int getChangedFlags()
  {
    return changedFlags;
  }

  public static boolean isNewCellApi(Context c)
  {
    return Utils.getPrefs(c).getBoolean("newCellApi", false);
  }

  public static boolean isMonitorNotActions(Context c)
  {
    return Utils.getPrefs(c).getBoolean("notactions", true);
  }

  public static boolean isHaptic(Context c)
  {
    return Utils.getPrefs(c).getBoolean("sHapt", true);
  }

  public static boolean isAndroidBackups(Context c)
  {
    return Utils.getPrefs(c).getBoolean("androidBackups", false);
  }

  public static boolean isSigMotion(Context c)
  {
    return Utils.getPrefs(c).getBoolean("sigmotion", false);
  }

  public static boolean isClockAlarmAlways(Context c)
  {
    // Both compare the stored spinner position with an enum ordinal, so the spinner's label order
    // and ClockAlarmMode's constant order are taken to line up.
    return Utils.getPrefs(c).getInt("clock_alarm", ClockAlarmMode.DEFAULT_MODE) == ClockAlarmMode.Always.ordinal();
  }

  public static boolean isClockAlarmWhenOff(Context c)
  {
    return Utils.getPrefs(c).getInt("clock_alarm", ClockAlarmMode.DEFAULT_MODE) == ClockAlarmMode.WhenOff.ordinal();
  }

  public static void noop() {}

  // the texts of the labels on a page, for the search of the app's features
  static ArrayList<String> getPageLabels(Context c, View page)
  {
    // A label is included only when its view is on this page, and its text comes from the same
    // index of labelStringIds.
    ArrayList<String> labels = new ArrayList<String>();
    for (int i=0; i<labelViewIds.length; i++)
      if (page.findViewById(labelViewIds[i]) != null)
        labels.add(StringResources.getString(c, labelStringIds[i]));
    return labels;
  }
	
  /**
   * Returns true only when the values were committed and the activity finished. On a validation
   * error nothing is committed and it returns false; when a new lock code still needs confirmation
   * the values are already committed, but it also returns false and the screen stays open.
   */
  final boolean saveSettings()
  {
    boolean savedSuccessfully = false;
    boolean errors = false;
    SharedPreferences.Editor editor = prefs.edit();
    String s;

    // make sure numbers are okay
      
    for (int index=0; index<editIds.length; index++)
    {
    	final int viewId = editIds[index];
      EditText editView = (EditText)findViewById(viewId);
      s = Utils.getText(editView);
      
      // An empty field shows one error naming the field and stops the loop, so at most one such
      // message appears.
      if (s.length() == 0)
      {
        Utils.showError(this, 320, new Object [] {StringResources.getString(this, editLabelStringIds[index], new Object [] {})});
        errors = true;
        break;
      }
      else
      {
      	Double d = Utils.parseDouble(s);
      	// Rejects text that does not parse, values of 0 or below except for focus time, and
      	// fractions except for the gesture radius. For example, 2.5 fails for iterations but
      	// passes for the radius, and 0 passes only for focus time.
      	if ((d == null) || (d <= 0.0 && viewId != R.id.focus_time_edit) || (d % 1 != 0 && viewId != R.id.gesture_match_radius_edit))
      	{
          Utils.showError(this, 921, new Object [] {StringResources.getString(this, editLabelStringIds[index], new Object [] {})});
          errors = true;
          break;
      	}
      }
    }
    
    // Later checks still fill the editor after one fails; errors only blocks the commit below, so
    // a failure anywhere saves nothing.
    if (!errors)
    {
    	for (int i=0; i<3; i++)
    		editor.putString(getCustomNotTaskKey(i),
    				Utils.getText(customNotTaskEdits[i]));
    	
      long launchCheckTime = (new Long(Utils.getText(launchCheckTimeEdit))).longValue();
      // Values below 100 are refused; the load default of 1500 passes.
      if (launchCheckTime < 100)
      {
      	Utils.showError(this, 744, new Object [] {});
        errors = true;
      }
      else
    		editor.putLong("lperiod", launchCheckTime);
      
      long wifiPeriod=(new Long(Utils.getText(wifiCheckTimeEdit))).longValue(),
        wifiTimeout=(new Long(Utils.getText(wifiCheckTimeoutEdit))).longValue(),
        btPeriod=(new Long(Utils.getText(btCheckTimeEdit))).longValue(),
        btTimeout=(new Long(Utils.getText(btCheckTimeoutEdit))).longValue(),
        offTimeout=(new Long(Utils.getText(offCheckTimeoutEdit))).longValue(),
        offPeriod=(new Long(Utils.getText(offCheckTimeEdit))).longValue();
      // Only the first broken rule in this chain is reported. Wifi and bluetooth timeouts must
      // each be at most their own period minus 15 and at most the off timeout minus 15, and the
      // off timeout at most the off period minus 5. With the load defaults (wifi 120/10, bluetooth
      // 120/15, off 600/60), 10 ≤ 105, 10 ≤ 45, 15 ≤ 105, 15 ≤ 45 and 60 ≤ 595 all pass, while
      // wifi 120 with timeout 110 fails because 110 > 105.
      if (wifiPeriod < 25)
      {
      	Utils.showMessageText(this, StringResources.getString(this, 1955, new Object [] {}) + " 25", new Object [] {});
        errors = true;
      }          
      else if (wifiTimeout > (wifiPeriod - 15))
      {
      	Utils.showError(this, 1865, new Object [] {});
        errors = true;
      }          
      else if (wifiTimeout > (offTimeout - 15))
      {
      	Utils.showError(this, 1562, new Object [] {});
        errors = true;
      }          
      else if (btPeriod < 25)
      {
      	Utils.showError(this, 127, new Object [] {Long.valueOf(25L)});
        errors = true;
      }          
      else if (btTimeout > (btPeriod - 15))
      {
      	Utils.showError(this, 703, new Object [] {});
        errors = true;
      }
      else if (btTimeout > (offTimeout - 15))
      {
      	Utils.showError(this, 543, new Object [] {});
        errors = true;
      }
      else if (offTimeout > (offPeriod - 5))
      {
      	Utils.showError(this, 479, new Object [] {});
        errors = true;
      }
      else if (offPeriod < 25)
      {
      	Utils.showMessageText(this, StringResources.getString(this, 1271, new Object [] {}) + " 25", new Object [] {});
        errors = true;
      }          
      else if (offPeriod < 25)
      {
      	Utils.showMessageText(this, StringResources.getString(this, 1271, new Object [] {}) + " 25", new Object [] {});
        errors = true;
      }          
      else
      {
      	// The six values are stored together, and only when every rule above holds.
      	editor.putLong("sows", offTimeout);
      	editor.putLong("wfpiod", wifiPeriod);
      	editor.putLong("wip", wifiTimeout);
      	editor.putLong("btpiod", btPeriod);
      	editor.putLong("bttp", btTimeout);
      	editor.putLong("lfdd", offPeriod);
      }
      
      long gpsPeriod=(new Long(Utils.getText(gpsCheckTimeEdit))).longValue(),
        gpsTimeout=(new Long(Utils.getText(gpsCheckTimeoutEdit))).longValue();
      // The GPS timeout must be strictly below its period: the defaults 90 and 120 pass, and equal
      // values fail.
      if (gpsTimeout >= gpsPeriod)
      {
        Utils.showError(this, 2004, new Object [] {});
        errors = true;
      }
      else
      {
      	editor.putLong("guped", gpsPeriod);
      	editor.putLong("gupt", gpsTimeout);
      }
      
      long ltime=(new Long(Utils.getText(launchCheckTimeEdit))).longValue();
      String lockCode= Utils.getText(lockCodeEdit);
      // Turning lock all on requires a code; both values are written only when that holds.
      boolean lockAll = checkBoxes[9].isChecked(); // lock all
      if (lockCode.length() == 0 && lockAll)
      {
      	Utils.showError(this, 1763, new Object [] {});
        errors = true;
      }
      else
      {
      	editor.putBoolean("lae", lockAll);
      	editor.putString("lcD", lockCode);
      }
      
      // The gesture radius is the only field allowed a fraction, so it is kept as a float.
      editor.putFloat("accMR",
        (new Float(Utils.getText(gestureMatchRadiusEdit))).floatValue());
      
      editor.putLong("acMSr",
        (new Long(Utils.getText(gestureMatchSampleRateEdit))).longValue());
      
      editor.putLong("acrmd",
        (new Long(Utils.getText(gestureMatchResetTimeEdit))).longValue());
      
      editor.putLong("luped",
         (new Long(Utils.getText(locCheckTimeEdit))).longValue());
        
      editor.putInt("kit",
        (new Integer(Utils.getText(iterationsEdit))).intValue());
      
      editor.putInt("csnipD",
        (new Integer(Utils.getText(focusTimeEdit))).intValue());

      // Every box is written by index, so every slot must have been bound by bindCheckBoxes before
      // a save.
      for (int index=0; index<checkBoxes.length; index++)
      	editor.putBoolean(checkBoxKeys[index], checkBoxes[index].isChecked());
      
      // The position is turned into a name from array 90, the same array loadActionValues searches
      // to restore the position.
      String [] keyCipherTypes = StringResources.getStringArray(this, 90);
      editor.putString("kcph",
      	keyCipherTypes[algorithmSpinner.getSelectedItemPosition()]);
      
      String [] langCodes = StringResources.getStringArray(this, R.array.languages_short);
      // The language is stored as the short code at the selected position.
      editor.putString("lang", langCodes[langSpinner.getSelectedItemPosition()]);
      
      editor.putInt("uiori", orientationSpinner.getSelectedItemPosition());
      editor.putInt("oss", oriSensitivitySpinner.getSelectedItemPosition());
      editor.putInt("hideStatusBar", hideStatusBarSpinner.getSelectedItemPosition());
      editor.putInt("dragMode", dragModeSpinner.getSelectedItemPosition());
      editor.putInt("theme", themeSpinner.getSelectedItemPosition());
	    editor.putInt("clock_alarm", clockAlarmSpinner.getSelectedItemPosition());		          
      editor.putInt("sbl", customPulldownSpinner.getSelectedItemPosition());
      editor.putInt("lph", changeTrackSpinner.getSelectedItemPosition());	
      editor.putString("cust_notification", custNotification);
      editor.putInt("ups", updateCheckSpinner.getSelectedItemPosition());
      editor.putInt("accelWhenOff", accelWhenOffSpinner.getSelectedItemPosition());
      editor.putInt("proxWhenOff", proxWhenOffSpinner.getSelectedItemPosition());
      editor.putInt("lightWhenOff", lightWhenOffSpinner.getSelectedItemPosition());
      editor.putInt("magnetWhenOff", magnetWhenOffSpinner.getSelectedItemPosition());
      editor.putInt("pressureWhenOff", pressureWhenOffSpinner.getSelectedItemPosition());
      editor.putInt("tempWhenOff", tempWhenOffSpinner.getSelectedItemPosition());
      editor.putInt("stepsWhenOff", stepWhenOffSpinner.getSelectedItemPosition());
      editor.putInt("humidityWhenOff", humidityWhenOffSpinner.getSelectedItemPosition());
      editor.putInt("mqt", maxTasksSeeker.getProgress());
      editor.putInt("apl", autoCollapseSeeker.getProgress());
      // Stored as progress plus 8; loadUiValues subtracts it again.
      editor.putInt("pTs", profileTextSizeSeeker.getProgress() + 8);
    }

    if (!errors)
    {
      editor.commit();

      // each changed setting reaches the running monitor
      for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
        if (!entry.getValue().equals(prefsSnapshot.get(entry.getKey())))
          MonitorService.notifyPrefChanged(this, entry.getKey());
     
      // A newly entered code is not final until confirmed: the dialog's listener either confirms
      // and saves again, or clears the code, and until then this returns false.
      if (!lockCodeSet && prefs.getString("lcD", "").length() > 0)
      { 
        AlertDialogBuilder.create(this,
        		new LockCodeConfirmListener(this),
        		1328,
            StringResources.getString(this, 2, new Object [] {}),
            R.string.button_label_ok,
            R.string.button_label_cancel,
            -1,
            196
          ).show(this);
      }
      else
      {
        // store a default list margin if none is set yet
      	SharedPreferences.Editor ed = null;
      	if (!prefs.contains("listMarginWidthPercent"))
      	{
      		ed = prefs.edit();
        	ed.putInt("listMarginWidthPercent", 20);
      	}
      	if (ed != null)
      		ed.commit();

        // Replaces the RESULT_CANCELED set in onCreate.
        setResult(RESULT_OK, null);
        finish();
        savedSuccessfully = true;
      }
    }
    
    return savedSuccessfully;
  }
  
	final void updateLangDownloadButton()
  {
  	// Shows the download button only when a guide directory exists for the selected language and
  	// its language file is not in it yet.
  	boolean showDlButton = false;
  	String [] langCodes = StringResources.getStringArray(this, R.array.languages_short);
  	int langPosition = langSpinner.getSelectedItemPosition();
  	String lang = langCodes[langPosition];
  	File d = HTMLView.getUserGuideDir(lang);
  	if (d != null)  // there's one to download
  	{
  		File f = new File(d, HTMLView.getLanguageName(getResources(), lang));
  		if (!f.exists())
  			showDlButton = true;
  	}
  	langDownloadButton.setVisibility(showDlButton ? View.VISIBLE : View.GONE);
  }

  final void checkIconTransparency()
  {
  	// Shows the hint only when the transparent icon is chosen, the pulldown spinner is at position
  	// 0 and the SDK is below Jelly Bean.
  	if (custNotification.equals("icon_transparent") &&
  			customPulldownSpinner.getSelectedItemPosition() == 0 &&
  			Utils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN)
  		AppUtil.showHint(this, 385);
  }
  
	final void cleanupDialogs()
	{
		// Each part is set to null after it is released, so a second call does nothing; it runs
		// before a new download, after one completes and on pause.
		if (receiver != null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
  
	private void stopSensorListener()
	{
  	// Clearing sensorManager ends calibration, and a later call does nothing.
  	if (sensorManager != null)
  	{
  		sensorManager.unregisterListener(this);
  		sensorManager = null;
  	}
	}
	
  /**
   * Binds the monitor page through the activity's findViewById, so that page must already be in
   * the pager's view tree.
   */
  public final void bindMonitorViews()
  {
    calibrateButton = (Button) findViewById(R.id.button_gesture_calibrate);
    calibrateButton.setOnClickListener(this);
    calibrateButton.setText(StringResources.getString(this, 403, new Object [] {}));
    notIcon = (ImageView)findViewById(R.id.not_icon);
    notIcon.setOnClickListener(this);
    for (int i=0; i<3; i++)
    {
    	View v = findViewById(customNotTaskChooseIds[i]);
    	v.setOnClickListener(new CustomNotTaskChooseListener(this, i));
    }
    oriSensitivitySpinner = (Spinner)findViewById(R.id.ori_sensitivity_spinner);
    oriSensitivitySpinner.setAdapter(Utils.makeArrayAdapter(this, 92));
    pressureWhenOffSpinner = (Spinner)findViewById(R.id.pressure_when_off_spinner);
    pressureWhenOffSpinner.setAdapter(Utils.makeStringAdapter(this, getYesNoLabels(getResources())));
    tempWhenOffSpinner = (Spinner)findViewById(R.id.temp_when_off_spinner);
    tempWhenOffSpinner.setAdapter(Utils.makeStringAdapter(this, getYesNoLabels(getResources())));
    stepWhenOffSpinner = (Spinner)findViewById(R.id.step_when_off_spinner);
    stepWhenOffSpinner.setAdapter(Utils.makeStringAdapter(this, getYesNoLabels(getResources())));    
    humidityWhenOffSpinner = (Spinner)findViewById(R.id.humidity_when_off_spinner);
    humidityWhenOffSpinner.setAdapter(Utils.makeStringAdapter(this, getYesNoLabels(getResources())));    

    accelWhenOffSpinner = (Spinner)findViewById(R.id.accel_when_off_spinner);
    accelWhenOffSpinner.setAdapter(Utils.makeStringAdapter(this, getYesNoLabels(getResources())));    
    lightWhenOffSpinner = (Spinner)findViewById(R.id.light_when_off_spinner);
    lightWhenOffSpinner.setAdapter(Utils.makeStringAdapter(this, getYesNoLabels(getResources())));    
    magnetWhenOffSpinner = (Spinner)findViewById(R.id.magnet_when_off_spinner);
    magnetWhenOffSpinner.setAdapter(Utils.makeStringAdapter(this, getYesNoLabels(getResources())));    
    proxWhenOffSpinner = (Spinner)findViewById(R.id.prox_when_off_spinner);
    proxWhenOffSpinner.setAdapter(Utils.makeStringAdapter(this, getYesNoLabels(getResources())));    
    customPulldownSpinner = (Spinner)findViewById(R.id.custom_pulldown_spinner);
    customPulldownSpinner.setAdapter(Utils.makeArrayAdapter(this, 29));
    launchCheckTimeEdit = (EditText)findViewById(R.id.launch_check_time_edit);
    for (int i=0; i<3; i++)
    	customNotTaskEdits[i] = (EditText)findViewById(customNotTaskEditIds[i]);
    // Without AppUtil.isUnlocked the first slot shows a hint text.
    if (!AppUtil.isUnlocked(this))
    	customNotTaskEdits[0].setHint(StringResources.getString(this, 1663, new Object [] {}));
    locCheckTimeEdit = (EditText)findViewById(R.id.loc_check_time_edit);
    
    gpsCheckTimeEdit = (EditText)findViewById(R.id.gps_check_time_edit);
    gpsCheckTimeoutEdit = (EditText)findViewById(R.id.gps_check_timeout_edit);
    wifiCheckTimeEdit = (EditText)findViewById(R.id.wifi_check_time_edit);
    wifiCheckTimeoutEdit = (EditText)findViewById(R.id.wifi_check_timeout_edit);
    
    btCheckTimeEdit = (EditText)findViewById(R.id.bt_check_time_edit);
    btCheckTimeoutEdit = (EditText)findViewById(R.id.bt_check_timeout_edit);        
    offCheckTimeEdit = (EditText)findViewById(R.id.off_check_time_edit);        
    offCheckTimeoutEdit = (EditText)findViewById(R.id.off_check_timeout_edit);        
    gestureMatchRadiusEdit = (EditText)findViewById(R.id.gesture_match_radius_edit);
    gestureMatchSampleRateEdit = (EditText)findViewById(R.id.gesture_match_sample_rate_initial_edit);
    gestureMatchResetTimeEdit = (EditText)findViewById(R.id.gesture_match_reset_time_edit);

    clockAlarmSpinner = (Spinner)findViewById(R.id.clock_alarms_spinner);
    clockAlarmSpinner.setAdapter(Utils.makeStringAdapter(this, ClockAlarmMode.getLabels(getResources())));
  }

  public final void setLabelTexts(ScrollView scrollView)
  {
  	// Sets only the labels found under scrollView, so the same call serves each page.
  	for (int i=0; i<labelViewIds.length; i++)
  	{
  		TextView tv = (TextView)scrollView.findViewById(labelViewIds[i]);
  		if (tv != null)
  			tv.setText(StringResources.getString(this, labelStringIds[i]));
  	}
  }
  
  public final void bindActionViews()
  {
    maxTasksSeeker = (SeekBar)findViewById(R.id.max_tasks_seeker);
    maxTasksSeeker.setOnSeekBarChangeListener(this);
    maxTasksValue = (TextView)findViewById(R.id.max_tasks_value);

    algorithmSpinner = (Spinner)findViewById(R.id.algorithm_spinner);
    algorithmSpinner.setAdapter(Utils.makeArrayAdapter(this, 94));
    
    iterationsEdit = (EditText)findViewById(R.id.iterations_edit);
    focusTimeEdit = (EditText)findViewById(R.id.focus_time_edit);
    
  }

	public final void setHelpButtonListeners(ScrollView scrollView)	
	{
    // Only the help buttons present under scrollView get the click listener.
    for (int i=0; i<helpButtonIds.length; i++)
    {
    	ImageButton ib = (ImageButton)scrollView.findViewById(helpButtonIds[i]);
    	if (ib != null)
    		ib.setOnClickListener(this);
    }
  }
	
	public final void bindUpdateAndTrackViews()
	{
	  updateCheckSpinner = (Spinner)findViewById(R.id.update_check_spinner);
	  updateCheckSpinner.setAdapter(Utils.makeArrayAdapter(this, 31));
	  changeTrackSpinner = (Spinner)findViewById(R.id.change_track_spinner);
	  changeTrackSpinner.setAdapter(Utils.makeArrayAdapter(this, 81));

	  // The update check row is always made visible, while the factory rows follow
	  // UpdateChecker.isEnabled.
	  findViewById(R.id.update_check_layout).setVisibility(View.VISIBLE);
		
	  int visibility = UpdateChecker.isEnabled(this) ?
	  	View.VISIBLE : View.GONE;
	  for (int id : factoryDividerIds)
	  	findViewById(id).setVisibility(visibility);
	}
	
	public final void bindCheckBoxes(ScrollView scrollView)
	{
    for (int i=0; i<checkBoxIds.length; i++)
    {
    	CheckBox cb = (CheckBox)scrollView.findViewById(checkBoxIds[i]);
      if (cb != null)
      {
        // The box keeps the slot of its id in checkBoxIds, which is what the fixed indexes in
        // onClick and saveSettings rely on.
        checkBoxes[i] = cb;
        checkBoxes[i].setOnClickListener(this);
      }
    }
	}
  
	public final void loadUiValues()
  {
		// Defaults: auto-collapse 4, text size 17 (progress 9), orientation 0, status bar mode 1
		// and drag mode 1.
		autoCollapseSeeker.setProgress(prefs.getInt("apl", 4));
		profileTextSizeSeeker.setProgress(prefs.getInt("pTs", 17) - 8);
    langSpinner.setSelection(HTMLView.getLanguageIndex(getResources(),
    	LocaleUtil.getLanguage(prefs)));
    orientationSpinner.setSelection(prefs.getInt("uiori", 0));
    hideStatusBarSpinner.setSelection(prefs.getInt("hideStatusBar", 1));
    dragModeSpinner.setSelection(prefs.getInt("dragMode", 1));
    themeSpinner.setSelection(prefs.getInt("theme", ThemeDefaults.DEFAULT_THEME));
    lockCodeEdit.setText(prefs.getString("lcD", ""));
  }
  
	public final void loadMonitorValues()
  {
  	// When Utils.noCustomPulldown is true the pulldown row is hidden.
  	if (Utils.noCustomPulldown())
  		findViewById(R.id.custom_pulldown_layout).setVisibility(View.GONE);
    clockAlarmSpinner.setSelection(prefs.getInt("clock_alarm", ClockAlarmMode.DEFAULT_MODE));		          
    // Without a stored name, the monitor's current icon name is used.
    custNotification = prefs.getString("cust_notification", MonitorService.getNotificationIconName(this));
    notIcon.setImageResource(
    	this.getResources().getIdentifier(custNotification, "drawable", this.getPackageName()));
    // Defaults: radius 3.5, sample rate 300, reset 1200, launch 1500, location 30, GPS 120/90,
    // wifi 120/10, bluetooth 120/15 and off 600/60; together they satisfy every rule saveSettings
    // checks.
    gestureMatchRadiusEdit.setText(Float.toString(prefs.getFloat(
      "accMR", 3.5f)));
    gestureMatchSampleRateEdit.setText(Long.toString(prefs.getLong(
      "acMSr", 300L)));
    gestureMatchResetTimeEdit.setText(Long.toString(prefs.getLong(
      "acrmd", 1200L)));
    launchCheckTimeEdit.setText(Long.toString(prefs.getLong(
    		"lperiod", 1500L)));
    for (int i=0; i<3; i++)
    	customNotTaskEdits[i].setText(prefs.getString(
    		getCustomNotTaskKey(i), ""));
    locCheckTimeEdit.setText(Long.toString(prefs.getLong(
      "luped", 30L)));
    gpsCheckTimeEdit.setText(Long.toString(prefs.getLong(
      "guped", 120L)));
    gpsCheckTimeoutEdit.setText(Long.toString(prefs.getLong(
      "gupt", 90L)));    
    wifiCheckTimeEdit.setText(Long.toString(prefs.getLong(
      "wfpiod", 120L)));
    wifiCheckTimeoutEdit.setText(Long.toString(prefs.getLong(
      "wip", 10L)));
    
    btCheckTimeEdit.setText(Long.toString(prefs.getLong(
      "btpiod", 120L)));
    btCheckTimeoutEdit.setText(Long.toString(prefs.getLong(
      "bttp", 15L)));
    
    offCheckTimeEdit.setText(Long.toString(prefs.getLong(
      "lfdd", 600L)));
    
    offCheckTimeoutEdit.setText(Long.toString(prefs.getLong(
      "sows", 60L)));
    
    oriSensitivitySpinner.setSelection(prefs.getInt("oss", 0));
    customPulldownSpinner.setSelection(prefs.getInt("sbl", 0));
    // Each stored number is a position among the labels from getYesNoLabels; the default is 1 or 2
    // depending on the sensor.
    proxWhenOffSpinner.setSelection(prefs.getInt("proxWhenOff", 1));
    accelWhenOffSpinner.setSelection(prefs.getInt("accelWhenOff", 1));
    lightWhenOffSpinner.setSelection(prefs.getInt("lightWhenOff", 1));
    magnetWhenOffSpinner.setSelection(prefs.getInt("magnetWhenOff", 2));
    pressureWhenOffSpinner.setSelection(prefs.getInt("pressureWhenOff", 1));
    tempWhenOffSpinner.setSelection(prefs.getInt("tempWhenOff", 2));
    stepWhenOffSpinner.setSelection(prefs.getInt("stepsWhenOff", 2));
    humidityWhenOffSpinner.setSelection(prefs.getInt("humidityWhenOff", 2));
    
    // With notification actions available, the content follows the notactions flag; otherwise the
    // custom task row is hidden.
    if (FeatureCheck.hasNotificationActions())
    	setMonitorNotActionsVisible(isMonitorNotActions(this));
    else
    	findViewById(R.id.custom_not_task_layout).setVisibility(View.GONE);
    if (!ActionFeatures.isAvailable())
    	findViewById(R.id.ac_layout).setVisibility(View.GONE);
    if (!SensorHelper.hasMotionSensor(this))
    	findViewById(R.id.sm_layout).setVisibility(View.GONE);
  }
  
	public final void loadActionValues()
  {
    // Defaults: iterations 1001, focus time 2 and max tasks 10.
    iterationsEdit.setText(Integer.toString(prefs.getInt("kit", 1001)));
    focusTimeEdit.setText(Integer.toString(prefs.getInt("csnipD", 2)));
    
    maxTasksSeeker.setProgress(prefs.getInt("mqt", 10));
    final String AUTO_KEY_CIPHER = "PBEWithMD5And128BitAES-CBC-OpenSSL";
    // A stored name that is not in the array gives -1, which is clamped to the first entry.
    algorithmSpinner.setSelection(Math.max(0, Utils.indexOf(
    	prefs.getString("kcph", AUTO_KEY_CIPHER), StringResources.getStringArray(this, 90))));
  }
  
	public final void loadMiscValues()
  {
    updateCheckSpinner.setSelection(prefs.getInt("ups", 4));
    
    changeTrackSpinner.setSelection(prefs.getInt("lph", 0));
  }
  
	public final void loadCheckBoxes()
  {
    // Slots whose box has not been bound are skipped.
    for (int i=0; i<checkBoxes.length; i++)
    	if (checkBoxes[i] != null)
    		checkBoxes[i].setChecked(prefs.getBoolean(checkBoxKeys[i], checkBoxDefaults[i]));
  }
  
  public final void applyDividerColor()
  {
  	// One colour from the theme attribute is applied to every divider that is present.
  	final int color = ThemeColors.getColour(getResources(), AttrUtil.dividerColorAttr(this), null);
  	for (int dividerId : dividerIds)
  	{
  		View div = findViewById(dividerId);
  		if (div != null)
  			div.setBackgroundColor(color);
  	}
  }
  
  public final void addTextWatchers()
  {
    for (int id : checkTimeEditIds)
    {
    	EditText edit = (EditText)findViewById(id);
    	if (edit != null)
    	{
    		// Each field gets its own watcher, and every change, including one made by setText,
    		// sets bit 2.
    		edit.addTextChangedListener(new CheckTimeWatcher(this));
    	}
    }
  }
  
	@Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

	@Override
  public void onClick(View view)
  {
    int i;
    // Checks the bound check boxes by fixed index first, then the icon, calibration and download
    // buttons, and finally the help buttons.
    final int viewId = view.getId();

    if (checkBoxes[21].equals(view)) // monitor not actions
    {
    	setMonitorNotActionsVisible(((CheckBox)view).isChecked());
    }
    else if (checkBoxes[0].equals(view)) // extra logging
    {
      changedFlags |= 4;
      AppUtil.showTip(this, 1, 715, 1);
    }
    else if (checkBoxes[17].equals(view)) // beginner mode
    {
    	// Beginner mode is refused while more than one profile exists; the box is unticked again
    	// and nothing else changes.
    	if (checkBoxes[17].isChecked() &&
    			ProfileStore.getInstance(this).getProfiles().size() > 1)
    	{
      	Utils.showMessage(this, 1906, new Object [] {});
    		checkBoxes[17].setChecked(false);
    	}
    	else
    	{
	      changedFlags |= 0x100;

	      // the dependent views are only shown outside beginner mode
	      boolean visible = !checkBoxes[17].isChecked();
	      for (View v : dependentViews)
	        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    	}
    }
    else if (checkBoxes[3].equals(view)) // logging enable
    {
      changedFlags |= 4;
    }
    else if (checkBoxes[2].equals(view)) // debug to sd
    {
      changedFlags |= 4;
      AppUtil.showTip(this, 1, 1274, 1);
    }
    else if (checkBoxes[4].equals(view)) // monitor foreground
    {
      changedFlags |= 2;
    }
    else if (checkBoxes[14].equals(view)) // show enable
    {
    	changedFlags |= 8;
    }
    else if (notIcon.equals(view))
    {
    	DialogBuilder.iconPicker(new NotIconPickListener(this)).showIn(this);
    }
    else if (calibrateButton.equals(view))
    {
      // Calibration listens to the accelerometer at the fastest rate and locks the orientation;
      // onSensorChanged ends it after 4000 ms and restores the orientation.
      sensorManager = (SensorManager) SystemServices.get(this,
      	Context.SENSOR_SERVICE, "Settings", "cal");
      if (sensorManager == null)
      {
      	Utils.showError(this, 1169, new Object [] {});
      }
      else
      {
      	Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	      if (sensor != null)
	      {
      	  boolean sensorSuccess = sensorManager.registerListener(this, 
      	   	sensor, SensorManager.SENSOR_DELAY_FASTEST);
          if (sensorSuccess)
          {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            gestureStartTime = System.currentTimeMillis();        
            maxAcceleration = 0;
          
				    Utils.showMessage(this, 1703, new Object [] {});
          }
      	  else
      	  {
      	    Utils.showError(this, 1134, new Object [] {StringResources.getString(this, 263, new Object [] {})});
      	  }
	      }
	      else
	      {
	      	// Cleared so that stopSensorListener has nothing to unregister.
	      	sensorManager = null;
        	Utils.showError(this, 1134, new Object [] {StringResources.getString(this, 263, new Object [] {})});
	      }
      }
      // Set whether or not a sensor could be used.
      changedFlags |= 2;
    }
    else if (checkBoxes[8].equals(view)) // tips
    {
    	AppUtil.showHint(this, 429);
    }
    else if (langDownloadButton.equals(view))
    {
    	// Hidden while downloading, and shown again if the download cannot be started.
    	langDownloadButton.setVisibility(View.GONE);
    	int langPosition = langSpinner.getSelectedItemPosition();
    	String [] langCodes = StringResources.getStringArray(this, R.array.languages_short);
  		String lang = langCodes[langPosition];
  		
    	// Drops any earlier receiver and dialog before registering the new receiver.
    	cleanupDialogs();
    	receiver = new LangDownloadReceiver(this);
    	registerReceiver(receiver, TaskerIntent.getDownloadFilter(StringResources.getString(this, 1988, new Object [] {})));
    	
    	if (HTMLView.downloadGuide(this, lang))
    	{
    		if (progressDialog == null)
    			progressDialog = HTMLView.createProgressDialog(this);
    	}
    	else
    		langDownloadButton.setVisibility(View.VISIBLE);
    }
    else
    {
      // Any other view counts only if it is a help button; others are ignored.
      i = Utils.indexOf(viewId, helpButtonIds);
      if (i != -1)
      	SystemServices.showHelp(this, helpTitleIds[i], helpTargetIds[i]);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
  	// Set first, so every exit except a successful save reports RESULT_CANCELED, including Cancel
  	// and the finish on bad help data.
  	setResult(RESULT_CANCELED);
  	
    super.onCreate(savedInstanceState);
    
    // The help arrays are read at the same index, so their lengths must agree.
    if (helpButtonIds.length != helpTargetIds.length)
    {
      Logger.error("Settings", "bad internal data");
      finish();
    }
    else 
    {
    	viewPager = new ViewPager(this);
    	int paddingLeft = getResources().getDimensionPixelSize(R.dimen.args_edit_padding_left);
    	int paddingRight = getResources().getDimensionPixelSize(R.dimen.args_edit_padding_right);
    	viewPager.setPadding(paddingLeft, 0, paddingRight, 0);
    	viewPager.setOffscreenPageLimit(pageLayouts.length-1);
    	viewPager.setId(R.id.root_layout);
    	setContentView(viewPager);
    	int selectedTab = 0;
    	
    	tabAdapter = new TabPagerAdapter(this, this, viewPager);
    	{
    		ActionBarUtil.setup(this, false).setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    		
    		// A tno extra picks the tab; otherwise the tab that onPause saved in slTab is used, or
    		// the first tab.
    		final int tabNo = getIntent().getIntExtra("tno", -1);
    		if (tabNo != -1)
    			selectedTab = tabNo;
    		else
        {
        	SharedPreferences p = getSharedPreferences(PrefNames.LOCAL_PREFS, Context.MODE_PRIVATE);
	      	selectedTab = p.getInt("slTab", 0);
        }
    		final ActionBar actionBar = getActionBar();
      	ActionBar.Tab t;
    		for (int i=0; i<tabLayoutIds.length; i++)
    		{
    			t = actionBar.newTab().setText(StringResources.getString(this, tabTitles[i], new Object [] {}));
    			tabAdapter.addTab(t);
    		}
    		tabAdapter.notifyDataSetChanged();
    		
    		actionBar.setSelectedNavigationItem(selectedTab);
    		
    	  setTitle(StringResources.getString(this, 574, new Object [] {}));
    	}
      
      // Reset on each start, so the flags cover only this run.
      changedFlags = 0;
      
      prefs = Utils.getPrefs(this);
      
      prefsSnapshot = new Bundle();
      copyPrefsToBundle(prefs, prefsSnapshot);
 
      // A code that already exists counts as confirmed, so saving without changing it asks
      // nothing.
      lockCodeSet = prefs.getString("lcD", "").length() > 0;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    // Item ids: 3 cancels, 2 clears all settings, and 0 and 1 open help pages;
    // onOptionsItemSelected switches on the same ids.
    ActionBarUtil.addCancelItem(this, 3, menu);
    menu.add(0, 2, 0, StringResources.getString(this, 2050, new Object [] {}));
    menu.add(0, 0, 0, StringResources.getString(this, 1081, new Object [] {}));
    menu.add(0, 1, 0, StringResources.getString(this, 571, new Object [] {}));
    return true;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    
    viewPager = null;
    tabAdapter.destroy();
    tabAdapter = null;
    
    prefsSnapshot = null;
    receiver = null;
    progressDialog = null;
    
    calibrateButton = null;
    prefs = null;
  }
  
  @Override
  public void onItemSelected(AdapterView parent, View view, int position, long id)
  {
    // Spinners are told apart by view id; most branches act only when the position differs from
    // their baseline.
    int viewId = parent.getId();
    if (viewId == R.id.custom_pulldown_spinner)
    {
      if (position != pulldownBaseline)
      {
      	changedFlags |= 2;

      	checkIconTransparency();
      }
    }
    else if (viewId == R.id.change_track_spinner)
    {
    	if (position != trackBaseline)
    	{
    		changedFlags |= 0x40;

      	// With baseline 2, choosing 0 shows tip 1076, while choosing 1 or 3 shows tip 839.
      	if (position < trackBaseline &&
      			position != 1)
      		AppUtil.showTip(this, 1, 1076, 1);
    		else if (position != trackBaseline)
    			AppUtil.showTip(this, 1, 839, 1);
    	}
    }
    else if (viewId == R.id.drag_mode_spinner)
    {
    	if (position != dragModeBaseline)
    	{
      	changedFlags |= 0x200;
    	}
    }
    else
    {
    	if (viewId == R.id.theme_spinner)
    	{
    		if (position != themeBaseline)
    		{
    			changedFlags |= 0x80;
    			AppUtil.showHint(this, 486);
    		}
    	}
    	else if (viewId == R.id.orientation_spinner)
    	{
    		if (position != orientationBaseline)
    			changedFlags |= 0x20;
    	}
    	else if (viewId == R.id.lang_spinner)
    	{
    		// The language branch refreshes the download button on every selection, changed or
    		// not.
    		if (langSpinner.getSelectedItemPosition() != langBaseline)
    		{
    			changedFlags |= 0x10;

    			String langHTML = HTMLView.getLanguageShort(getResources(), langSpinner.getSelectedItemPosition());
    			if (!LocaleUtil.hasUserGuide(langHTML))
    				Utils.showWarningText(this, "Warning: no userguide for this language yet", new Object [] {});
    			else
    				AppUtil.showHint(this, 65);
    		}
    		updateLangDownloadButton();
    	}
    }
  }
  
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // A failed save consumes the back key, so the screen stays open with its error or lock code
    // dialog.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
    	if (!saveSettings())
    		return true;
    }
    return (super.onKeyDown(keyCode, event));
  }
  
	@Override
  public void onNothingSelected(AdapterView parent)
  {
  }
  
  @Override
	public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    
    switch (item.getItemId())
    {
      case 0:
        HTMLView.launch(this, "gestures.html", -1, HelpKind.Inform);
      	break;
      case 1:
        HTMLView.openInform(this, "index.html");
        break;
      case 2:
      {
      	// Clears every stored preference, not only the ones on this screen, and reloads each page
      	// with its defaults. It then sets all ten flag bits (1023 = 0x3FF covers 0x1 through
      	// 0x200).
      	prefs.edit().clear().commit();
        loadUiValues();
        loadMonitorValues();
        loadActionValues();
        loadMiscValues();
        loadCheckBoxes();
        changedFlags = 1023;

        break;
      }
      case 3:
      	// Replaces all preferences with the snapshot's values, which undoes anything committed
      	// meanwhile, such as lTsk or a lock code from the confirm dialog. It then finishes with
      	// the RESULT_CANCELED from onCreate.
      	if (prefsSnapshot != null)
      	{
	        SharedPreferences.Editor e = prefs.edit();
	        e.clear();
	        for (String key : prefsSnapshot.keySet())
	        {
	        	Object o =   prefsSnapshot.get(key);
	        	if (o instanceof Boolean)
	        		e.putBoolean(key, (Boolean)o);
	        	else if (o instanceof Float)
	        		e.putFloat(key, (Float)o);
	        	else if (o instanceof Integer)
	        		e.putInt(key, (Integer)o);
	        	else if (o instanceof Long)
	        		e.putLong(key, (Long)o);
	        	else if (o instanceof String)
	        		e.putString(key, (String)o);
	        	else
	        		Logger.error("Settings", "unhandled type set:string");
	        }
	        e.commit();
      	}
      	finish();
      	break;
			default:
				switch (item.getItemId())
				{
					case android.R.id.home:
						// The up button saves like back does; its result is not checked here, and
						// saveSettings finishes on success.
						saveSettings();
						break;
					default:
						handled = false;
						break;
				}
				break;
    }
    
    return (handled);       
  }
  
  @Override
  protected void onPause()
  {
  	// The selected tab index goes to local prefs for onCreate to restore.
  	SharedPreferences p = getSharedPreferences(PrefNames.LOCAL_PREFS, Context.MODE_PRIVATE);
  	final ActionBar b = getActionBar();
  	SharedPreferences.Editor e = p.edit();
  	e.putInt("slTab", b.getSelectedNavigationIndex());
  	e.commit();

		// Ends calibration and the download receiver whenever the screen leaves the foreground.
		stopSensorListener();
    cleanupDialogs();
    
    super.onPause();
  }
  
	@Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Any seek bar other than the first two is treated as the text size bar. Only moves made by
    // the user set bit 1, so loading values does not.
    if (seekBar.equals(maxTasksSeeker))
      maxTasksValue.setText(Integer.toString(maxTasksSeeker.getProgress()));
    else if (seekBar.equals(autoCollapseSeeker))
      autoCollapseValue.setText(Integer.toString(autoCollapseSeeker.getProgress()));
    else // profile text size
    {
      profileTextSizeValue.setText(Integer.toString(profileTextSizeSeeker.getProgress() + 8));
      if (fromUser)
        changedFlags |= 1;
    }
  }
  
	@Override
  public void onSaveInstanceState(Bundle outState) {        
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onSensorChanged(SensorEvent event)
  {
    // Keeps the largest absolute reading on any axis. After 4000 ms the listener stops, the
    // orientation is restored and the radius becomes a quarter of the peak, so a peak of 14.0
    // gives 3.5.
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];
      
    if (Math.abs(x) > maxAcceleration)
      maxAcceleration = Math.abs(x);

    if (Math.abs(y) > maxAcceleration)
      maxAcceleration = Math.abs(y);

    if (Math.abs(z) > maxAcceleration)
      maxAcceleration = Math.abs(z);

    if ((float) (System.currentTimeMillis()-gestureStartTime) > 4000.0F)
    {
    	stopSensorListener();
    	applyOrientation(this);
    	
      if (gestureMatchRadiusEdit == null)
      	Logger.warn("Settings", "gestureEnd: no radius edit field");
      else
      	gestureMatchRadiusEdit.setText(Float.toString(maxAcceleration / 4.0f));

      Utils.showMessage(this, 68, new Object [] {});
      
      // accMax is committed directly, outside saveSettings.
      if (prefs == null)
      	Logger.warn("Settings", "gestureEnd: no settings");
      else
      	prefs.edit().putFloat("accMax", maxAcceleration).commit();
      changedFlags |= 2;
    }
  }
  
  @Override public void onStartTrackingTouch(SeekBar seekBar) {}    
  @Override public void onStopTrackingTouch(SeekBar seekBar) {}

	// a click on a custom notification task's choose button offers the user's tasks for that slot
	static class CustomNotTaskChooseListener implements View.OnClickListener
	{
		private final Settings settings;
		private final int slot;

		CustomNotTaskChooseListener(Settings settings, int slot)
		{
			this.settings = settings;
			this.slot = slot;
		}

		@Override
		public void onClick(View v)
		{
			// Offers the tasks for this slot's field, anchored on the clicked button.
			showTaskChooser(settings, v, settings.customNotTaskEdits[slot]);
		}
	}

	// puts the chosen task's name in the field and remembers the task for the next choice
	static class TaskChosenListener implements ListPickerDialog.Listener
	{
		private final Settings settings;
		private final EditText target;

		TaskChosenListener(Settings settings, EditText target)
		{
			this.settings = settings;
			this.target = target;
		}

		@Override
		public void onItemChosen(int id, String name)
		{
			target.setText(name);
			// Committed at once, so the next picker preselects this task.
			settings.prefs.edit().putInt("lTsk", id).commit();
		}
	}

	// the chosen notification icon is shown and saved with the other settings
	static class NotIconPickListener implements DialogBuilder.IconListener
	{
		private final Settings settings;

		NotIconPickListener(Settings settings)
		{
			this.settings = settings;
		}

		@Override
		public void onIconPicked(String name)
		{
			// The name reaches prefs only when saveSettings stores cust_notification.
			settings.custNotification = name;
			settings.notIcon.setImageResource(settings.getResources().getIdentifier(name, "drawable", settings.getPackageName()));
			// Sets bit 2 of changedFlags.
			markIconChanged(2);
			settings.checkIconTransparency();
		}
	}

	// a new lock code is kept only when the user confirms it; otherwise it is cleared again
	static class LockCodeConfirmListener implements DialogInterface.OnClickListener
	{
		private final Settings settings;

		LockCodeConfirmListener(Settings settings)
		{
			this.settings = settings;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				// The second save gets past the lock code step because lockCodeSet is now true.
				setLockCodeConfirmed(settings, true);
				settings.saveSettings();
			}
			else
			{
				settings.lockCodeEdit.setText("");
				// Both lock values are cleared in prefs directly, so lock all cannot stay on
				// without a code; the screen stays open.
				settings.prefs.edit().putString("lcD", "").putBoolean("lae", false).commit();
			}
		}
	}

	// an edited check time or timeout is a changed monitor setting
	static class CheckTimeWatcher implements TextWatcher
	{
		private final Settings settings;

		CheckTimeWatcher(Settings settings)
		{
			this.settings = settings;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Writes the outer class's static flags.
			changedFlags |= 2;
		}
	}

	// the guide of the chosen language has downloaded: unpack it and update the download button
	static class LangDownloadReceiver extends BroadcastReceiver
	{
		private final Settings settings;

		LangDownloadReceiver(Settings settings)
		{
			this.settings = settings;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Other broadcasts are ignored.
			if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
				return;
			// Uses the language selected when the broadcast arrives.
			String lang = StringResources.getStringArray(settings, R.array.languages_short)[settings.langSpinner.getSelectedItemPosition()];
			// A failed unpack shows an error that includes the guide directory.
			if (!HTMLView.unpackGuide(HTMLView.getUserGuideDir(lang), lang, settings.getResources()))
				Utils.showError(settings, 1655, HTMLView.getUserGuideDir(lang));
			// The receiver and dialog are released whether the unpack worked or not.
			settings.cleanupDialogs();
			settings.updateLangDownloadButton();
		}
	}
}
