/*
 * Records in static fields whether the VPN service is running and which packages it was started
 * for. A start command marks it connected and reads the package list extra, and a revoke or
 * destroy clears both. Readers get these values through synchronized getters.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's VPN (code 173): connected or not, and the apps it applies to. Its spinner (arg 0) is
 * 0 connect, 1 disconnect, 2 toggle; a disconnect takes no apps.
 */
public class MyVpnService extends VpnService
{
	public enum State { Connected, Disconnected }

	public static final String EXTRA_APPS = "net.ixletro.android.tasker.extras.VPN_APPS";

	private static State state = State.Disconnected;
	private static List<String> apps = null;

	public static boolean isDisconnectMode(int index)
	{
		return index == 1;
	}

	public static synchronized State getState()
	{
		return state;
	}

	// the packages it applies to, or null while disconnected
	public static synchronized List<String> getApps()
	{
		// Returns a copy, so callers can't change the stored list.
		return apps == null ? null : new ArrayList<>(apps);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		synchronized (MyVpnService.class) {
			state = State.Connected;
			// A start with no intent, or with no list extra, leaves the app list null while the
			// state is still connected.
			apps = intent == null ? null : intent.getStringArrayListExtra(EXTRA_APPS);
		}
		// Not sticky: after killing the service, the system doesn't restart it with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onRevoke()
	{
		onDestroy();
	}

	@Override
	public void onDestroy()
	{
		synchronized (MyVpnService.class) {
			state = State.Disconnected;
			apps = null;
		}
		super.onDestroy();
	}
}
