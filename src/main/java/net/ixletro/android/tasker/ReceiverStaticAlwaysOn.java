/*
 * Routes broadcasts by their action string. Voice recognition results are joined and stored
 * through VariableStore. A change to any other package refreshes cached static data, while a
 * replacement of this app's own package starts MonitorService with an event. Plugin queries,
 * plugin completions, boot and self-update broadcasts are passed on to MonitorService or
 * ExecuteService. Every branch works only from the incoming intent and the context, so the
 * receiver keeps no state between broadcasts.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

public class ReceiverStaticAlwaysOn extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent){
    	final String TAG = "ReceiverStaticAlwaysOn";
    	String action = intent.getAction();

    	// A null action is only logged. Every later check calls equals on the action, so this
    	// guard has to come first.
    	if (action == null) {
    		Logger.warn(TAG, "null action");
    	} else if (action.equals("net.ixletro.android.tasker.RECCY")){
    		// The comma goes before every match except the first, so the matches ["turn on", "turn
    		// off"] are stored as "turn on,turn off".
    		StringBuilder results = new StringBuilder();
    		if (intent.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
    			ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    			if (Utils.isEmpty(matches)) {
    				Logger.info(TAG, action + ": no results");
    				VariableStore.setVoiceResult(context, 92);
    			} else {
    				for (String m : matches) {
    					if (results.length() > 0)
    						results.append(",");
    					results.append(m);
    				}
    				VariableStore.setVoiceResult(context, 92, results.toString());
    			}
    		} else {
				Logger.info(TAG, "voice recognition failed");
    			VariableStore.setVoiceResult(context, 92);
    		}
    	} else 	if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
    			action.equals(Intent.ACTION_PACKAGE_REPLACED) ||
    			action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			Uri data = intent.getData();
			// Package broadcasts carry a "package:<name>" URI, and its scheme-specific part is the
			// package name. When there is no data the name is null, which is treated as some other
			// package, so the caches are still refreshed.
			String pkgName = data == null ? null : data.getSchemeSpecificPart();
			if (pkgName == null || !pkgName.equals(context.getPackageName())) {

				Logger.info(TAG, "reinit static data");

				// re init stuff after any other package installed, replaced or removed
				AppSelect.invalidateCache();
				RootAccess.reinit(context);
				StringResources.reload(context);
				CodeNames.refresh(context.getPackageManager());
			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// only run if Tasker itself has been upgraded
                if (MonitorService.isServiceEnabled(context)) {
					// This branch runs only when this app's own package was replaced and the
					// monitor service is enabled. ADDED and REMOVED broadcasts for the app's own
					// package do nothing.
					Intent serviceIntent = new Intent(context, MonitorService.class);
					serviceIntent.putExtra("eventType", 9995);
					MonitorService.startMonitorService(context, serviceIntent);
                }
			}
    	} else if (action.equals("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")) {
    		// a plugin asks for its states and events to be checked again
    		Intent serviceIntent = new Intent(context, MonitorService.class).putExtras(intent);
    		// All of the plugin's extras are copied first and eventType is added afterwards, so an
    		// incoming "eventType" extra is overwritten by 9982.
    		MonitorService.startMonitorService(context, serviceIntent.putExtra("eventType", 9982));
    	} else if (action.equals("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED")) {
    		// forward the intent to the service
            intent.setComponent(new ComponentName(context.getPackageName(), ExecuteService.class.getName()));
    		// The received intent itself is pointed at ExecuteService, so its action and extras go
    		// along unchanged.
    		ExecuteService.startExecution(context, intent);
    	} else if (action.equals("net.ixletro.android.tasker.WILLYUM")) {
    		// forward to ExecuteService
			intent.setComponent(new ComponentName(context.getPackageName(), ExecuteService.class.getName()));
    		ExecuteService.startExecution(context, intent);
    	} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Root access is initialised on every boot before the broadcast is forwarded, and this
			// happens even when the monitor service is disabled.
			RootAccess.init(context, "ReceiverStaticAlwaysOn.onReceive");
			Logger.info(TAG, "------------------ BOOT COMPLETED-----------------");
    		// The broadcast is forwarded only while the monitor service is enabled, with -1 as the
    		// last argument, the same as for MY_PACKAGE_REPLACED.
    		if (MonitorService.isServiceEnabled(context))
    			MonitorService.forwardBroadcast(context, intent, -1);

    	} else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
    		Logger.info(TAG, "got " + action);
    		if (MonitorService.isServiceEnabled(context))
    			MonitorService.forwardBroadcast(context, intent, -1);
    	} else if (action.equals("net.ixletro.android.tasker.AWAKEY")) {
    		Logger.info(TAG, "releaseAll()");
    		// The log lines before and after releaseAll show whether the call returned.
    		CellMonitorHelper.releaseAll();
    		Logger.info(TAG, "releaseAll() done");
    	} else {
    		// Any other action is only logged and otherwise ignored.
    		Logger.warn(TAG, "unhandled action: " + action);
    	}
    }
}
