/*
 * Shows help and guide pages in a WebView and searches the downloaded user guide. onCreate picks
 * the page source in order: a bundled asset, a downloaded local guide file, or the online guide.
 * If none applies, it asks the user whether to download the guide's zip, always go online, or go
 * online this time. handleGuideChoice then either loads the online page or registers
 * GuideDownloadReceiver and starts the download. The receiver unpacks the zip with unpackGuide and
 * loads the local page. The receiver and progress dialog are shared state owned by
 * releaseResources. searchFiles builds excerpt results from the local guide's html files without
 * needing an instance.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HTMLView extends MyActivity {
    /**
     * Group 1 is the heading text with an optional leading "Tasker:" removed, e.g. "<title>Tasker:
     * Variables</title>" yields "Variables"; H1 to H9 headings match the same way.
     */
    private static String TITLE_PATTERN = "<(?:TITLE|H\\d)>(?:Tasker:\\s*)?(.*)</(?:TITLE|H\\d)>";

    /**
     * Document path kept while the guide dialog or download is pending; handleGuideChoice and
     * GuideDownloadReceiver read it to know which page to open once the choice or download is
     * done.
     */
    String pendingUrl;
    private WebView webView;
    /**
     * Address of the page being shown; it is saved in onSaveInstanceState and stays null while the
     * guide dialog waits for an answer.
     */
    String url;
    private HelpKind mode;
    /**
     * Receiver and dialog exist only while a guide download is in progress; releaseResources is
     * the one place that unregisters and dismisses them.
     */
    BroadcastReceiver receiver = null;
    ProgressDialog progressDialog = null;

    /**
     * Indeterminate and cancelable, so the caller can attach a cancel listener that stops waiting
     * for the download.
     */
    public static ProgressDialog createProgressDialog(final Activity a) {
        final ProgressDialog p = ProgressDialog.show(a,
                                                     StringResources.getString(a, 1988),
                                                     StringResources.getString(a, 766),
                                                     true);
        p.setCancelable(true);
        return p;
    }


    /**
     * Returns null when Utils.primaryStorageDir reports no storage, and callers take null to mean
     * the online guide must be used; otherwise the folder is storage/userguide/<lang>, and it may
     * not exist yet.
     */
    public static File getUserGuideDir(final String lang) {
        File dir = null;

        final File sdRoot = Utils.primaryStorageDir();

        if (sdRoot == null)
            Logger.info("HV", "no SD card");
        else {
            dir = new File(new File(Utils.getStorageDir(), "userguide"), lang);
        }

        return dir;
    }


    /**
     * Looks up the code's index in languages_short and reads the same index of string array 39, so
     * both arrays must stay in the same order and languageShort must be listed.
     */
    public static String getLanguageName(final Resources r, final String languageShort) {
        return StringResources.getStringArray(r, 39)[
               getLanguageIndex(r, languageShort)];
    }


    public static String getLanguageShort(final Resources r, final int languageIndex) {
        return StringResources.getStringArray(r, R.array.languages_short)[languageIndex];
    }


    public static int getLanguageIndex(final Resources r, final String languageShort) {
        return Utils.indexOf(languageShort,
                             StringResources.getStringArray(r, R.array.languages_short));
    }


    /**
     * Joins the guide address, the language and the page, e.g. lang "de" and page "index.html"
     * give <guide address>de/index.html, so the address must end with a slash.
     */
    private static String buildGuideUrl(final Context context, final String lang, final String filePart) {
        return
            getGuideAddress(context) +
            lang + "/" +
            filePart;
    }


    /**
     * Adds one result per html file that has at least one matching line, each holding one excerpt
     * child per run of consecutive matching lines. Lines are read one by one: the first heading or
     * title line names the file, and a run of matches is collected together with the line before
     * it and the line after it. filePath, when given, is a subfolder of the current language's
     * guide folder; null means the language folder itself.
     */
    public static void searchFiles
    (
        final Context context,
        final LineFilter lineFilter,
        final String filePath,
        final ResultType parentResultType,
        final List searchResults
    ) {
        final Pattern pattern = Pattern.compile(TITLE_PATTERN,
                                Pattern.CASE_INSENSITIVE);

        final String excerptText = StringResources.getString(context, 1725);

        final String lang = LocaleUtil.getLanguage(Utils.getPrefs(context));

        File langDir;

        if (filePath == null)
            langDir = getUserGuideDir(lang);
        else
            langDir = new File(getUserGuideDir(lang), filePath);

        if (langDir == null)
            Logger.warn("HV", "search: no lang dir");
        else {
            // Only regular .html files directly in the folder are read; subfolders are searched
            // only when named through filePath.
            final File files[] = langDir.listFiles(new GuideFileFilter());

            if (Utils.isEmpty(files))
                Logger.warn("HV", "search: no files found in " + langDir);
            else {
                for (File f : files) {
                    // The file name is the result title unless a title or heading line is found
                    // before the first excerpt closes.
                    String currentTitle = f.getName();

                    final String guideFileName;

                    // Path relative to the language folder, stored on every result so the chosen
                    // excerpt can open that file.
                    if (filePath == null)
                        guideFileName = currentTitle;
                    else
                        guideFileName = filePath + File.separator + currentTitle;

                    SearchResult fileResult = null;
                    BufferedReader br = null;

                    try {
                        br = new BufferedReader(new FileReader(f));

                        String line;
                        // paraSB holds the run of matching lines being built and is null between
                        // runs; firstLine is the previous line, kept so it can be prepended as
                        // context.
                        boolean gotTitle = false;
                        StringBuilder paraSB = null;
                        String firstLine = null;
                        int lineNumber = 1;

                        while (true) {
                            line = br.readLine();

                            // Only the first title-like line counts, so later headings do not
                            // rename the file.
                            if (line != null && !gotTitle) {
                                final Matcher m = pattern.matcher(line);

                                if (m.find()) {
                                    currentTitle = m.group(1);
                                    gotTitle = true;
                                }
                            }

                            // matching line: add it to the current paragraph
                            if (line != null && lineFilter.matches(line)) {
                                if (paraSB == null) {
                                    paraSB = new StringBuilder();

                                    // prepend previous line in case is info putting line in context
                                    if (firstLine != null)
                                        paraSB.append(firstLine).append('\n');
                                }

                                // Matching lines are appended straight after each other within the
                                // same run.
                                paraSB.append(line);
                            } else {
                                // add new paragraph to file result

                                if (paraSB != null) {
                                    // include the line that ends the paragraph
                                    if (line != null)
                                        paraSB.append('\n').append(line);

                                    // The file result is created lazily, so a file with no
                                    // matching line adds nothing to searchResults.
                                    if (fileResult == null)
                                        fileResult = new SearchResult(parentResultType,
                                                                      currentTitle,
                                                                      false,
                                                                      guideFileName);

                                    final String paraTitle = excerptText + ' ' + String.valueOf(lineNumber);
                                    final SearchResult paraResult = new SearchResult(ResultType.FileExcerpt,
                                            paraTitle,
                                            false,
                                            guideFileName);

                                    // Image tags are removed from the excerpt text because only
                                    // the text is shown.
                                    paraResult.text = paraSB.toString().replaceAll("<IMG.*?/>", "");

                                    fileResult.addChild(paraResult);

                                    // Resetting means the next matching line starts a new excerpt
                                    // rather than extending this one.
                                    paraSB = null;
                                }
                            }

                            lineNumber++;

                            // A null line is end of file, after the else branch above has already
                            // closed any open run.
                            if (line == null) {
                                // is finishing in the middle of a paragraph - close it off
                                if (paraSB != null) {
                                    if (fileResult == null)
                                        fileResult = new SearchResult(parentResultType,
                                                                      currentTitle,
                                                                      false,
                                                                      guideFileName);

                                    final String paraTitle = excerptText + " " + String.valueOf(lineNumber);
                                    final SearchResult paraResult = new SearchResult(ResultType.FileExcerpt,
                                            paraTitle,
                                            false,
                                            guideFileName);
                                    paraResult.text = paraSB.toString();

                                    fileResult.addChild(paraResult);
                                }

                                break;
                            }

                            // Kept as the context line for a run that starts on the next line.
                            firstLine = line;
                        }
                    } catch (FileNotFoundException fnf) {
                        // A file that cannot be opened or read is logged and skipped; excerpts
                        // read before a read error are still added below.
                        Logger.info("HV", "search: " + f, fnf);
                    } catch (IOException ioe) {
                        Logger.info("HV", "search: " + f, ioe);
                    } finally {
                        if (br != null)
                            Utils.closeQuietly(br);
                    }

                    if (fileResult != null)
                        searchResults.add(fileResult);
                }
            }
        }
    }


    /**
     * The page path travels as the "url" extra and the kind as the "sty" ordinal, which onCreate
     * turns back into a HelpKind.
     */
    public static void launch(final Activity a,
                              final String file,
                              final int requestCode,
                              final HelpKind kind) {
        a.startActivityForResult(
            new Intent(a, HTMLView.class)
            .putExtra("url", file)
            .putExtra("sty", kind.ordinal()),
            requestCode);
    }


    /**
     * Returns true once the folder exists and the download has been handed to Utils.downloadFile;
     * completion is reported later by broadcast, not by this return value.
     */
    public static boolean downloadGuide(final Activity context, final String lang) {
        boolean ok = false;

        final File guideDir = getUserGuideDir(lang);

        if (guideDir == null)
            Utils.showError(context, 145, guideDir);
        else {
            if (!Utils.ensureDir(guideDir))
                Utils.showError(context, 1655, guideDir);
            else {
                // For lang "en" and a language name N, the zip is en.N.zip, fetched from <guide
                // address>en/zip/ with the file name URI-encoded; unpackGuide builds the same name
                // to find it.
                final String zipFileName = lang + "." +
                                           getLanguageName(context.getResources(), lang) + ".zip";

                final File localFile = new File(guideDir, zipFileName);

                final String remoteFile = getGuideAddress(context) +
                                          lang + "/zip/" +
                                          Uri.encode(zipFileName);

                Utils.downloadFile(context, StringResources.getString(context, 1988),
                                   Uri.parse(remoteFile), localFile, "application/zip", null);

                ok = true;
            }
        }

        return ok;
    }


    /**
     * Can be called repeatedly from onPause, the dialog's cancel and the receiver; nulling both
     * fields stops a second unregister or dismiss.
     */
    final void releaseResources() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    // 2: download the guide, 1: always use the online guide, other: use the online guide this time
    void handleGuideChoice(final int choice) {
        // choice is the index picked from string array 8 in the dialog shown by onCreate.
        final SharedPreferences prefs = getSharedPreferences(PrefNames.SETTINGS, MODE_PRIVATE);

        final String guideLang = LocaleUtil.getLanguage(prefs);

        if (choice == 2) {
            final File langDir = getUserGuideDir(guideLang);

            // Drops any earlier receiver and dialog so only one download listener is ever
            // registered.
            releaseResources();

            receiver = new GuideDownloadReceiver(this, langDir, guideLang);

            // The receiver is registered before the download starts, so a completion broadcast
            // cannot arrive unheard.
            registerReceiver(receiver, TaskerIntent.getDownloadFilter(StringResources.getString(this, 1988)));

            // When the download cannot start, the online page is loaded instead so the user still
            // sees it.
            if (downloadGuide(this, guideLang)) {
                if (progressDialog == null) {
                    progressDialog = createProgressDialog(this);
                    progressDialog.setOnCancelListener(new DownloadCancelListener(this));
                }
            } else
                loadGuide(guideLang, pendingUrl);
        } else {
            // Sets "avo", which makes onCreate go straight to the online guide next time without
            // asking.
            if (choice == 1)
                prefs.edit().putBoolean("avo", true).commit();

            loadGuide(guideLang, pendingUrl);
        }
    }


    void openInBrowser(final String link) {
        final Uri u = Uri.parse(link);
        startActivity(new Intent(Intent.ACTION_VIEW, u));
    }


    /**
     * A null url is ignored, which is how onCreate leaves the view blank while the guide dialog is
     * open.
     */
    final void loadPage(final String url) {
        if (url != null) {
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.loadUrl(url);
        }
    }


    private void loadGuide(final String lang, final String page) {
        url = buildGuideUrl(this, lang, page);
        loadPage(url);
    }


    /**
     * A negative request code means the caller gets no result back, so the page opens as a plain
     * viewer.
     */
    public static void openInform(final Activity a, final String url) {
        launch(a, url, -1, HelpKind.Inform);
    }


    /**
     * The guide counts as present when a file named after the language's name exists in its
     * folder; names starting with "XXX" count as present without checking; no storage means not
     * available.
     */
    public static synchronized boolean isGuideAvailable(final Context context) {
        boolean isGuideAvailable = false;

        final String lang = LocaleUtil.getLanguage(Utils.getPrefs(context));

        final File langDir = getUserGuideDir(lang);

        if (langDir != null) {
            final String versionName = getLanguageName(context.getResources(), lang);

            isGuideAvailable = versionName.startsWith("XXX") ||
                               new File(langDir, versionName).exists();
        }

        return isGuideAvailable;
    }


    /**
     * The language subfolder of the assets is tried first, then the asset root; null when neither
     * lists the document or the asset listing fails.
     */
    private String findAssetUrl(final String lang, final String doc) {
        String docUrl = null;
        final AssetManager am = getResources().getAssets();

        try {
            if (Utils.indexOf(doc, am.list(lang)) != -1)
                docUrl = "file:///android_asset/" + lang + "/" + doc;

            else if (Utils.indexOf(doc, am.list("")) != -1)
                docUrl = "file:///android_asset/" + doc;
        }

        catch (final IOException ioe) {
            Logger.error("HV", "checkShowDoc", ioe);
        }

        return docUrl;
    }


    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        final Resources r = getResources();

        // Starts as cancelled so leaving by back or cancel reports RESULT_CANCELED; only the
        // accept or home item sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED, null);

        final Intent i = getIntent();

        // "sty" must hold a valid HelpKind ordinal; without it the view acts as a plain Inform
        // viewer.
        mode = HelpKind.values()[i.getIntExtra("sty", HelpKind.Inform.ordinal())];

        try {
            webView = new WebView(this);

            final WebSettings ws = webView.getSettings();

            ws.setBuiltInZoomControls(true);

            webView.setWebViewClient(new GuideWebViewClient(this, this));
        } catch (android.util.AndroidRuntimeException are) {
            Logger.error("HV", "onCreate", are);
            Utils.showMessageText(this, "Android internal error, try updating Android WebView");
            webView = null;
        }

        if (webView == null)
            finish();

        else {
            setContentView(webView);

            // Accept mode shows only title and home icon with the home button disabled, so the
            // menu's accept item is the way to confirm.
            if (mode == HelpKind.InformWithAccept) {
                final ActionBar a = getActionBar();

                a.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                a.setHomeButtonEnabled(false);

                final int dispOpts = ActionBar.DISPLAY_SHOW_TITLE |
                                     ActionBar.DISPLAY_SHOW_HOME;

                a.setDisplayOptions(dispOpts);
            } else
                ActionBarUtil.setup(this, false);

            final String doc = i.getStringExtra("url");

            // After a restart the saved address is reused directly, skipping the asset lookup and
            // the guide dialog.
            if (b != null)
                url = b.getString("url");
            else {
                final SharedPreferences prefs = getSharedPreferences(PrefNames.SETTINGS, MODE_PRIVATE);

                final String guideLang = LocaleUtil.getLanguage(prefs);

                url = findAssetUrl(guideLang, doc);

                // No bundled asset: the page must come from the local guide or the online guide.
                if (url == null) {
                    final File langDir = getUserGuideDir(guideLang);

                    // no local storage: use the online guide
                    if (langDir == null)
                        url = buildGuideUrl(this, guideLang, doc);

                    else {
                        // lang dir

                        // ensure exists
                        Utils.ensureDir(langDir);

                        // is document available?
                        File docFile = new File(langDir, doc);

                        File langVersionFile = new File(langDir, HTMLView.getLanguageName(r, guideLang));

                        Logger.info("HV", "docfile: " + docFile.toString());
                        Logger.info("HV", "versionfile: " + langVersionFile.toString());

                        // A local page is used only if the language's name file exists (or in dev
                        // mode) and the page file exists; otherwise the guide is taken as missing
                        // or incomplete.
                        if (((langVersionFile.exists() || Utils.isDevMode())) && docFile.exists())
                            url = "file:///" + docFile.toString();

                        else {
                            // post dialog re guide

                            if (prefs.getBoolean("avo", false))
                                url = buildGuideUrl(this, guideLang, doc);
                            else {
                                // The answer arrives through GuideDownloadCallback, so url stays
                                // null here and nothing loads until handleGuideChoice runs.
                                pendingUrl = doc;

                                // help dialog
                                ChoiceDialogBuilder.create(this, new GuideDownloadCallback(this), 1611)
                                .setItems(StringResources.getStringArray(this, 8))
                                .show(this);
                            }
                        }
                    }
                }
            }

            if (url != null)
                url = url + "";

            loadPage(url);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        progressDialog = null;
        receiver = null;

        System.gc();
    }


    /**
     * Releases the WebView once and nulls it, so a later detach does not release it again.
     */
    @Override
    public void onDetachedFromWindow() {
        if (webView != null) {
            releaseWebView(webView, true);
            webView = null;
        }
    }


    /**
     * Item ids match the ones added in onPrepareOptionsMenu: 0 cancel, 1 back, 2 forward, 3
     * accept.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem i) {
        switch (i.getItemId()) {
        case android.R.id.home:
        case 3: // accept
            setResult(Activity.RESULT_OK);

            finish();
            break;

        case 1: // back
            webView.goBack();
            break;

        case 2: // forward
            webView.goForward();
            break;

        case 0: // cancel
            finish();
            break;
        }

        return true;
    }


    /**
     * Pausing ends any guide download wait: the receiver is unregistered and the progress dialog
     * dismissed.
     */
    @Override
    public void onPause() {
        super.onPause();
        releaseResources();
    }


    /**
     * The menu is rebuilt on every call; GuideWebViewClient invalidates it after each page, so
     * back and forward appear only when the history allows them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        super.onPrepareOptionsMenu(m);

        m.clear();

        // no action if just a viewer
        if (mode != HelpKind.Inform) {
            // Every mode except Inform gets an accept item; Confirm also gets cancel, while the
            // others get history navigation instead.
            ActionBarUtil.addItem(this, 3, m, R.string.button_label_ok, R.attr.iconAcceptAB);
        }

        // offer reject option only for prompts
        if (mode == HelpKind.Confirm)
            ActionBarUtil.addCancelItem(this, 0, m);

        else {
            if (webView.canGoBack())
                ActionBarUtil.addBackItem(this, 1, m);

            if (webView.canGoForward())
                ActionBarUtil.addItem(this, 2, m, R.string.button_label_forward, R.attr.iconForwardAB);
        }

        return true;
    }


    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Restored in onCreate when the activity is recreated.
        b.putString("url", url);
    }

    // where the online guide and its zips are served from (a setting)
    static String getGuideAddress(final Context context) {
        // The value must end with a slash, because callers append the language and a slash
        // straight after it.
        return Utils.getPrefs(context).getString("guideUrl", "http://guide.example/userguide/");
    }


    // unpacks the downloaded zip of a language's guide into its folder, then deletes the zip
    static boolean unpackGuide(final File langDir, final String lang, final Resources r) {
        // Must match the zip name built in downloadGuide.
        final File zipFile = new File(langDir, lang + "." + getLanguageName(r, lang) + ".zip");
        boolean ok = false;

        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            // The trailing separator makes the prefix check below reject sibling folders whose
            // names merely start with the language folder's name.
            final String root = langDir.getCanonicalPath() + File.separator;
            final byte[] buffer = new byte[8192];
            ZipEntry entry;

            while ((entry = in.getNextEntry()) != null) {
                final File out = new File(langDir, entry.getName());

                // An entry whose canonical path lies outside the language folder stops the unpack
                // with ok left false; files already written stay.
                if (!out.getCanonicalPath().startsWith(root))
                    throw new IOException("entry outside the guide folder: " + entry.getName());

                if (entry.isDirectory())
                    out.mkdirs();
                else {
                    // Parent folders are made because zips need not list directory entries before
                    // their files.
                    out.getParentFile().mkdirs();

                    try (FileOutputStream os = new FileOutputStream(out)) {
                        int n;
                        // getNextEntry positions the stream at the next entry, so this reads only
                        // the current entry's bytes.
                        while ((n = in.read(buffer)) > 0)
                            os.write(buffer, 0, n);
                    }
                }
            }
            ok = true;
        } catch (IOException ioe) {
            Logger.warn("HV", "unpack " + zipFile + ": " + ioe);
        }

        // The zip is deleted whether unpacking worked or not.
        zipFile.delete();

        return ok;
    }


    // the guide's html files
    static class GuideFileFilter implements FileFilter {
        @Override
        public boolean accept(final File f) {
            return f.isFile() && f.getName().toLowerCase().endsWith(".html");
        }
    }


    // the user's answer to the guide dialog (the picked index): download it, always go online, or go online this time
    static class GuideDownloadCallback extends Handler {
        private final HTMLView view;

        GuideDownloadCallback(final HTMLView view) {
            // Bound to the main looper so handleGuideChoice runs on the UI thread and can touch
            // views and dialogs.
            super(Looper.getMainLooper());
            this.view = view;
        }

        @Override
        public void handleMessage(final Message msg) {
            // msg.what carries the picked dialog index.
            view.handleGuideChoice(msg.what);
        }
    }


    // the guide zip has downloaded: unpack it and show the page from it, or the online page if that failed
    static class GuideDownloadReceiver extends BroadcastReceiver {
        private final HTMLView view;
        private final File langDir;
        private final String lang;

        GuideDownloadReceiver(final HTMLView view, final File langDir, final String lang) {
            this.view = view;
            this.langDir = langDir;
            this.lang = lang;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Other broadcasts matching the download filter are ignored.
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
                return;

            // Unregisters this receiver and closes the progress dialog before loading the page.
            view.releaseResources();

            final File docFile = new File(langDir, view.pendingUrl);

            // The local page is used only if unpacking worked and the pending page file now
            // exists; otherwise the online page is loaded.
            if (unpackGuide(langDir, lang, view.getResources()) && docFile.exists()) {
                view.url = "file:///" + docFile.toString();
                view.loadPage(view.url);
            } else
                view.loadGuide(lang, view.pendingUrl);
        }
    }


    // the user gave up waiting for the download
    static class DownloadCancelListener implements DialogInterface.OnCancelListener {
        private final HTMLView view;

        DownloadCancelListener(final HTMLView view) {
            this.view = view;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            // Unregistering the receiver means a later completion will not load the page.
            view.releaseResources();
        }
    }


    // keeps guide pages in the view, sends other links to the browser, and updates back / forward
    static class GuideWebViewClient extends WebViewClient {
        private final Context context;
        private final HTMLView view;

        GuideWebViewClient(final Context context, final HTMLView view) {
            this.context = context;
            this.view = view;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String link) {
            // Returning false lets the WebView load local files and guide pages itself; any other
            // link is handed to an external viewer through ACTION_VIEW.
            if (link.startsWith("file:") || link.startsWith(getGuideAddress(context)))
                return false;

            view.openInBrowser(link);
            return true;
        }

        @Override
        public void onPageFinished(final WebView webView, final String link) {
            // Refreshes the menu so back and forward match the new history.
            view.invalidateOptionsMenu();
        }
    }
}
