/*
 * Holds the block flag and the match text, and packs them with "kind" set to "link". It answers
 * EventFilter's matches for a link address.
 */
package net.ixletro.android.tasker;

/**
 * An event filter on a link (a clicked link, a loaded page): the task runs only for an address
 * containing the match text (any address when there is none), and block stops the page from
 * following the link itself.
 */
public class LinkClickFilter extends EventFilter
{
	private boolean block = false;
	private String match = null;

	public LinkClickFilter()
	{
	}

	LinkClickFilter(BundleReader r)
	{
		block = r.getBoolean("block", false);
		match = r.getString("match");
	}

	@Override
	BundleReader pack(int flags)
	{
		return new BundleReader().put("kind", "link").put("block", block).put("match", match);
	}

	public boolean isBlocking()
	{
		return block;
	}

	public void setBlocking(boolean block)
	{
		this.block = block;
	}

	public boolean hasMatch()
	{
		// An empty match text counts as none, so it matches every address.
		return match != null && match.length() > 0;
	}

	public String getMatch()
	{
		return match;
	}

	public void setMatch(String match)
	{
		this.match = match;
	}

	@Override
	boolean matches(String value)
	{
		// This is a plain case-sensitive substring test. With match "news", "site/news/1" matches
		// and "site/News" does not. A null address fails unless no match text is set.
		return !hasMatch() || (value != null && value.contains(match));
	}
}
