package net.ixletro.android.tasker;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

// base of the app's screens
public class MyActivity extends Activity
{

	// stops a web view's work and frees it; with destroy, it can no longer be used
	public void releaseWebView(WebView webView, boolean destroy)
	{
		webView.stopLoading();
		if (webView.getParent() instanceof ViewGroup)
			((ViewGroup) webView.getParent()).removeView(webView);
		webView.removeAllViews();
		if (destroy)
			webView.destroy();
	}
}
