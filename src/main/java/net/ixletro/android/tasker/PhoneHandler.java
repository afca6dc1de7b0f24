/*
 * Turns the phone listener's messages into monitor updates on the main thread. Call states go to
 * the service, the signal is scaled to a level and dispatched as int state 22, and a cell location
 * or the first registered cell is recorded before the cell states are checked again.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;

import java.util.List;

/**
 * Takes what the monitor's phone state listener (PhoneStateListenerCommon) hears, on the
 * monitor's thread, under the listener's message codes: CALL_STATE (arg1 the TelephonyManager
 * call state, obj the number), SIGNAL (arg1 the signal in dBm, told as the level 0-8 of the
 * signal state), CELL_LOCATION (obj the cell location), CELL_INFO (obj the cell info list, of
 * which the registered cell counts).
 */
public class PhoneHandler extends Handler
{
	private final MonitorService service;

	public PhoneHandler(MonitorService service)
	{
		// Bound to the main looper, so handleMessage runs on the main thread whatever thread the
		// listener sent from.
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what) {
			case PhoneStateListenerCommon.CALL_STATE:
				service.onCallState(msg.arg1, (String) msg.obj);
				break;
			case PhoneStateListenerCommon.SIGNAL:
				// dBm to GSM's 0-31 scale, then to 0-8
				int asu = Math.max(0, Math.min(31, (msg.arg1 + 113) / 2));
				// Example: -85 dBm gives (-85+113)/2 = 14, and 14*8/31 = 3. A signal of -51 dBm or
				// stronger clamps to 31, which is level 8.
				MonitorService.dispatchIntState(service, 22, asu * 8 / 31, true);
				break;
			case PhoneStateListenerCommon.CELL_LOCATION:
				// the cell near states are checked whether or not %CELLID (which the record reports on) is in use
				MonitorService.recordCellLocationFor(service, msg.obj);
				service.checkCellStates();
				break;
			case PhoneStateListenerCommon.CELL_INFO:
				for (CellInfo cell : (List<CellInfo>) msg.obj)
					if (cell.isRegistered()) {
						MonitorService.recordCellLocationFor(service, cell);
						service.checkCellStates();
						// This break leaves only the loop, after the first registered cell; the
						// break after the loop leaves the switch.
						break;
					}
				break;
			default:
				Logger.warn("PhoneHandler", "unknown message " + msg.what);
				break;
		}
	}
}
