/*
 * Flattens a result tree two levels deep into two parallel lists, rows and inner, at construction.
 * getView reads them to indent inner rows, and onItemClick reads them to open a guide page or a
 * Settings tab. Results deeper than a child's children never become rows.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// The rows of a search's results: each thing found, followed by the things found inside it. A click on a
// guide result shows its page; on a setting, the Settings tab it is on.
public class SearchAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	private final Activity activity;
	private final List<SearchResult> rows = new ArrayList<>();
	/**
	 * Parallel to rows: an entry is true for a result found inside another, which getView indents.
	 */
	private final List<Boolean> inner = new ArrayList<>();

	public SearchAdapter(Activity activity, SearchResult root)
	{
		this.activity = activity;
		// Only the root's children and their own children become rows, and each inner row follows
		// its parent.
		for (SearchResult result : root.getChildren()) {
			rows.add(result);
			inner.add(false);
			for (SearchResult child : result.getChildren()) {
				rows.add(child);
				inner.add(true);
			}
		}
	}

	public void clearResults()
	{
		rows.clear();
		inner.clear();
		// Both lists are cleared together so their indexes stay aligned.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public SearchResult getItem(int position)
	{
		return rows.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A reused row has its text and left padding set every time, so a recycled inner row
		// doesn't keep its indent.
		View row = convertView != null ? convertView :
			activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		SearchResult result = rows.get(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		title.setText(result.title);
		// This is 24 dp converted to pixels: at density 2.0, inner rows start 48 px in.
		int indent = inner.get(position) ? (int) (24 * activity.getResources().getDisplayMetrics().density) : 0;
		row.setPadding(indent, row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
		((TextView) row.findViewById(android.R.id.text2)).setText(result.text != null ? result.text : result.type.name());
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		SearchResult result = rows.get(position);
		// A setting's fileName holds its Settings page number as text, sent as the "tno" extra;
		// Integer.parseInt throws if it isn't a number. Other results open their file, and results
		// without a file do nothing.
		if (result.type == ResultType.Setting)
			activity.startActivity(new Intent(activity, Settings.class).putExtra("tno", Integer.parseInt(result.fileName)));
		else if (result.fileName != null)
			HTMLView.launch(activity, result.fileName, -1, HelpKind.Inform);
	}
}
