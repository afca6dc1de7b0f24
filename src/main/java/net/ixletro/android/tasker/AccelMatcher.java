/*
 * Matches live accelerometer readings against a recorded path of samples. Each reading that lands
 * near the next expected sample moves a progress index on, and a gap that is too long since the
 * last match sends it back to the start. Reaching the end queues the profile's event through
 * MonitorService and starts over. onSample does nothing until setEnabled(true), and setEnabled
 * also restarts progress. Whether the matcher can fire at all is decided when the samples are
 * parsed in the constructor.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture of one profile's gesture event (code 3000): arg 0 names it, arg 1 holds the
 * accelerometer samples the event editor recorded ("x, y, z" each, joined by ",\n"). The device
 * makes the gesture by passing through the samples in turn, each axis within the match radius of
 * the sample, with no more than resetNs nanoseconds from one sample to the next. The
 * accelerometer listener feeds it readings; a completed gesture is the profile's event. Samples
 * that don't read, or fewer than two, make it invalid and it is not used.
 */
public class AccelMatcher
{
	public boolean invalid;

	private final MonitorService service;
	private final int profileId;
	private final float radius;
	private final long resetNs;
	private final String name;
	private final List xs = new ArrayList();
	private final List ys = new ArrayList();
	private final List zs = new ArrayList();
	private boolean enabled = false;
	/**
	 * Index of the next sample to match, from 0 to xs.size(); it counts the samples already passed
	 * through.
	 */
	private int done = 0;
	private long lastNs = 0;

	public AccelMatcher(MonitorService service, int profileId, float radius, long resetNs, String name, String samples)
	{
		this.service = service;
		this.profileId = profileId;
		this.radius = radius;
		this.resetNs = resetNs;
		this.name = name;
		invalid = samples == null || !ButtonTypes.parseSamples(samples, xs, ys, zs) || xs.size() < 2;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		done = 0;
	}

	private boolean near(int sample, float x, float y, float z)
	{
		return Math.abs(x - (Float) xs.get(sample)) < radius && Math.abs(y - (Float) ys.get(sample)) < radius
			&& Math.abs(z - (Float) zs.get(sample)) < radius;
	}

	public void onSample(float x, float y, float z, long timestampNs)
	{
		if (!enabled || invalid)
			return;
		// The gap is measured from the last matched reading, not the last reading, so unmatched
		// readings in between do not reset it; at done 0 there is no progress to lose.
		if (done > 0 && timestampNs - lastNs > resetNs)
			done = 0;
		// done is always below xs.size() here, because it goes back to 0 the moment it reaches
		// that size.
		if (near(done, x, y, z)) {
			done++;
			lastNs = timestampNs;
		}
		if (done == xs.size()) {
			Logger.debug("M", "gesture " + name + " done, pid " + profileId);
			done = 0;
			MonitorService.queueEvent(service, "net.ixletro.android.tasker.GESTRUM", profileId);
		}
	}
}
