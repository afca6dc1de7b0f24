package net.ixletro.android.tasker;

/**
 * What an ItemListDialog tells when the user picks one of its items: the item's id.
 */
public interface ItemSelectListener
{
	void onItemSelected(int id);
}
