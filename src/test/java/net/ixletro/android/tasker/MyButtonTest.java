/*
 * checks where MyButton draws its icon and what its static position helpers return. iconRect
 * builds a button with no background or padding, sets the label, a 20x20 icon and a position, and
 * lays it out at 200x100. It then draws the button into a RecordingCanvas and reads back the one
 * destination rectangle the icon was drawn to. The other tests call the static helpers directly,
 * with no view involved.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyButtonTest
{
	/**
	 * the button is drawn directly with onDraw, so no window or layout pass is needed beyond the
	 * explicit layout call, and only the destination rectangle is compared, never pixels.
	 */
	private Rect iconRect(BitmapPosition pos, String text)
	{
		MyButton button = new MyButton(RuntimeEnvironment.getApplication());
		button.setBackground(null);
		button.setPadding(0, 0, 0, 0);
		button.setText(text);
		button.setIcon(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		button.setBitmapPos(pos);
		button.layout(0, 0, 200, 100);
		RecordingCanvas canvas = new RecordingCanvas(200, 100);
		button.onDraw(canvas);
		// with the background cleared the icon is the only bitmap drawn, so exactly one rectangle
		// is expected.
		assertEquals(1, canvas.bitmapRects.size());
		return canvas.bitmapRects.get(0);
	}

	@Test
	public void iconLandsWhereItsPositionSaysAndFitsTheButton()
	{
		// 190x90 inside the padding: the height limits a square icon to 0.75 * 90
		assertEquals(new Rect(67, 17, 134, 84), iconRect(BitmapPosition.Centre, ""));
		// the same 67-pixel square moves along one axis only: Top starts at 5, Bottom ends at 95
		// (95 - 67 = 28), and Left and Right do the same horizontally (195 - 67 = 128). Centre
		// sits at 5 + (190 - 67) / 2 = 66.5, which lands on 67.
		assertEquals(new Rect(67, 5, 134, 72), iconRect(BitmapPosition.Top, ""));
		assertEquals(new Rect(67, 28, 134, 95), iconRect(BitmapPosition.Bottom, ""));
		assertEquals(new Rect(5, 17, 72, 84), iconRect(BitmapPosition.Left, ""));
		assertEquals(new Rect(128, 17, 195, 84), iconRect(BitmapPosition.Right, ""));
		// with no label BottomRight lands exactly where Right does, so the icon stays vertically
		// centred there.
		assertEquals(new Rect(128, 17, 195, 84), iconRect(BitmapPosition.BottomRight, ""));
		// a label leaves the icon half the height along its side
		assertEquals(new Rect(84, 5, 117, 38), iconRect(BitmapPosition.Top, "Go"));
	}

	@Test
	public void oppositePositionsAndGravity()
	{
		// each opposite mirrors both axes, so a corner maps to the diagonal corner, and Centre is
		// its own opposite.
		assertEquals(BitmapPosition.Right, MyButton.getOppositePosition(BitmapPosition.Left));
		assertEquals(BitmapPosition.Top, MyButton.getOppositePosition(BitmapPosition.Bottom));
		assertEquals(BitmapPosition.BottomLeft, MyButton.getOppositePosition(BitmapPosition.TopRight));
		assertEquals(BitmapPosition.TopLeft, MyButton.getOppositePosition(BitmapPosition.BottomRight));
		assertEquals(BitmapPosition.Centre, MyButton.getOppositePosition(BitmapPosition.Centre));
		// the position code combines a horizontal and a vertical Gravity flag, centring on the
		// axis the position leaves open.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, MyButton.getPositionCode(BitmapPosition.BottomRight));
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, MyButton.getPositionCode(BitmapPosition.Top));
	}

	@Test
	public void labelsAreOnePerPositionAndHiddenIdsShowAsPlaceholders()
	{
		// one label is expected for each BitmapPosition, in the enum's order.
		String[] labels = MyButton.getLabels(RuntimeEnvironment.getApplication().getResources());
		assertEquals(BitmapPosition.values().length, labels.length);
		assertEquals("#1921", labels[0]);
		// getStrings resolves each id in order, one string per id.
		assertArrayEquals(new String[] { "OK" },
			StringResources.getStrings(RuntimeEnvironment.getApplication().getResources(), new int[] { R.string.button_label_ok }));
	}
}
