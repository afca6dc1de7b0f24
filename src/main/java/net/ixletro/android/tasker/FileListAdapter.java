/*
 * Adapts FileSelect's File entries into centred text cells, with folders shown by an icon above
 * the name.
 */
package net.ixletro.android.tasker;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * The cells of FileSelect's grid: each folder or file of the listed folder by name, folders with a
 * folder icon. It shows the list that FileSelect fills, as it is at each refresh.
 */
public class FileListAdapter extends BaseAdapter
{
	private FileSelect select;
	/**
	 * A raw list whose elements are cast to File in getView; the reference is shared with
	 * FileSelect, so its changes show at the next refresh.
	 */
	private List entries;

	public FileListAdapter(FileSelect select, List entries)
	{
		this.select = select;
		this.entries = entries;
	}

	public int getCount()
	{
		// After release the list is null, so the grid sees zero cells.
		return entries == null ? 0 : entries.size();
	}

	public Object getItem(int position)
	{
		return entries.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled cell is reused only when it is a TextView; otherwise a new one is made with
		// the activity as its context.
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(select);
		File file = (File) entries.get(position);
		cell.setText(file.getName());
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		// The icon goes in the top slot, and 0 clears any icon a reused cell kept from a folder.
		cell.setCompoundDrawablesWithIntrinsicBounds(0, file.isDirectory() ? R.drawable.ic_dir : 0, 0, 0);
		return cell;
	}

	// lets go of the activity and its list when it is destroyed
	public void release()
	{
		select = null;
		entries = null;
	}
}
