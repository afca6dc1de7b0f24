/*
 * Wraps the platform phone state listener so each callback becomes a message, under a fixed code,
 * on a handler set from outside. Nothing is sent while no handler is set or after stop, so
 * callbacks that arrive early or late are dropped. getInstance picks the kind of listener by API
 * level and answers null on a device without a telephony service. isNewInstance lets the caller
 * know which kind it got.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import java.util.List;

/**
 * Listens to the telephony service for whoever set its handler (the monitor, StateEdit's cell
 * scan) and passes each report on as a message: CELL_INFO (obj the List of CellInfo),
 * CELL_LOCATION (obj the CellLocation), SIGNAL (arg1 the signal in dBm), CALL_STATE (arg1 the
 * state, obj the number). A listener of the new kind reports the cells as cell info.
 */
public class PhoneStateListenerCommon extends PhoneStateListener
{
	public static final int CELL_INFO = 0, CELL_LOCATION = 1, SIGNAL = 2, CALL_STATE = 3;

	/**
	 * Fixed when the listener is made: true from API 17 on.
	 */
	private final boolean newKind;
	/**
	 * Replaced by setHandler and cleared by stop; send checks it on each report.
	 */
	private Handler handler = null;

	private PhoneStateListenerCommon(boolean newKind)
	{
		this.newKind = newKind;
	}

	// a listener of the kind the device has; null when the phone can't report cells
	public static PhoneStateListenerCommon getInstance(Context context)
	{
		if (context.getSystemService(Context.TELEPHONY_SERVICE) == null)
			return null;
		return new PhoneStateListenerCommon(wantAndHaveNewAPI(context));
	}

	public static boolean isNewInstance(PhoneStateListenerCommon listener)
	{
		return listener.newKind;
	}

	// the device reports cells as cell info (API 17 on)
	public static boolean wantAndHaveNewAPI(Context context)
	{
		return android.os.Build.VERSION.SDK_INT >= 17;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	private void send(int what, int arg1, Object obj)
	{
		// With a null handler the report is dropped rather than queued.
		if (handler != null)
			handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}

	@Override
	public void onCellInfoChanged(List<CellInfo> cellInfo)
	{
		send(CELL_INFO, 0, cellInfo);
	}

	@Override
	public void onCellLocationChanged(CellLocation location)
	{
		send(CELL_LOCATION, 0, location);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		// Stays 0 when the platform lists no cell signal strengths; otherwise the first one listed
		// is used.
		int dbm = 0;
		if (!signalStrength.getCellSignalStrengths().isEmpty())
			dbm = signalStrength.getCellSignalStrengths().get(0).getDbm();
		// The dBm goes in arg1 and the whole SignalStrength in obj.
		send(SIGNAL, dbm, signalStrength);
	}

	@Override
	public void onCallStateChanged(int state, String number)
	{
		send(CALL_STATE, state, number);
	}

	// passes no more reports on (the telephony service is told to stop first)
	public void stop()
	{
		handler = null;
	}
}
