package net.ixletro.android.tasker;

/**
 * The shake of one profile's shake event (code 3001): three swings of the device (acceleration
 * beyond the threshold, less gravity, in alternate directions) within a second and a half, along the
 * axis of the event's arg 0 (0 any, 1 left-right, 2 up-down, 3 back-forth). The accelerometer
 * listener feeds it samples; a shake is the profile's event.
 */
public class AccelMaxMatcher
{
	private static final int SWINGS = 3;
	private static final long WINDOW_NS = 1500000000L;
	private static final float GRAVITY = 9.81f;

	private final MonitorService service;
	private final int profileId;
	private final int axis;
	private final float threshold;
	private boolean enabled = false;
	private int swings = 0;
	private int lastSign = 0;
	private boolean inSwing = false;
	private long startNs = 0;

	public AccelMaxMatcher(MonitorService service, int profileId, ExtraSource event, float threshold)
	{
		this.service = service;
		this.profileId = profileId;
		this.axis = event.getIntArg(0).getValue();
		this.threshold = threshold;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		swings = 0;
	}

	public void onSample(float x, float y, float z, long timestampNs)
	{
		if (!enabled)
			return;
		float value;
		switch (axis) {
			case 1: value = x; break;
			case 2: value = y; break;
			case 3: value = z; break;
			default: value = (float) Math.sqrt(x * x + y * y + z * z) - GRAVITY; break;
		}
		// a swing starts when the value goes past the threshold and ends when it falls back under half of it
		if (Math.abs(value) < threshold / 2) {
			inSwing = false;
			return;
		}
		if (inSwing || Math.abs(value) < threshold)
			return;
		inSwing = true;
		int sign = value > 0 ? 1 : -1;
		if (swings > 0 && timestampNs - startNs > WINDOW_NS)
			swings = 0;
		if (swings == 0)
			startNs = timestampNs;
		else if (axis != 0 && sign == lastSign)
			return;
		lastSign = sign;
		if (++swings == SWINGS) {
			swings = 0;
			MonitorService.queueEvent(service, "net.ixletro.android.tasker.SHAKUM", profileId);
		}
	}
}
