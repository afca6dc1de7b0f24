package net.ixletro.android.tasker;

/**
 * The gesture of one profile's gesture event (code 3000): the device held in a sequence of
 * orientations (0 face up, 1 face down, 2 standing, 3 upside down, 4 left side, 5 right side), given
 * as arg 0 like "0,4,0", within resetNs nanoseconds from the first. The accelerometer listener feeds
 * it samples; a completed gesture is the profile's event. A gesture that does not read is invalid
 * and not used.
 */
public class AccelMatcher
{
	public boolean invalid;

	private final MonitorService service;
	private final int profileId;
	private final float sensitivity;
	private final long resetNs;
	private final String name;
	private int[] steps;
	private boolean enabled = false;
	private int done = 0;
	private long startNs = 0;

	public AccelMatcher(MonitorService service, int profileId, float sensitivity, long resetNs, String gesture, String name)
	{
		this.service = service;
		this.profileId = profileId;
		this.sensitivity = sensitivity;
		this.resetNs = resetNs;
		this.name = name;
		try {
			String[] parts = gesture.split(",");
			steps = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				steps[i] = Integer.parseInt(parts[i].trim());
				if (steps[i] < 0 || steps[i] > 5)
					throw new NumberFormatException(parts[i]);
			}
			invalid = steps.length < 2;
		}
		catch (NumberFormatException | NullPointerException e) {
			invalid = true;
		}
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		done = 0;
	}

	public void onSample(float x, float y, float z, long timestampNs)
	{
		if (!enabled || invalid)
			return;
		if (done > 0 && timestampNs - startNs > resetNs)
			done = 0;
		int orientation = MonitorService.getOrientation(service, x, y, z, sensitivity);
		if (orientation == -1 || done > 0 && orientation == steps[done - 1])
			return;
		if (orientation == steps[done]) {
			if (done == 0)
				startNs = timestampNs;
			done++;
		}
		else
			done = orientation == steps[0] ? 1 : 0;
		if (done == steps.length) {
			Logger.debug("M", "gesture " + name + " done, pid " + profileId);
			done = 0;
			MonitorService.queueEvent(service, "net.ixletro.android.tasker.GESTRUM", profileId);
		}
	}
}
