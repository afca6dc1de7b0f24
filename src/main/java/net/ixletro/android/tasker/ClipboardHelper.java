/*
 * Fetches the clipboard system service from the given context and returns it cast to
 * ClipboardManager.
 */
package net.ixletro.android.tasker;

import android.content.ClipboardManager;
import android.content.Context;

// the device's clipboard
public class ClipboardHelper
{
	public static ClipboardManager get(Context context)
	{
		return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}
}
