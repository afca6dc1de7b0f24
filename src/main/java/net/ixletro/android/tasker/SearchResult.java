/*
 * A plain tree node. Every field is set once by the constructor except text, and children grow
 * through addChild. getChildren returns the live list, so a caller adding to it changes this node.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;

// One thing a search found, with the things found inside it: a task and its matching actions, a guide
// file and its matching paragraphs. The root of a search has all it found as children.
public class SearchResult
{
	public final ResultType type;
	public final String title;
	public final boolean expanded;
	// the guide file (relative to the language folder), or the tab of a setting
	public final String fileName;
	// the matching text, where it is more than the title
	public String text;
	/**
	 * This list is filled only after construction, by addChild or through the list getChildren
	 * returns.
	 */
	private final List<SearchResult> children = new ArrayList<>();

	public SearchResult(ResultType type, String title, boolean expanded, String fileName)
	{
		this.type = type;
		this.title = title;
		this.expanded = expanded;
		this.fileName = fileName;
	}

	public void addChild(SearchResult child)
	{
		children.add(child);
	}

	public List<SearchResult> getChildren()
	{
		return children;
	}
}
