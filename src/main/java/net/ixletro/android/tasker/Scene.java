package net.ixletro.android.tasker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a scene: its name, its size in pixels and its elements, back to front.
 */
public class Scene
{
	private String name = null;
	private int width = 0;
	private int height = 0;
	private final List<ElementData> elements = new ArrayList<>();

	public Scene()
	{
	}

	public Scene(BundleReader r)
	{
		name = r.getString("name");
		width = r.getInt("w", 0);
		height = r.getInt("h", 0);
		for (BundleReader e : r.getReaders("el"))
			elements.add(ElementData.fromData(e));
	}

	public BundleReader pack(int flags)
	{
		List<BundleReader> packed = new ArrayList<>();
		for (ElementData e : elements)
			packed.add(e.pack(flags));
		return new BundleReader().put("name", name).put("w", width).put("h", height).putAll("el", packed);
	}

	// a copy that does not share elements with this one
	public Scene snapshot()
	{
		return new Scene(pack(0));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int size()
	{
		return elements.size();
	}

	public ElementData getElement(int index)
	{
		return elements.get(index);
	}

	public void addElement(ElementData element)
	{
		elements.add(element);
	}

	public void removeElement(int index)
	{
		elements.remove(index);
	}

	public void replaceElement(int index, ElementData element)
	{
		elements.set(index, element);
	}

	public void moveElement(int from, int to)
	{
		elements.add(to, elements.remove(from));
	}

	public int countOf(ArgType2 type)
	{
		int count = 0;
		for (ElementData e : elements)
			if (e.isType(type))
				count++;
		return count;
	}

	public boolean hasType(ArgType2 type)
	{
		return countOf(type) > 0;
	}

	// one "name::dvd::TYPE" line per element
	public ArrayList<String> getEntries()
	{
		ArrayList<String> entries = new ArrayList<>();
		for (ElementData e : elements)
			entries.add(e.getName() + "::dvd::" + e.getType().name());
		return entries;
	}

	// where exported and imported scene files are kept
	public static File getExportDir()
	{
		return new File(Utils.getStorageDir(), "scenes");
	}

	// --- how a scene is shown (group E)

	public static boolean isFullWindow(OverlayType type)
	{
		return type == OverlayType.ActivityFullWindow;
	}

	public static boolean isDialogType(OverlayType type)
	{
		return type == OverlayType.Dialog || type == OverlayType.DialogDimBehind;
	}
}
