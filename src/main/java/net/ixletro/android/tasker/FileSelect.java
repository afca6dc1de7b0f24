/*
 * Lets the user browse storage and return one file or folder path to the caller under the "path"
 * extra. Options come from extras written by createIntent or from saved state: mode, match text,
 * hidden files, external volume, start folder and title. loadDir is the central step: it lists a
 * folder into entries, refreshes the grid, the volume buttons, the path box and the menu. A path
 * can also be typed and confirmed with the keyboard action or the home button. A media receiver,
 * registered in onResume and removed in onPause, keeps the volume buttons current.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelect extends MyActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private FileListAdapter adapter;
    private GridView gridView;
    EditText pathEdit;
    LayoutInflater inflater;
    private View primaryVolumeButton;
    private View externalVolumeButton;
    private BroadcastReceiver mediaReceiver;
    /**
     * A file is listed, or a typed path accepted, only when its name contains this text; null
     * disables the check.
     */
    private String matchPattern;
    private File currentDir;
    private boolean showHidden;
    boolean showExternal;
    private int pendingRequest;
    /**
     * Folders come first, then the files that pass the filters. Item clicks index straight into
     * this list.
     */
    private List entries = new ArrayList();
    private FileKind fileKind;

    /**
     * mode is stored as the enum name so that onCreate can read it with FileKind.valueOf. A null
     * dir opens primary storage, and a null match lists all files.
     */
    public static Intent createIntent(String title, String dir, FileKind mode, String match, 
		    boolean show_hidden, boolean show_external) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(IntentFactory.getBasePackage(), FileSelect.class.getName()));
	if(title != null)
            intent.putExtra("title", title);
	intent.putExtra("dir", dir);
	intent.putExtra("mode", mode.toString());
	intent.putExtra("match", match);
	intent.putExtra("hidden", show_hidden);
	intent.putExtra("ext", show_external);
        return intent;
    }
    
    
    /**
     * These defaults hold only until onCreate. There, getBoolean returns false for a missing key,
     * so an absent "hidden" or "ext" turns the option off.
     */
    public FileSelect() {
        matchPattern = null;
        currentDir = null;
        showHidden = true;
        showExternal = true;
        pendingRequest = -1;
    }


    final void updateVolumeButtons() {
        File secondaryVolumeDir = FileUtil.externalStorageDir(this);
        File primaryVolumeDir = Utils.primaryStorageDir();
        // A volume button is hidden when that volume is absent or is already the current folder, and
        // the external one also when the caller asked for no external storage.
        int secondaryVis = showExternal && secondaryVolumeDir != null && !secondaryVolumeDir.equals(currentDir) ? View.VISIBLE : View.GONE;
        int primaryVis = primaryVolumeDir != null && !primaryVolumeDir.equals(currentDir) ? View.VISIBLE : View.GONE;

        primaryVolumeButton.setVisibility(primaryVis);
        externalVolumeButton.setVisibility(secondaryVis);
    }

    /**
     * Sets the full path as the result and closes the picker.
     */
    private void returnFile(File file) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("path", file.toString());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Relative paths are resolved under the storage folder, so "Download/a.txt" becomes
     * <storage folder>/Download/a.txt. The match check only tests the file name and is skipped in Dir
     * mode.
     */
    private boolean returnTypedPath(String path) {
	boolean ok = true;
	File file;
	if(path.startsWith(File.separator))
	    file = new File(path);
	else
	    file = new File(Utils.getStorageDir(), path);
	// validate entry
	if(fileKind != FileKind.Dir && matchPattern != null) {
	    if(!file.getName().contains(matchPattern)) {
		Utils.showWarning(this, 414, new Object[] { matchPattern });
		ok = false;
	    }
	}
	// A failed match shows a warning and keeps the picker open for another try.
	if(ok)
	    returnFile(file);
	return true;
    }


    /**
     * Called from both onPause and onDestroy, so it checks for null. Unregistering a receiver that
     * is not registered would throw IllegalArgumentException.
     */
    private void unregisterMediaReceiver() {
        if(mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    final void loadDir(File dir) {
        // A null folder is logged, and the root folder is opened instead.
        if(dir == null) {
            Logger.warn("FileSelectDialogFragment", "attempt to load null dir");
            dir = new File(File.separator);
        }
        // When given a file, the picker opens that file's folder. The path box then shows the
        // file's path with its name selected.
        if(dir.isDirectory())
            currentDir = dir;
        else
            currentDir = dir.getParentFile();
        entries.clear();
        List dirs = new ArrayList();
        // listFiles returns null for a folder that cannot be read, and the grid is then left
        // empty.
        File allFiles[] = currentDir.listFiles();
        if(allFiles != null) {
            for(int i = 0; i < allFiles.length; i++) {
                File file = allFiles[i];
                if(showHidden || !file.getName().startsWith(".")) {
                    if(file.isDirectory())
                        dirs.add(file);
                    else
                    if(fileKind != FileKind.Dir && (matchPattern == null || file.getName().contains(matchPattern)))
                        entries.add(file);
                }
            }

            // Folders are sorted in reverse, then each one is inserted at index 0, which leaves
            // them ascending in front of the files. For example, [a, b, c] reversed is [c, b, a],
            // and inserting c, then b, then a at the front gives [a, b, c, files...].
            Collections.sort(dirs, Collections.reverseOrder());
            Collections.sort(entries);
            for(int i = 0; i < dirs.size(); i++)
                entries.add(0, dirs.get(i));

        }
        adapter.notifyDataSetChanged();
        gridView.invalidate();
        updateVolumeButtons();
        String path = Utils.shortenPath(dir.toString());
        if(dir.isDirectory()) {
	    String textPortion = null;
	    // Selected text in the path box is carried over to the new folder. If "a.txt" is selected
	    // and the new path text is "X/", the box becomes "X/a.txt" with characters 2 to 7 selected
	    // again.
	    if(pathEdit.hasSelection()) {
		int selStart = pathEdit.getSelectionStart();
		int selEnd   = pathEdit.getSelectionEnd();
		textPortion = pathEdit.getText().subSequence(selStart, selEnd).toString();
	    }
            // The path ends with a separator so that typed text lands inside the folder; an empty
            // shortened path stays empty.
            pathEdit.setText(
			    path.length() == 0 ?
			    	 ""
				:
			         (path + File.separatorChar)
			    );
	    if(textPortion != null) {
		pathEdit.append(textPortion);
		int selStart = pathEdit.length() - textPortion.length();
		int selEnd   = pathEdit.length();
		pathEdit.post(new ScrollToSelectionTask(this, selStart, selEnd));
	    }

	} else {
            String name = dir.getName();
            pathEdit.setText(path);
	    pathEdit.post(new SelectNameTask(this, path, name));
	}
        // Rebuilds the menu, so the up item appears or disappears with the new folder.
        invalidateOptionsMenu();
    }

    private void goUp() {
	// The root check must come first, because getParentFile of the root is null. Going up from the
	// root closes the picker instead.
	if(currentDir.toString().equals(File.separator)) {
	    finish();
	} else {
            loadDir(currentDir.getParentFile());
	}
    }	
    
    @Override
    public void onBackPressed() {
        // Back walks up one folder at a time and closes only from the root.
        if(currentDir != null)
            goUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.fileselect);
        ActionBarUtil.setup(this, true);
        inflater = LayoutInflater.from(this);
        adapter = new FileListAdapter(this, entries);
        gridView = (GridView)findViewById(R.id.grid);
        pathEdit = (EditText)findViewById(R.id.edittext);
        primaryVolumeButton = findViewById(R.id.primary_volume_button);
        externalVolumeButton = findViewById(R.id.external_volume_button);

	primaryVolumeButton.setOnClickListener(new PrimaryVolumeClickListener(this));
	externalVolumeButton.setOnClickListener(new ExternalVolumeClickListener(this));
	pathEdit.setOnEditorActionListener(new PathEditorActionListener(this));
        gridView.setOnItemLongClickListener(this);
        gridView.setOnItemClickListener(this);
        Bundle bundle;
        if(savedInstanceState == null)
            bundle = getIntent().getExtras();
        else
            bundle = savedInstanceState;
	// The bundle must hold "mode" as a FileKind name. FileKind.valueOf throws for a missing or
	// unknown name.
	fileKind = FileKind.valueOf(bundle.getString("mode"));
	matchPattern = bundle.getString("match");
        if(bundle.containsKey("title"))
            setTitle(bundle.getString("title"));
	else
        if(fileKind == FileKind.Dir)
            setTitle(StringResources.getString(this, 2022, new Object[0]));
        else
            setTitle(StringResources.getString(this, 977, new Object[0]));
        // The home/up arrow is shown only in Dir mode, where home returns the typed path, normally
        // the folder being shown.
        getActionBar().setDisplayOptions((fileKind == FileKind.Dir ? ActionBar.DISPLAY_HOME_AS_UP : 0)
            | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        showHidden = bundle.getBoolean("hidden");
        showExternal = bundle.getBoolean("ext");
        if(bundle.getString("dir") != null)
            loadDir(new File(bundle.getString("dir")));
        else
            loadDir(Utils.primaryStorageDir());
        // The first loadDir runs before the adapter is set, and setting the adapter then shows the
        // loaded entries.
        gridView.setAdapter(adapter);
	if(fileKind == FileKind.Dir)
	    AppUtil.showHint(this, 2031);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy unregisters as well as onPause, and clears pathEdit, which the posted
        // selection tasks check before use.
        unregisterMediaReceiver();
        adapter.release();
        adapter = null;
        gridView = null;
        pathEdit = null;
        inflater = null;
        entries = null;
        primaryVolumeButton = null;
        externalVolumeButton = null;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        File file = (File)entries.get(position);
        File target = new File(currentDir, file.getName());
        // A folder tap opens the folder and a file tap returns the file. In Dir mode no files are
        // listed, so a tap only navigates.
        if(file.isDirectory()) {
            loadDir(target);
        } else {
            returnFile(file);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        File file = (File)entries.get(position);

	// A long press returns any entry in Dir mode. In File mode it returns a file and warns on a
	// folder. In other modes it returns a folder and ignores a file without a message.
	if(fileKind == FileKind.Dir)
	    returnFile(file);
	else {
	    if(fileKind == FileKind.File == file.isFile())
		returnFile(file);
	    else
	    if(fileKind == FileKind.File)
		Utils.showWarning(this, 691, new Object[0]);
	}
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items 1 and 2 are the cancel and up items from onPrepareOptionsMenu. Cancel finishes
        // with the cancelled result set in onCreate.
        switch(item.getItemId()) {
        case 1:
            finish();
	    break;
	case 2:
	    goUp();
	    break;
        case android.R.id.home:
	    returnTypedPath(pathEdit.getText().toString().trim());
	    break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterMediaReceiver();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
	// No up item is shown at the root, where goUp would close the picker.
	if(currentDir != null && !currentDir.toString().equals(File.separator))
	    ActionBarUtil.addUpItem(this, 2, menu);
        ActionBarUtil.addCancelItem(this, 1, menu);
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The buttons are refreshed because volumes may have been mounted or removed while the
        // activity was paused.
        updateVolumeButtons();
        if(mediaReceiver == null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("android.intent.action.MEDIA_MOUNTED");
            intentfilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            // Mount broadcasts carry a file: data URI, and a filter without a data scheme would
            // not match them.
            intentfilter.addDataScheme("file");
            mediaReceiver = new MediaMountReceiver(this);
            registerReceiver(mediaReceiver, intentfilter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	outState.putString("mode", fileKind.toString());
        CharSequence title = getTitle();
        if(title != null)
            outState.putString("title", title.toString());
        outState.putBoolean("hidden", showHidden);
        outState.putBoolean("ext", showExternal);
        // The current folder is saved as "dir", so recreation reopens the folder being browsed
        // rather than the start folder.
        if(currentDir != null)
            outState.putString("dir", currentDir.toString());
	if(matchPattern != null)
	    outState.putString("match", matchPattern);
    }

    // selects the kept text in the path box once the new folder path is laid out
    static class ScrollToSelectionTask implements Runnable {
        private final FileSelect select;
        private final int start, end;

        ScrollToSelectionTask(FileSelect select, int start, int end) {
            this.select = select;
            this.start = start;
            this.end = end;
        }

        public void run() {
            if(select.pathEdit != null)
                select.pathEdit.setSelection(start, end);
        }
    }

    // selects the name part of a file's path in the path box, so typing replaces it
    static class SelectNameTask implements Runnable {
        private final FileSelect select;
        private final String path, name;

        SelectNameTask(FileSelect select, String path, String name) {
            this.select = select;
            this.path = path;
            this.name = name;
        }

        public void run() {
            // The name is located by its last occurrence in the shown path. For "/a/b.txt" and
            // "b.txt", characters 3 to 8 are selected. Nothing is selected if the name is missing.
            int start = path.lastIndexOf(name);
            if(select.pathEdit != null && start != -1)
                select.pathEdit.setSelection(start, start + name.length());
        }
    }

    /**
     * Jumps to primary storage; its button is hidden while that folder is already open.
     */
    static class PrimaryVolumeClickListener implements View.OnClickListener {
        private final FileSelect select;

        PrimaryVolumeClickListener(FileSelect select) {
            this.select = select;
        }

        public void onClick(View v) {
            select.loadDir(Utils.primaryStorageDir());
        }
    }

    /**
     * Jumps to the external volume; its button is shown only when that volume exists and the
     * caller allowed it.
     */
    static class ExternalVolumeClickListener implements View.OnClickListener {
        private final FileSelect select;

        ExternalVolumeClickListener(FileSelect select) {
            this.select = select;
        }

        public void onClick(View v) {
            select.loadDir(FileUtil.externalStorageDir(select));
        }
    }

    // the keyboard's action opens the typed folder, or returns the typed path when it is no folder
    static class PathEditorActionListener implements TextView.OnEditorActionListener {
        private final FileSelect select;

        PathEditorActionListener(FileSelect select) {
            this.select = select;
        }

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String path = v.getText().toString().trim();
            // Relative text is resolved under the storage folder, the same way returnTypedPath
            // resolves it.
            File dir = path.startsWith(File.separator) ? new File(path) : new File(Utils.getStorageDir(), path);
            if(dir.isDirectory())
                select.loadDir(dir);
            else
                select.returnTypedPath(path);
            // Returning true consumes the editor action, so the keyboard does not act on it
            // further.
            return true;
        }
    }

    // a volume mounted or unmounted shows or hides its button
    static class MediaMountReceiver extends BroadcastReceiver {
        private final FileSelect select;

        MediaMountReceiver(FileSelect select) {
            this.select = select;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            select.updateVolumeButtons();
        }
    }
}
