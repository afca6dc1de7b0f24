package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Takes what the monitor's phone state listener (PhoneStateListenerCommon) hears, on the
 * monitor's thread: CALL_STATE (arg1 the TelephonyManager call state, obj the number),
 * SIGNAL (arg1 the level 0-4), CELL (obj the cell location or cell info list).
 */
public class PhoneHandler extends Handler
{
	public static final int CALL_STATE = 0, SIGNAL = 1, CELL = 2;

	private final MonitorService service;

	public PhoneHandler(MonitorService service)
	{
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what) {
			case CALL_STATE:
				service.onCallState(msg.arg1, (String) msg.obj);
				break;
			case SIGNAL:
				MonitorService.dispatchIntState(service, 22, msg.arg1, true);
				break;
			case CELL:
				if (MonitorService.recordCellLocationFor(service, msg.obj))
					service.checkCellStates();
				break;
			default:
				Logger.warn("PhoneHandler", "unknown message " + msg.what);
				break;
		}
	}
}
