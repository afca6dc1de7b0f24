/*
 * Reads the row position from the tapped view's tag and stores it in the editor's argIndex before
 * either path starts. Both the icon path and the sub-action path then continue inside ActionEdit.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * The clicks on the action editor's list builder rows (ActionListAdapter): a row (R.id.layout)
 * edits its item in a nested action editor, its icon (R.id.icon) picks the item's icon (request
 * 4). Both views carry their row's position as their tag.
 */
public class ListBuilderItemListener implements View.OnClickListener
{
	private final ActionEdit edit;

	public ListBuilderItemListener(ActionEdit edit)
	{
		this.edit = edit;
	}

	@Override
	public void onClick(View v)
	{
		// The cast needs every view given this listener to carry an Integer tag; a missing tag
		// throws here.
		int position = (Integer) v.getTag();
		edit.argIndex = position;
		if (v.getId() == R.id.icon) {
			edit.launchingActivity = true;
			edit.startActivityForResult(ImageSelect.getIntent(edit, 260), 4);
		}
		else
			edit.editSubAction(position, (TaskAction) edit.listBuilder.getAdapter().getItem(position));
	}
}
