/*
 * Runs at most one view animation at a time across the app, tracking it in two static fields.
 * startAnimation sets the fields, the wrapped listener clears them when that animation ends, and
 * cancel clears them at once. Callers check startAnimation's result and do the end work themselves
 * when it returns false.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

// one view animation at a time (fades of the editors' rows)
public class AnimUtil
{
	private static Animation current;
	private static View currentView;

	// false when it can't start (no view, or another one is running): the caller then does at once
	// what the listener would have done
	public static boolean startAnimation(Context context, View view, int animId, long delay, long duration,
		final Animation.AnimationListener listener)
	{
		if (view == null || isRunning())
			return false;
		Animation animation = AnimationUtils.loadAnimation(context, animId);
		animation.setStartOffset(delay);
		animation.setDuration(duration);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a)
			{
				listener.onAnimationStart(a);
			}

			public void onAnimationRepeat(Animation a)
			{
				listener.onAnimationRepeat(a);
			}

			public void onAnimationEnd(Animation a)
			{
				// Clears the fields only if this is still the tracked animation. An animation that
				// ends after cancel and a newer start therefore leaves the newer one tracked.
				if (current == a)
				{
					current = null;
					currentView = null;
				}
				listener.onAnimationEnd(a);
			}
		});
		// Set before the view starts, so isRunning sees the animation at once.
		current = animation;
		currentView = view;
		view.startAnimation(animation);
		return true;
	}

	public static void cancel()
	{
		if (currentView != null)
			currentView.clearAnimation();
		current = null;
		currentView = null;
	}

	// a view taken out of its window drops its animation without ending it: that one runs no more
	public static boolean isRunning()
	{
		return current != null && !current.hasEnded() && currentView.getAnimation() == current;
	}
}
