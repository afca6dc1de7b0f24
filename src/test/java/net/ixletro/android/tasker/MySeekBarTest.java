/*
 * checks that MySeekBar draws its value labels offset by its own minimum, scales its thumb once,
 * and rotates for vertical orientations. Each test lays out a fresh bar at 300x60. It then calls
 * onDraw on a RecordingCanvas, or reads the rotation directly.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySeekBarTest
{
	private MySeekBar bar()
	{
		MySeekBar bar = new MySeekBar(RuntimeEnvironment.getApplication());
		bar.layout(0, 0, 300, 60);
		return bar;
	}

	@Test
	public void showsMinMaxAndCurrentValueFromItsOwnMinimum()
	{
		MySeekBar bar = bar();
		bar.setMax(100);
		bar.setMyMin(10);
		bar.setProgress(50);
		bar.setShowValues(true);
		RecordingCanvas canvas = new RecordingCanvas(300, 60);
		bar.onDraw(canvas);
		// min 10 and max 100 give labels 10, 10 + 100 = 110 and 10 + 50 = 60, and these three are
		// the only texts drawn.
		assertEquals(3, canvas.texts.size());
		assertTrue(canvas.texts.contains("10"));
		assertTrue(canvas.texts.contains("110"));
		assertTrue(canvas.texts.contains("60"));
	}

	@Test
	public void scaledThumbGrowsOnceAndIsCentred()
	{
		MySeekBar bar = bar();
		ColorDrawable thumb = new ColorDrawable(0xff00ff00);
		bar.setThumb(thumb);
		thumb.setBounds(new Rect(0, 0, 20, 20));
		// drawing twice checks that the scale is applied once: 20 * 1.5 = 30, not 45. A centre of
		// 30 is half the bar's 60-pixel height.
		bar.setScale(1.5);
		bar.onDraw(new RecordingCanvas(300, 60));
		bar.onDraw(new RecordingCanvas(300, 60));
		Rect bounds = thumb.getBounds();
		assertEquals(30, bounds.width());
		assertEquals(30, bounds.height());
		assertEquals(30, bounds.centerY());
	}

	@Test
	public void verticalOrientationsRotateTheBar()
	{
		MySeekBar bar = bar();
		bar.setOrientation(SeekBarOrientation.VLeft);
		// the vertical orientations are done by rotating the whole view, and Horizontal puts the
		// rotation back to zero.
		assertEquals(-90f, bar.getRotation(), 0);
		bar.setOrientation(SeekBarOrientation.VRight);
		assertEquals(90f, bar.getRotation(), 0);
		bar.setOrientation(SeekBarOrientation.Horizontal);
		assertEquals(0f, bar.getRotation(), 0);
	}
}
