/*
 * Static helpers that let screens set their result and drop drawable references from a view tree
 * when it is destroyed, plus a web view teardown.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

// base of the app's screens
public class MyActivity extends Activity
{

	public static void setActivityResult(Activity activity, int resultCode, Intent data)
	{
		activity.setResult(resultCode, data);
	}
	// lets go of the drawables of the activity's view tree under rootId, as it is destroyed
	public static void releaseRootViews(Activity activity, int rootId)
	{
		releaseViews(activity.findViewById(rootId));
	}

	/**
	 * Walks the tree depth first: it clears each background's callback and each image view's
	 * drawable, then recurses into a group's children. A null view ends that branch.
	 */
	private static void releaseViews(android.view.View view)
	{
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof android.widget.ImageView)
			((android.widget.ImageView) view).setImageDrawable(null);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				releaseViews(((android.view.ViewGroup) view).getChildAt(i));
	}

	// stops a web view's work and frees it; with destroy, it can no longer be used
	public void releaseWebView(WebView webView, boolean destroy)
	{
		webView.stopLoading();
		// The web view is detached from its parent before its child views are removed and, if
		// asked, it is destroyed.
		if (webView.getParent() instanceof ViewGroup)
			((ViewGroup) webView.getParent()).removeView(webView);
		webView.removeAllViews();
		if (destroy)
			webView.destroy();
	}
}
