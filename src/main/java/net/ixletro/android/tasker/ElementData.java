package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The data of one scene element: its name, its type and its place in the scene (left, top,
 * width and height in pixels; -1 while not set).
 */
public class ElementData
{
	private final ArgType2 type;
	private String name;
	private int left = -1;
	private int top = -1;
	private int width = -1;
	private int height = -1;

	public ElementData(ArgType2 type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public ElementData(BundleReader r)
	{
		type = ArgType2.valueOf(r.getString("type"));
		name = r.getString("name");
		left = r.getInt("l", -1);
		top = r.getInt("t", -1);
		width = r.getInt("w", -1);
		height = r.getInt("h", -1);
	}

	public static ElementData fromData(BundleReader r)
	{
		return new ElementData(r);
	}

	// a new element of the type, named after it, not yet placed
	public static ElementData create(Context context, ArgType2 type)
	{
		return new ElementData(type, type.name());
	}

	// the types an element can have (the scene's properties are not one)
	public static ArgType2[] getTypes()
	{
		return Arrays.copyOf(ArgType2.values(), ArgType2.PROPERTIES.ordinal());
	}

	public BundleReader pack(int flags)
	{
		return new BundleReader().put("type", type.name()).put("name", name)
			.put("l", left).put("t", top).put("w", width).put("h", height);
	}

	public ArgType2 getType()
	{
		return type;
	}

	public boolean isType(ArgType2 t)
	{
		return type == t;
	}

	public String getName()
	{
		return name;
	}

	public boolean hasLeft()
	{
		return left != -1;
	}

	public boolean hasTop()
	{
		return top != -1;
	}

	public boolean hasWidth()
	{
		return width != -1;
	}

	public boolean hasHeight()
	{
		return height != -1;
	}

	public int getLeft()
	{
		return left;
	}

	public void setLeft(int left)
	{
		this.left = left;
	}

	public int getTop()
	{
		return top;
	}

	public void setTop(int top)
	{
		this.top = top;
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

	public int getRight()
	{
		return left + width;
	}

	public int getBottom()
	{
		return top + height;
	}

	public Rect getRect()
	{
		return new Rect(left, top, getRight(), getBottom());
	}

	// the point is on the element, its right and bottom edges excluded
	public boolean containsPoint(int x, int y)
	{
		return x >= left && x < getRight() && y >= top && y < getBottom();
	}

	// --- the actions that work on an element (group E)

	static final int TYPE_NAME_ID = 60000;

	// the codes of the actions that work on an element of a type
	public static int[] getActionCodes(ArgType2 type)
	{
		switch (type)
		{
		case TEXT:
		case TEXTEDIT:
			return new int[] {51, 65, 67, 69};
		case WEB:
			return new int[] {53, 65, 67, 69};
		case MAP:
			return new int[] {64, 65, 67, 69};
		default:
			return new int[] {65, 67, 69};
		}
	}

	// the element types an action code works on
	public static Set<ArgType2> getElementTypes(int actionCode)
	{
		Set<ArgType2> types = EnumSet.noneOf(ArgType2.class);
		for (ArgType2 type : ArgType2.values())
			for (int code : getActionCodes(type))
				if (code == actionCode)
					types.add(type);
		return types;
	}

	// its name, a hidden id
	public static String getTypeName(Resources res, ArgType2 type)
	{
		return StringResources.getString(res, TYPE_NAME_ID + type.ordinal());
	}
}
