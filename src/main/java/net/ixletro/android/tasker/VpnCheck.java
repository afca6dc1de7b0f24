/*
 * Reports whether the device runs API 21 or later, the level the VPN action needs to choose its
 * apps.
 */
package net.ixletro.android.tasker;

import android.os.Build;

/**
 * Whether the VPN action (code 173) can choose the apps its VPN applies to (API 21).
 */
public class VpnCheck
{
	public static boolean isSupported()
	{
		return Build.VERSION.SDK_INT >= 21;
	}
}
