/*
 * Gets the platform's sensor manager and its significant-motion sensor. It keeps the one trigger
 * listener registered through it in a static field, so cancelListener can cancel it later without
 * the caller handing it back. Both lookups yield null when the device has no sensor manager.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;

// the sensor manager, and the significant-motion sensor that wakes the monitor when the user moves
public class SensorHelper
{
	/**
	 * Shared by all callers, and only the most recently registered listener is remembered;
	 * cancelListener cancels it and clears the field.
	 */
	private static TriggerEventListener motionListener = null;

	public static SensorManager init(Context context, String tag)
	{
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sm == null)
			Logger.warn(tag, "no sensor manager");
		return sm;
	}

	public static Sensor getMotionSensor(Context context)
	{
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Null when there is no sensor manager or the device has no significant-motion sensor;
		// hasMotionSensor tests exactly this.
		return sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
	}

	public static boolean hasMotionSensor(Context context)
	{
		return getMotionSensor(context) != null;
	}

	// a trigger sensor fires once: the listener asks again after each motion
	public static void registerListener(SensorManager sm, Sensor sensor, TriggerEventListener listener)
	{
		motionListener = listener;
		sm.requestTriggerSensor(listener, sensor);
	}

	public static void cancelListener(SensorManager sm, Sensor sensor)
	{
		if (motionListener != null) {
			sm.cancelTriggerSensor(motionListener, sensor);
			motionListener = null;
		}
	}
}
