/*
 * Drives the FileSelect activity under Robolectric against a temporary folder tree and checks what
 * its grid lists and what path it returns. Each test builds a fresh activity through open and
 * finds entries by name with position rather than by fixed index. It then clicks or long-presses
 * an entry and reads the finishing state and result intent from the Robolectric shadow. The files
 * fixture must run first, since every test relies on Music holding song.mp3, notes.txt and the
 * folder Old.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileSelectTest
{
	/**
	 * A fresh folder is made for each test and removed by the rule afterwards, so files created in
	 * the fixture never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File music;
	private File song;

	@Before
	public void files() throws Exception
	{
		// Music holds one .mp3, one .txt and one subfolder, which is enough to tell apart the
		// match filter, Dir mode's filter and the folder-first ordering.
		music = tmp.newFolder("Music");
		song = new File(music, "song.mp3");
		song.createNewFile();
		new File(music, "notes.txt").createNewFile();
		new File(music, "Old").mkdir();
	}

	private static FileSelect open(String dir, FileKind kind, String match)
	{
		// createIntent gets a null context and both trailing flags false. setup runs create, start
		// and resume, so the grid is already filled when the activity is returned.
		return Robolectric.buildActivity(FileSelect.class, FileSelect.createIntent(null, dir, kind, match, false, false))
			.setup().get();
	}

	private static int position(GridView grid, String name)
	{
		// This is a linear search by file name that returns -1 when the name is not listed, which
		// the tests use to show an entry was filtered out. Every item is cast to File, so the
		// adapter must hold File objects.
		for (int i = 0; i < grid.getCount(); i++)
			if (((File) grid.getItemAtPosition(i)).getName().equals(name))
				return i;
		return -1;
	}

	@Test
	public void tappingAFileReturnsItsPath()
	{
		FileSelect select = open(music.getPath(), FileKind.File, null);
		GridView grid = select.findViewById(R.id.grid);
		// the folder comes first, then the files in order
		assertEquals("Old", ((File) grid.getItemAtPosition(0)).getName());
		// The view is null and the id 0, because only the position matters to the click handler
		// here.
		grid.performItemClick(null, position(grid, "song.mp3"), 0);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(song.getPath(), shadowOf(select).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void theMatchLeavesOtherFilesOut()
	{
		GridView grid = open(music.getPath(), FileKind.File, ".mp3").findViewById(R.id.grid);
		assertEquals(-1, position(grid, "notes.txt"));
		assertTrue(position(grid, "song.mp3") >= 0);
	}

	@Test
	public void aLongPressOnAFolderReturnsItInDirMode()
	{
		FileSelect select = open(tmp.getRoot().getPath(), FileKind.Dir, null);
		GridView grid = select.findViewById(R.id.grid);
		// Dir mode lists no files
		assertEquals(-1, position(grid, "song.mp3"));
		int pos = position(grid, "Music");
		// The listener is called directly with a null view and the position of Music found in the
		// grid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(music.getPath(), shadowOf(select).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void aLongPressOnAFolderDoesNotReturnItInFileMode()
	{
		FileSelect select = open(music.getPath(), FileKind.File, null);
		GridView grid = select.findViewById(R.id.grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(grid, "Old"), 0);
		assertFalse(select.isFinishing());
	}

	@Test
	public void tappingAFolderOpensItAndBackGoesUp()
	{
		FileSelect select = open(tmp.getRoot().getPath(), FileKind.File, null);
		GridView grid = select.findViewById(R.id.grid);
		// The same grid object is searched after the folder opens, so its adapter content changes
		// in place.
		grid.performItemClick(null, position(grid, "Music"), 0);
		assertTrue(position(grid, "song.mp3") >= 0);
		// Back while below the start folder moves up one level instead of finishing, as the two
		// assertions after it show.
		select.onBackPressed();
		assertTrue(position(grid, "Music") >= 0);
		assertFalse(select.isFinishing());
	}

	@Test
	public void noStartFolderOpensTheStorageRoot()
	{
		// Even with no start folder given, the screen must open rather than finish at once.
		FileSelect select = open(null, FileKind.File, null);
		assertFalse(select.isFinishing());
	}
}
