/*
 * Edits a scene's or element's geometry for both orientations while showing one at a time.
 * geometry holds both rows; showValues copies the shown orientation's row into the four edits, and
 * readGeometry copies typed numbers back. Picking another orientation in the spinner reads before
 * showing the other, so typed values survive. A caller must still call readGeometry itself before
 * setSceneGeometry or setElementGeometry, or the last edits in the shown orientation are lost.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The element editor's geometry rows: left, top, width and height of a scene element (or only
 * width and height of a scene: setWantPosition(false)) for each orientation, one orientation shown
 * at a time, picked in its spinner. readGeometry takes the shown values back before they are read.
 */
public class GeomEditView extends LinearLayout
{
	/**
	 * Column indices of a geometry row, in the order of the edits and of the labels array.
	 */
	private static final int LEFT = 0, TOP = 1, WIDTH = 2, HEIGHT = 3;

	// per Orientation ordinal: left, top, width, height
	private final int[][] geometry = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	private final EditText[] edits = new EditText[4];
	private final Spinner orientationSpinner;
	/**
	 * The orientation whose row the edits show and readGeometry writes to.
	 */
	private Orientation shown = Orientation.Port;

	public GeomEditView(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		orientationSpinner = new Spinner(context);
		// Spinner positions are used as Orientation ordinals, so this list must follow
		// Orientation's declaration order.
		String[] names = { Orientation.Port.name(), Orientation.Land.name() };
		orientationSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names));
		orientationSpinner.setOnItemSelectedListener(new OrientationListener(this));
		addView(orientationSpinner);
		// The labels array needs at least four entries, one per edit row.
		String[] labels = context.getResources().getStringArray(R.array.geometry_labels);
		for (int i = 0; i < 4; i++) {
			LinearLayout row = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText(labels[i]);
			row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			edits[i] = new EditText(context);
			edits[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			row.addView(edits[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			addView(row);
		}
	}

	// the scene's sizes (no position)
	public void setGeomFromScene(Scene scene)
	{
		for (Orientation o : Orientation.values()) {
			// Left and top stay as they were.
			geometry[o.ordinal()][WIDTH] = scene.getWidth(o);
			geometry[o.ordinal()][HEIGHT] = scene.getHeight(o);
		}
		showValues();
	}

	public void setGeomFromElement(ElementData element)
	{
		for (Orientation o : Orientation.values()) {
			geometry[o.ordinal()][LEFT] = element.getLeft(o);
			geometry[o.ordinal()][TOP] = element.getTop(o);
			geometry[o.ordinal()][WIDTH] = element.getWidth(o);
			geometry[o.ordinal()][HEIGHT] = element.getHeight(o);
		}
		showValues();
	}

	// without position only width and height show
	public void setWantPosition(boolean want)
	{
		// Hides the whole LEFT and TOP rows, labels included; their values stay in geometry and
		// setElementGeometry still writes them.
		for (int i = LEFT; i <= TOP; i++)
			((View) edits[i].getParent()).setVisibility(want ? VISIBLE : GONE);
	}

	// shows the geometry of the orientation
	public void setUIFromOri(Orientation o)
	{
		// Does not read the edits first, so typing not yet read in the former orientation is
		// overwritten; the listener reads before calling this.
		shown = o;
		showValues();
	}

	// the orientation the spinner starts on
	public void setInitOri(Orientation o)
	{
		// Only moves the spinner, without animation; it does not itself change shown or the edits.
		orientationSpinner.setSelection(o.ordinal(), false);
	}

	private void showValues()
	{
		for (int i = 0; i < 4; i++)
			edits[i].setText(String.valueOf(geometry[shown.ordinal()][i]));
	}

	// takes the values shown back into the orientation shown
	public void readGeometry()
	{
		for (int i = 0; i < 4; i++) {
			// Text for which Utils.parseInt gives null leaves the stored value unchanged.
			Integer v = Utils.parseInt(edits[i].getText().toString());
			if (v != null)
				geometry[shown.ordinal()][i] = v;
		}
	}

	public void setSceneGeometry(Scene scene)
	{
		for (Orientation o : Orientation.values())
			scene.setSize(o, geometry[o.ordinal()][WIDTH], geometry[o.ordinal()][HEIGHT]);
	}

	public void setElementGeometry(ElementData element)
	{
		for (Orientation o : Orientation.values()) {
			element.setLeft(o, geometry[o.ordinal()][LEFT]);
			element.setTop(o, geometry[o.ordinal()][TOP]);
			element.setWidth(o, geometry[o.ordinal()][WIDTH]);
			element.setHeight(o, geometry[o.ordinal()][HEIGHT]);
		}
	}

	public void setWidthFromScene(Scene scene)
	{
		// Redisplays all four edits from geometry, so typing not yet read in the shown orientation
		// is replaced.
		for (Orientation o : Orientation.values())
			geometry[o.ordinal()][WIDTH] = scene.getWidth(o);
		showValues();
	}

	public void setHeightFromScene(Scene scene)
	{
		for (Orientation o : Orientation.values())
			geometry[o.ordinal()][HEIGHT] = scene.getHeight(o);
		showValues();
	}

	public int getWidth(Orientation o)
	{
		// Returns the stored value, not what is typed now, so call readGeometry first to include
		// current input.
		return geometry[o.ordinal()][WIDTH];
	}

	public int getHeight(Orientation o)
	{
		return geometry[o.ordinal()][HEIGHT];
	}

	/**
	 * Another orientation picked: the values shown are kept and the other's shown.
	 */
	static class OrientationListener implements AdapterView.OnItemSelectedListener
	{
		private final GeomEditView view;

		OrientationListener(GeomEditView view)
		{
			this.view = view;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			// Reselecting the shown orientation does nothing; otherwise the typed values go into
			// the old row before the new row is shown.
			if (position != view.shown.ordinal()) {
				view.readGeometry();
				view.setUIFromOri(Orientation.values()[position]);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
}
