/*
 * Turns accelerometer readings into shake detection on one axis. A running gravity estimate is
 * taken off each reading, and a reading past the threshold starts a swing. Only swings that
 * alternate in sign within the time window are counted, and reaching swingsNeeded queues the
 * profile's event. Enabling or disabling restarts both the count and the gravity estimate, so the
 * first reading afterwards only seeds gravity and cannot itself be a swing.
 */
package net.ixletro.android.tasker;

/**
 * The shake of one profile's shake event (code 3001): swings of the device in alternate directions
 * along the axis of the event's arg 0 (0 left-right, 1 up-down, 2 back-forth). Arg 1 is the
 * sensitivity (0 low, 1 medium, 2 high): a swing is an acceleration, gravity taken off, beyond
 * 4/5, 3/5 or 2/5 of the peak that the user's calibration measured (setting "accMax"). Arg 2 is
 * the duration (0 very short, 1 short, 2 long): 2, 3 or 4 swings, each within half a second of
 * the one before. The accelerometer listener feeds it readings; a shake is the profile's event.
 */
public class AccelMaxMatcher
{
	private static final long SWING_NS = 500000000L;

	private final MonitorService service;
	private final int profileId;
	private final int axis;
	private final float threshold;
	private final int swingsNeeded;
	private boolean enabled = false;
	private boolean haveGravity = false;
	private float gravity;
	private int swings = 0;
	private int lastSign = 0;
	private boolean inSwing = false;
	private long lastNs = 0;

	public AccelMaxMatcher(MonitorService service, int profileId, ExtraSource event, float peak)
	{
		this.service = service;
		this.profileId = profileId;
		this.axis = event.getIntArg(0).getValue();
		// Example: with a peak of 10, medium sensitivity (1) gives 10 * 3 / 5 = 6, and high (2)
		// gives 10 * 2 / 5 = 4.
		this.threshold = peak * (4 - event.getIntArg(1).getValue()) / 5f;
		this.swingsNeeded = 2 + event.getIntArg(2).getValue();
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		swings = 0;
		haveGravity = false;
	}

	public void onSample(float x, float y, float z, long timestampNs)
	{
		if (!enabled)
			return;
		float value = axis == 0 ? x : axis == 1 ? y : z;
		// gravity's share of the axis follows the readings slowly
		if (!haveGravity) {
			gravity = value;
			haveGravity = true;
		}
		float moved = value - gravity;
		// An exponential average with weight 0.2. It is updated after moved is taken, so a reading
		// is never compared against an estimate that already includes it.
		gravity = gravity * 0.8f + value * 0.2f;
		// a swing starts past the threshold and ends back under half of it
		if (Math.abs(moved) < threshold / 2) {
			inSwing = false;
			return;
		}
		// While inSwing is set, further readings above half the threshold belong to the same swing
		// and are not counted again.
		if (inSwing || Math.abs(moved) < threshold)
			return;
		inSwing = true;
		int sign = moved > 0 ? 1 : -1;
		// A swing in the same direction as the last one, or one that comes too late, starts a new
		// run, and the current swing then counts as that run's first.
		if (swings > 0 && (timestampNs - lastNs > SWING_NS || sign == lastSign))
			swings = 0;
		lastSign = sign;
		lastNs = timestampNs;
		if (++swings == swingsNeeded) {
			swings = 0;
			MonitorService.queueEvent(service, "net.ixletro.android.tasker.SHAKUM", profileId);
		}
	}
}
