/*
 * Exercises how HTMLView fetches the offline user guide. A local HTTP server plays the guide site,
 * serving one zip at one path and 404 for every other path, and runDownloads stands in for the
 * system download service. Setup points the guideUrl preference at that server and picks a
 * language. A test opens HTMLView on a page, picks choice 2 from the guide prompt and runs the
 * queued downloads. It then checks the requested path, the unpacked file and the URL shown in the
 * first WebView found.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTMLViewTest
{
	private HttpServer server;
	/**
	 * Holds raw request paths in arrival order; asked.get(0) is the first request made after
	 * setup.
	 */
	private final List<String> asked = new ArrayList<>();

	// the guide zip of English: its version file (the hidden language name) and one page
	private static byte[] guideZip() throws IOException
	{
		// The zip is built in memory on each run. Its first entry is empty, and that entry's name
		// is the same text that appears in the only zip name the server accepts.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("#39.0"));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("variables.html"));
			zip.write("<html><title>Variables</title><body>\nA global variable has a capital letter.\n</body></html>\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	@Before
	public void serveTheGuide() throws IOException
	{
		// External storage is marked mounted before anything runs, so it counts as available in
		// these tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final byte[] zip = guideZip();
		// Port 0 lets the system pick a free port, and the loopback address keeps the server on
		// this machine. The trailing 0 leaves the backlog at its default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getRawPath());
			// The decoded path is compared, so a request that encodes the '#' as %23 still
			// matches, and the tests show that it does.
			boolean found = exchange.getRequestURI().getPath().equals("/userguide/en/zip/en.#39.0.zip");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? zip.length : -1);
			if (found)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(zip);
				}
			exchange.close();
		});
		server.start();
		Context c = RuntimeEnvironment.getApplication();
		// commit rather than apply, so both preferences are written before any activity reads
		// them.
		Utils.getPrefs(c).edit()
			.putString("guideUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/userguide/")
			.putString("lang", "en")
			.commit();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private static HTMLView open(String page)
	{
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HTMLView.class)
			.putExtra("url", page).putExtra("sty", HelpKind.Inform.ordinal());
		return Robolectric.buildActivity(HTMLView.class, i).setup().get();
	}

	// plays the device's download service: fetches each download the app asked for, from the address it
	// gave, into the file it named, and broadcasts that the download is complete
	private static void runDownloads() throws IOException
	{
		Context c = RuntimeEnvironment.getApplication();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE));
		// Every id from 0 up to and including the request count is tried, and ids with no request
		// are skipped.
		for (long id = 0; id <= downloads.getRequestCount(); id++) {
			DownloadManager.Request request = downloads.getRequest(id);
			if (request == null)
				continue;
			HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
			// On any other status, such as the 404 for an unknown zip, no file is written. The
			// completion broadcast still goes out, so HTMLView sees a finished download with
			// nothing at its destination.
			if (http.getResponseCode() == 200)
				try (InputStream in = http.getInputStream();
				     OutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
					in.transferTo(out);
				}
			c.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		// Idling runs the broadcast receivers and whatever they post, so unpacking and page
		// loading are done before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String shownUrl(HTMLView v)
	{
		return shadowOf(firstWebView(v.getWindow().getDecorView())).getLastLoadedUrl();
	}

	private static WebView firstWebView(android.view.View v)
	{
		// This is a depth-first search of the view tree that returns the first WebView it meets,
		// or null if none is found.
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				WebView w = firstWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	@Test
	public void theGuideIsDownloadedAndAPageShownFromIt() throws IOException
	{
		Context c = RuntimeEnvironment.getApplication();
		assertFalse(HTMLView.isGuideAvailable(c));

		// no guide yet: the user chooses to download it
		HTMLView v = open("variables.html");
		// handleGuideChoice is called directly instead of through the dialog's button.
		v.handleGuideChoice(2);

		runDownloads();

		File page = new File(HTMLView.getUserGuideDir("en"), "variables.html");
		// The '#' in the zip name reaches the server percent-encoded as %23 in the raw path.
		assertEquals("/userguide/en/zip/en.%2339.0.zip", asked.get(0));
		assertTrue(page.exists());
		assertTrue(HTMLView.isGuideAvailable(c));
		assertEquals("file:///" + page, shownUrl(v));

		// from now on the page comes from the stored guide
		assertEquals("file:///" + page, shownUrl(open("variables.html")));
	}

	@Test
	public void aMissingGuideZipLeavesNoGuide() throws IOException
	{
		// Switching to de before opening makes the server answer 404, because it only serves the
		// en zip.
		Utils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("lang", "de").commit();
		HTMLView v = open("variables.html");
		v.handleGuideChoice(2);
		runDownloads();

		// The zip name expected for de is de.#39.1, not a copy of the en name with the code
		// swapped.
		assertEquals("/userguide/de/zip/de.%2339.1.zip", asked.get(0));
		assertFalse(HTMLView.isGuideAvailable(RuntimeEnvironment.getApplication()));
		assertFalse(new File(HTMLView.getUserGuideDir("de"), "variables.html").exists());
		// the online page instead
		assertTrue(shownUrl(v), shownUrl(v).endsWith("/userguide/de/variables.html"));
	}
}
