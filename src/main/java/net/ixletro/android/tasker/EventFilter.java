/*
 * The base of the two element event filters. create gives a fresh filter for an event kind,
 * fromData rebuilds a stored filter from its "kind" entry, and each subclass packs itself and
 * tests an event's value.
 */
package net.ixletro.android.tasker;

/**
 * What an element event must carry for its task to run: a value condition (EventFilterValue) or a
 * link match (LinkClickFilter). Events of other kinds have none.
 */
public abstract class EventFilter
{
	// the filter a new element gives the event, or null
	static EventFilter create(ElementEvent event)
	{
		switch (event)
		{
		case Stroke:
		case ValueSelected:
			return new EventFilterValue();
		case LinkClick:
		case PageLoaded:
			return new LinkClickFilter();
		default:
			return null;
		}
	}

	static EventFilter fromData(BundleReader r)
	{
		// Anything but "link", a missing kind included, is read back as a value filter.
		return "link".equals(r.getString("kind")) ? new LinkClickFilter(r) : new EventFilterValue(r);
	}

	abstract BundleReader pack(int flags);

	// the event's first value passes the filter
	abstract boolean matches(String value);
}
