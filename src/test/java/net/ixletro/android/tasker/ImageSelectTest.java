/*
 * Checks ImageSelect's result. The intent from getIntent says which kinds of image are offered
 * through mode flags combined by bitwise OR, and the pick comes back through getResult as an
 * ArgImage, or as null. Adding MODE_NONE puts a none entry at row 0.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectTest
{
	private static ImageSelect open(int modes)
	{
		Context context = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(ImageSelect.class, ImageSelect.getIntent(context, modes)).setup().get();
	}

	@Test
	public void aBuiltInIconPickedIsTheResult()
	{
		ImageSelect select = open(ImageSelect.MODE_BUILT_IN);
		ListView list = select.findViewById(R.id.image_list);
		int row = -1;
		// The row is found by its item name. If ic_timer were missing, row would stay -1 and the
		// click below would not pick it.
		for (int i = 0; i < list.getCount(); i++)
			if ("ic_timer".equals(list.getItemAtPosition(i)))
				row = i;
		list.performItemClick(null, row, row);

		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		ArgImage image = ImageSelect.getResult(shadowOf(select).getResultIntent());
		assertTrue(image.isResource());
		assertEquals("ic_timer", image.getResourceName());
	}

	@Test
	public void theNoneEntryGivesNoImage()
	{
		ImageSelect select = open(ImageSelect.MODE_NONE | ImageSelect.MODE_BUILT_IN);
		ListView list = select.findViewById(R.id.image_list);
		// Row 0 is the none entry because MODE_NONE was included. The result is still RESULT_OK,
		// while getResult gives null.
		list.performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertNull(ImageSelect.getResult(shadowOf(select).getResultIntent()));
	}
}
