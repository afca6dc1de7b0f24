/*
 * Base activity for editors of an item with up to ten arguments and an optional list of
 * conditions. buildArgLayouts inflates one row per argument and keeps only the widgets chosen by
 * flag bits, storing them in parallel arrays indexed by argument; the other helpers read and write
 * those arrays. The condition editor keeps conditionAnchor's children alternating: condition rows
 * at even indices and and/or rows at odd indices. Adding, removing and regrouping preserve that
 * pattern, and getConditions reads it back into a SourceWrapper. Pickers report through nested
 * Handler classes, and sub-activities set argIndex first so the result reaches the right argument.
 * argIndex and a few flags survive recreation through onSaveInstanceState and onCreateWithLayout,
 * which a subclass calls before bindConditionViews, buildArgLayouts or any other helper.
 */
package net.ixletro.android.tasker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class HasArgsEdit extends MyActivity
  implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
  /**
   * Set in onCreateWithLayout; isBeginner reads it.
   */
  protected SharedPreferences prefs;
  /**
   * Taken from getResources in onCreateWithLayout, after the content view's activity has been
   * created.
   */
  protected Resources res;

  // place for result of crop 
  protected Uri cropOutput;

  // handles to global elements
  protected ViewGroup conditionLayout;
  /**
   * Holds the condition rows and the and/or rows between them: condition j sits at child 2j, and
   * the operator joining conditions j-1 and j sits at child 2j-1.
   */
  protected ViewGroup conditionAnchor;

  protected ImageButton addButton;
  protected ImageButton varButton;
  protected ImageButton javaObjectButton;
  protected TextView conditionLabel;

  /**
   * Per argument, whether it is in variable entry mode; toggleArg flips it and checkTextArg,
   * storeTextArg, applyLookupText and setTextArg branch on it. Ten slots, like every per-argument
   * array here.
   */
  protected boolean[] argIsVariable = new boolean[10];

  protected Dialog dialog = null;   // open dialog, cancelled when state is saved

  /**
   * Variable names passed under the "dvn" key, from saved state or else the launching intent; an
   * empty list when neither has them. showVariableDialog hands it to
   * VariableStore.getVariableNames.
   */
  protected ArrayList varNames = null;
  /**
   * Reset to false in onCreateWithLayout.
   */
  protected boolean initialized = false;

  /**
   * Saved under "efl" and restored before super.onCreate.
   */
  protected boolean extraFlag = false;

  // index of the argument being edited by a sub-activity or dialog
  protected int argIndex = -1;
  
  /**
   * Saved under "dcf" and restored in onCreateWithLayout, so it survives recreation while another
   * activity is in front.
   */
  protected boolean launchingActivity = false;

  /**
   * Starts as GONE, so the condition section stays hidden until a subclass calls
   * setContainerVisibility and then updateVisibility.
   */
  private int containerVisibility = View.GONE;
  /**
   * String resource ids for hints on new condition rows; -1 means no hint. They are read only when
   * a row is added, so configureButtons must come before the rows are built.
   */
  private int lhsHintRes = -1, rhsHintRes = -1;
  /**
   * When false, updateRemoveButtons leaves the remove buttons as the layout inflated them.
   */
  private boolean removable = false;  

  /**
   * buildArgLayouts fills these arrays for indices below its count. An entry stays null when its
   * widget's flag bit was off or it was never built.
   */
  protected LinearLayout [] argRows = new LinearLayout [10];
  protected ViewGroup [] frames = new ViewGroup [10];
  protected SeekBar [] argSeekBars = new SeekBar [10];
  protected TextView [] labels = new TextView [10];
  protected EditText [] argEdits = new EditText [10];
  protected TextView [] argValueViews = new TextView [10];
  protected CheckBox [] argCheckBoxes = new CheckBox [10];
  protected Spinner [] spinners = new Spinner [10];
  protected MyRelativeLayout[] iconFrames = new MyRelativeLayout [10];
  protected ImageView [] icons = new ImageView [10];
  protected ImageView [] argTestButtons = new ImageView [10];
  protected ImageView [] helpButtons = new ImageView [10];
  protected ImageButton [] plusButtons = new ImageButton [10];
  protected ImageButton [] minusButtons = new ImageButton [10];
  protected ImageView[] argConfigButtons = new ImageView [10];
  protected ImageView [] resetButtons = new ImageView [10];
  protected ImageView [] chooseButtons = new ImageView [10];
  protected ImageView[] varButtons = new ImageView [10];
  protected ImageView [] problemIcons = new ImageView [10];

  /**
   * Builds a relative help file name, for example category "action" and partUrl "Run Shell" give
   * help/action_run_shell.html on a "/" separator.
   */
  public static String getHelpPath (String category, String partUrl)
  {
    return "help" + File.separator + category + "_" + partUrl.replace(' ', '_').toLowerCase () + ".html";
  }

  /**
   * Places an and/or button on the x axis by its operator's level. Levels below it that have no
   * buttons are skipped, so the lowest used level sits at x = 0.
   */
  private void positionButton (Button b, int [] boolCounts)
  {
    // Counts the empty levels below this button's level.
    int position = 0;

    BoolOp bo = boolOpFor (b);

    // boolCounts is indexed by the same positionOf values.
    int maxPosition = SourceWrapper.positionOf (bo);

    for (int i = 0; i < maxPosition; i++)
    {
      if (boolCounts [i] == 0)
      {
        position++;
      }
    }

    // Each level is two thirds of a button width apart. With width 90, levels 0 and 1 empty, 2
    // used and 3 for this button: position = 2, x = (3 - 2) * (90 - 30) = 60.
    final int width = b.getLayoutParams ().width;

    b.setX ((maxPosition - position) * (width - width/3));
  }

  /**
   * Static entry point that lets FadeOutCallback reach the private removeConditionViews.
   */
  static void removeViewsAt (HasArgsEdit edit, int condIndex, int boolIndex)
  {
    edit.removeConditionViews (condIndex, boolIndex);
  }

  /**
   * Removes one condition row and one neighbouring and/or row, after a fade-out when animations
   * are on.
   */
  static void removeConditionLayout (HasArgsEdit edit, ViewGroup group)
  {
    int condIndex = -1;

    for (int i = 0; i < edit.conditionAnchor.getChildCount (); i++)
    {
      if (edit.conditionAnchor.getChildAt (i).equals (group))
      {
        condIndex = i;
        break;
      }
    }

    // Picks which and/or row goes with the condition. With [c0, b0, c1, b1, c2], removing c2
    // (index 4, last) takes b1 at 3. Removing c1 (index 2) takes index 2 again, because b1 has
    // shifted there once c1 is gone. A single condition has no and/or row, hence -1.
    final boolean isLast = condIndex == edit.conditionAnchor.getChildCount () - 1;

    // the boolean before the last condition, else the one following the removed condition
    int boolIndex;

    if (edit.conditionAnchor.getChildCount () > 1)
    {
      boolIndex = isLast ? condIndex - 1 : condIndex;
    }
    else
    {
      boolIndex = -1;
    }

    // Views are removed only when the fade-out ends, through FadeOutCallback, using the indices
    // computed here.
    if (Settings.isAnimations (edit) && (Utils.getSdkVersion () >= 16))
    {
      if (!AnimUtil.startAnimation (edit, edit.conditionAnchor.getChildAt (condIndex), R.anim.fadeout, 0L, 300L,
                                    new FadeOutCallback (edit, condIndex, boolIndex)))
      {
        Logger.warn ("HasArgsEdit",
                     "removeConditionLayout: condIndex: " + condIndex + " boolIndex " + boolIndex + ": fadeOut animation error");

        // If the animation could not start, the rows are removed at once so the removal is not
        // lost.
        edit.removeConditionViews (condIndex, boolIndex);
        AnimUtil.cancel ();
      }
    }
    else
    {
      edit.removeConditionViews (condIndex, boolIndex);
    }
  }

  /**
   * The handler receives the chosen position as msg.what and uses it as the operator's ordinal.
   */
  static void showBoolOpChooser (HasArgsEdit edit, Button button)
  {
    ChoiceDialogBuilder.create (edit, new BoolOpHandler (edit, button), 780)
                       .setItems (SourceWrapper.getBoolLabels (edit.getResources ()))
                       .show (edit);
  }

  /**
   * Appends one condition row, preceded by an and/or row unless it is the first, which keeps the
   * even/odd child pattern. Null sf gives an empty default condition and null bo the default
   * operator. addBoolButtons true means a user action, which gets the fade-in.
   */
  private void addConditionLayout
  (
    SourceFactory sf,
    BoolOp bo,
    boolean addBoolButtons
  )
  {
    final LayoutInflater inflater = LayoutInflater.from (this);

    // An existing child means this is not the first condition, so a joining operator row is needed
    // before it.
    if (conditionAnchor.getChildCount () > 0)
    {
      // add a boolean entry, then a condition entry

      ViewGroup boolLayout = (ViewGroup) inflater.inflate (R.layout.condition_bool, null);
      conditionAnchor.addView (boolLayout);

      final Button bb = (Button) boolLayout.findViewById (R.id.bool);

      // setConditions passes null for the first condition and the stored operator for the rest.
      if (bo == null)
      {
        bo = SourceWrapper.defaultBoolOp ();
      }

      setBoolOpLabel (bb, bo.ordinal ());

      bb.setOnClickListener (new BoolButtonClickListener (this, bb));

      boolLayout.setVisibility (View.VISIBLE);
    }

    // A new SourceFactory gives the default left side, operator and right side shown in an empty
    // row.
    if (sf == null)
    {
      sf = new SourceFactory ();
    }

    final LinearLayout ll = (LinearLayout) inflater.inflate (R.layout.condition, null);
    conditionAnchor.addView (ll);

    final TextView lhs = (TextView) ll.findViewById (R.id.lhs);
    final TextView rhs = (TextView) ll.findViewById (R.id.rhs);
    final Button op = (Button) ll.findViewById (R.id.op);

    final ImageButton remove = (ImageButton) ll.findViewById (R.id.remove);

    lhs.setText (sf.getLhs ());
    rhs.setText (sf.getRhs ());

    // These tags mark the fields as condition views for isConditionView and isRhsView.
    lhs.setTag ("lhs");
    rhs.setTag ("rhs");

    // Hints come from configureButtons; -1 leaves the field without one.
    if (lhsHintRes != -1)
    {
      lhs.setHint (StringResources.getString (this, lhsHintRes));
    }

    if (rhsHintRes != -1)
    {
      rhs.setHint (StringResources.getString (this, rhsHintRes));
    }

    setCompareOpText (op, sf.getOp ());

    // A unary operator takes no right side, so that field is made invisible while keeping its
    // space.
    final boolean noRHS = PatternMatcher.isUnary (sf.getOp ());
    rhs.setVisibility (noRHS ? View.INVISIBLE : View.VISIBLE);

    remove.setOnClickListener (new RemoveConditionClickListener (this, ll));

    op.setOnClickListener (new CompareOpClickListener (this, ll, op, rhs));

    // Only rows added by the user fade in; FadeInCallback makes the row visible as the animation
    // starts.
    if (addBoolButtons && 
        Settings.isAnimations (this) && 
        (Utils.getSdkVersion () >= 16))
    {
      // handle delayed view show and layout recalc

      if (!AnimUtil.startAnimation (this, ll, R.anim.fadein, 0, 400, new FadeInCallback (this, ll)))
      {
        // Without the animation, the row is shown straight away.
        Logger.warn ("HasArgsEdit", "addConditionLayout: fadeIn animation error");

        ll.setVisibility (View.VISIBLE);
        AnimUtil.cancel ();
      }
    }

    // Focus goes to the new left side so typing starts there.
    lhs.requestFocus ();
  }

  /**
   * Maps a bool button back to its operator by finding its label in the bool label array. The
   * label must be one set through setBoolOpLabel, whose array is indexed by ordinal.
   */
  private BoolOp boolOpFor (Button b)
  {
    final String buttonLabel = b.getText ().toString ();
    final String[] boolLabels = SourceWrapper.getBoolLabels (getResources ());

    final int index = Utils.indexOf (buttonLabel, boolLabels);

    return BoolOp.values () [index];
  }

  /**
   * Hides the only remove button when a single condition is left and shows every one otherwise.
   * Only even children are condition rows; the odd ones are and/or rows.
   */
  private void updateRemoveButtons ()
  {
    if (removable)
    {
      List <ImageButton> buttons = new ArrayList <ImageButton> ();

      for (int i = 0; i < conditionAnchor.getChildCount (); i++)
      {
        if ((i % 2) == 0)
        {
          buttons.add ((ImageButton) conditionAnchor.getChildAt (i).findViewById (R.id.remove));
        }
      }

      if (buttons.size () == 1)
      {
        buttons.get (0).setVisibility (View.GONE);
      }
      else
      {
        for (ImageButton b : buttons)
        {
          b.setVisibility (View.VISIBLE);
        }
      }
    }
  }

  /**
   * Removes index1 first and then index2, so index2 must be given as it is after the first
   * removal. Each index is skipped if it is out of range (such as -1), and then positions, remove
   * buttons and visibility are refreshed.
   */
  private void removeConditionViews (final int index1, final int index2)
  {
    if (conditionAnchor != null)
    {
      if ((index1 >= 0) && (index1 < conditionAnchor.getChildCount ()))
      {
        conditionAnchor.removeViewAt (index1);
      }

      if ((index2 >= 0) && (index2 < conditionAnchor.getChildCount ()))
      {
        conditionAnchor.removeViewAt (index2);
      }

      regroupBoolButtons ();
      updateRemoveButtons ();
      updateVisibility ();
    }
  }

  /**
   * True only for a condition field tagged as a right side.
   */
  private boolean isRhsView (final View view)
  {
    return view != null && isConditionView (view) && tagOf (view).startsWith ("rhs");
  }

  /**
   * A view without a tag gives "", so prefix checks on it fail instead of throwing.
   */
  private static String tagOf (final View view)
  {
    final Object tag = view.getTag ();
    return tag == null ? "" : ((String) tag);
  }

  /** match focused view against list and return the edit text from the list if found */
  protected final EditText findFocusedEdit (ArgDrawable drawable)
  {
    // Checks the focused view first against the argument edits, then against any plain EditText,
    // such as a condition field.
    final View focus = getWindow ().getCurrentFocus ();

    if (focus != null)
    {
      int count = drawable.getArgCount ();

      for (int i = 0; i < count; i++)
      {
        if (focus.equals (argEdits [i]))
        {
          return argEdits [i];
        }
      }
    }

    // getClass().equals matches EditText exactly, not its subclasses.
    if (focus != null)
    {
      if (focus.getClass ().equals (EditText.class))
      {
        return ((EditText) focus);
      }
    }
    else 
    {
      final View currentFocus = getWindow ().getCurrentFocus ();

      if (isConditionView (currentFocus))
      {
        return ((EditText) currentFocus);
      }
    }

    return null;
  }

  public ProfileStore getTaskStore ()
  {
    return ProfileStore.getTaskStore (this);
  }

  /**
   * Inverse of setCompareOpText: the button label is looked up in the same label array (88), and
   * its position is taken as the operator's ordinal.
   */
  protected final CompareOp compareOpOf (Button b)
  {
    final String label = b.getText ().toString ();
    final String [] compareLabels = StringResources.getStringArray (this, 88);

    final int index = Utils.indexOf (label, compareLabels);

    return CompareOp.values () [index];
  }

  /**
   * Inflates count argument rows (at most ten, the array size) into arg_container, replacing any
   * earlier rows. Each flag bit keeps one widget and stores it in its array: 1 row, 2 edit, 4
   * icon, frame and crop button, 8 label, 0x10 swap, 0x20 checkbox, 0x40 spinner, 0x80 seekbar,
   * 0x100 plus and minus, 0x200 value text, 0x400 choose, 0x800 variable button, 0x1000 parameter
   * edit, 0x4000 problem icon, 0x10000 help. A cleared bit removes the widget from the row.
   */
  protected final void buildArgLayouts (int count, int flags)
  {
    LinearLayout anchor = (LinearLayout) findViewById (R.id.arg_container);

    // Rebuilding starts from an empty container, so calling this again does not stack rows.
    anchor.removeAllViews ();

    final LayoutInflater inflater = LayoutInflater.from (this);

    for (int i = 0; i < count; i++)
    {
      LinearLayout l = (LinearLayout) inflater.inflate (R.layout.arglayout, null);
      anchor.addView (l);

      LinearLayout secondLayout = (LinearLayout) l.findViewById (R.id.second_layout);
      LinearLayout sliderLayout = (LinearLayout) l.findViewById (R.id.slider_layout);

      frames [i] = ((ViewGroup) l.findViewById (R.id.frame));

      // For example, flags 0x4A (edit, label, spinner) keep those three and remove the choose,
      // variable, checkbox, seekbar and other optional widgets.
      if ((flags & 0x1000) == 0)
      {
        Utils.removeChildById (secondLayout, R.id.param_edit);
      }
      else
      {
        argConfigButtons [i] = (ImageView) l.findViewById (R.id.param_edit);
      }

      // The cell_near_layout block stays only in the first row, and only with bit 0x2000.
      if (((flags & 0x2000) == 0) || i != 0)
      {
        Utils.removeChildById (l, R.id.cell_near_layout);
      }

      // Listeners are wired here only for the choose, variable, seekbar and icon widgets; they
      // report to this activity's onClick or onProgressChanged.
      if ((flags & 0x400) > 0)
      {
        chooseButtons [i] = (ImageView) l.findViewById (R.id.choose);
        chooseButtons [i].setOnClickListener (this);
        chooseButtons [i].setContentDescription (StringResources.getString (this, R.string.bl_choose));
      }
      else
      {
        Utils.removeChildById (secondLayout, R.id.choose);
      }

      if ((flags & 0x800) > 0)
      {
        varButtons [i] = (ImageView) l.findViewById (R.id.button_var);
        varButtons [i].setOnClickListener (this);
        varButtons [i].setContentDescription (StringResources.getString (this, 585));
      }
      else
      {
        Utils.removeChildById (secondLayout, R.id.button_var);
      }

      // Bits 2, 1 and 8 only bind their widget; when clear, the widget stays in the row and its
      // array slot is left as it was.
      if ((flags & 2) > 0)
      {
        argEdits [i] = ((EditText) l.findViewById (R.id.edittext));
      }

      if ((flags & 1) > 0)
      {
        argRows [i] = ((LinearLayout) l.findViewById (R.id.layout));
      }

      if ((flags & 0x4000) > 0)
      {
        problemIcons [i] = ((ImageView) l.findViewById (R.id.problem_icon));
      }
      else
      {
        Utils.removeChildById (secondLayout, R.id.problem_icon);
      }

      if ((flags & 0x10000) > 0)
      {
        helpButtons [i] = ((ImageView) l.findViewById (R.id.help_button));
        helpButtons [i].setContentDescription (StringResources.getString (this, R.string.help));
      }
      else
      {
        Utils.removeChildById (secondLayout, R.id.help_button);
      }

      if ((flags & 0x20) > 0)
      {
        argCheckBoxes [i] = ((CheckBox) l.findViewById (R.id.checkbox));
      }
      else
      {
        Utils.removeChildById (secondLayout, R.id.checkbox);
      }

      if ((flags & 0x40) > 0)
      {
        spinners [i] = ((Spinner) l.findViewById (R.id.spinner));
      }
      else
      {
        Utils.removeChildById (frames[i], R.id.spinner);
      }

      // This bit also changes argEdits[i], so it must be set together with bit 2.
      if ((flags & 0x200) > 0)
      {
        argValueViews [i] = ((TextView) l.findViewById (R.id.text));
        argEdits[i].setFocusable (true);
        argEdits[i].setFocusableInTouchMode (true);
      }
      else
      {
        Utils.removeChildById (sliderLayout, R.id.text);
      }

      if ((flags & 8) > 0)
      {
        labels [i] = ((TextView) l.findViewById (R.id.label));
      }

      if ((flags & 0x80) > 0)
      {
        argSeekBars [i] = ((SeekBar) l.findViewById (R.id.seeker));
        argSeekBars [i].setOnSeekBarChangeListener (this);
      }
      else
      {
        Utils.removeChildById (sliderLayout, R.id.seeker);
      }

      if ((flags & 4) > 0)
      {
        icons [i] = ((ImageView) l.findViewById (R.id.icon));
        icons [i].setOnClickListener (this);

        iconFrames [i] = ((MyRelativeLayout) l.findViewById (R.id.icon_frame));
        iconFrames[i].setFrame(true);
        iconFrames[i].setFrameColour(0xffaaaaaa);
        iconFrames[i].setFrameStyle(FrameStyle.Line);
        iconFrames[i].setFrameWidth(2);

        argTestButtons [i] = ((ImageView) l.findViewById (R.id.button_crop));
      }
      else
      {
        Utils.removeChildById (secondLayout, R.id.icon_frame);
        Utils.removeChildById (secondLayout, R.id.button_crop);
      }

      if ((flags & 0x100) > 0)
      {
        plusButtons [i] = ((ImageButton) l.findViewById (R.id.plus));
        plusButtons [i].setContentDescription (StringResources.getString (this, 1783));

        minusButtons [i] = ((ImageButton) l.findViewById (R.id.minus));
        minusButtons [i].setContentDescription (StringResources.getString (this, 1202));
      }
      else
      {
        Utils.removeChildById (sliderLayout, R.id.plus);
        Utils.removeChildById (sliderLayout, R.id.minus);
      }

      if ((flags & 0x10) > 0)
      {
        resetButtons [i] = ((ImageView) l.findViewById (R.id.swap));
        resetButtons [i].setContentDescription (StringResources.getString (this, R.string.bl_switch_x, ""));
      }
      else
      {
        Utils.removeChildById (secondLayout, R.id.swap);
      }
    }
  }

  /**
   * Loads the array resource and fills the spinner through setupSpinner.
   */
  protected final void setSpinnerRes (int spinnerIndex, int arrayRes, int selection)
  {
    setupSpinner (spinnerIndex, StringResources.getStringArray (this, arrayRes), selection);
  }

  protected final void openSceneEdit (final int index, final Scene scene, final int flags)
  {
    // The result handler uses argIndex to decide which argument receives the edited scene.
    argIndex = index;

    final Intent i = new Intent (this, SceneEdit.class);

    i.putExtra ("sc", scene.pack (0).toBundle ());
    // bit 2 is always set: the edited scene must come back as a bundle under "sc"
    i.putExtra ("flags", flags | 2);

    // Request code 2 identifies the scene editor's result.
    startActivityForResult (i, 2);
  }

  /**
   * argIndex tells the result handler which argument gets the path, through setPathArg. Request
   * code 7.
   */
  protected final void showFilePicker (final int index, final FileKind fs, final String homeDir)
  {
    argIndex = index;

    // The external storage root may be null, in which case null is passed on.
    File extDir = Environment.getExternalStorageDirectory ();

    startActivityForResult (FileSelect.createIntent (null,
                                          extDir == null ? null : extDir.toString (),
                                          fs,
                                          homeDir,
                                          true,
                                          true),
                            7);
  }

  /**
   * Offers the task store's variables; the internal flag is accepted but unused here.
   */
  protected final void showTaskVariablePicker (final int index, final boolean internal)
  {
    ProfileStore tr = getTaskStore ();

    // With no variables a message is shown instead of an empty list.
    if (tr.getVariables ().size () == 0)
    {
      Utils.showMessage (this, 2037);
    }
    else
    {
      ChoiceDialogBuilder.create (this,
                             new VarChooserHandler (this, internal, index),
                             1193)
                         .setItems (getTaskStore ().getVariables ())
                         .show (this);
    }
  }

  // internal and special
  protected final void showVariableDialog 
    (final int request, 
    final boolean interactive,
    final ArgDrawable drawable,
    Handler handler)
  {
    // Request 891 adds system variables to the list; 1642 adds them with availability colours; any
    // other request lists only the user names.
    final boolean internal = request == 891;

    // A caller may pass its own handler; otherwise the chosen name is inserted at the cursor of
    // the focused edit.
    if (handler == null)
    {
      handler = new VariableListHandler (this, internal, drawable, interactive, request);
    }

    ChoiceDialogBuilder b = ChoiceDialogBuilder.create (this, handler, request);

    List <String> users = VariableStore.getVariableNames (this, varNames);
    // "boo" holds the number of user names, which is where system entries begin in the list.
    b.getArguments ().putInt ("boo", users.size ());

    final List <String> completeList = new ArrayList <String> ();
    completeList.addAll (users);

    List <String> system = new ArrayList <String> ();
    List <Integer> indices = new ArrayList <Integer> ();

    // Colours run parallel to the list. With 3 user names and 2 system ones where the second is
    // unavailable: black, black, black, black, red.
    if (request == 1642)
    {
      VariableStore.fillSystemVariables (this, system, indices, false);

      final int customCount = completeList.size ();

      final int black = AttrUtil.getColour (this, android.R.attr.textColorPrimary);
      final int red = AttrUtil.getColour (this, R.attr.colourRed);

      int [] colours = new int [customCount + indices.size ()];

      for (int i = 0; i < customCount; i++)
      {
        colours [i] = black;
      }

      for (int i = 0; i < indices.size (); i++)
      {
        colours [customCount + i] = 
          VariableStore.isAvailable (this, indices.get (i)) ? black : red;
      }

      completeList.addAll (system);

      b.setColours (colours);
    }
    else if (internal)
    {
      VariableStore.fillSystemVariables (this, system, indices, true);
      completeList.addAll (system);
    }

    b.setItems (completeList);

    b.show (this);
  }

  /**
   * Installs items and selects def, falling back to 0 when def is past the end (3 items and def 5
   * select 0). A negative def is not checked.
   */
  protected final void setupSpinner (int spinnerIndex, String [] items, int def)
  {
    final ArrayAdapter<String> aa = Utils.makeStringAdapter (this, items);

    spinners [spinnerIndex].setAdapter (aa);

    int defToUse = def;

    if (def >= items.length)
    {
      // out of range
      defToUse = 0;
    }

    spinners [spinnerIndex].setSelection (defToUse, true);
  }

  /**
   * Launches an image crop for a square region, writing into a new file in the scaler's temp
   * directory. cropOutput keeps that file's URI for the result (request 3).
   */
  protected final void startCrop (final Uri uri)
  {
    final File cacheDir = BitmapScaler.getTempDir ();

    // When the directory cannot be made, nothing is launched and cropOutput is left as it was.
    if (!cacheDir.exists ())
    {
      if (!cacheDir.mkdirs ())
      {
        Logger.error ("HasArgsEdit", " failed mkdir");

        return;
      }
    }

    final File tempFile = 
      new File (cacheDir, "crop." + Integer.toString (Math.abs (new Random ().nextInt ())));

    // Set before the launch, so the result handler can find the output even if the activity is
    // recreated in between.
    cropOutput = Uri.fromFile (tempFile);

    try
    {
      final Intent intent = new Intent ("com.android.camera.action.CROP");

      intent.setDataAndType (uri, "image/*");
      intent.putExtra ("crop", "true");
      intent.putExtra ("aspectX", 1);      // gives square crop
      intent.putExtra ("aspectY", 1);
      intent.putExtra ("noFaceDetection", true);
      intent.putExtra (MediaStore.EXTRA_OUTPUT, cropOutput);

      startActivityForResult (intent, 3);
    }
    catch (Exception e)
    {
      // Any failure to start the crop, such as no activity handling the action, shows an error;
      // cropOutput stays set.
      Utils.showError (this, 322);
    }
  }

  /**
   * Replaces super.onCreate for subclasses: it restores argIndex, extraFlag and launchingActivity
   * from the keys that onSaveInstanceState writes, creates the activity, and sets the content
   * view.
   */
  public final void onCreateWithLayout (Bundle savedInstanceState, int layoutResId)
  {
    // These fields are restored before super.onCreate, so they are in place before anything that
    // call starts.
    if (savedInstanceState != null)
    {
      if (savedInstanceState.containsKey ("ean"))
      {
        argIndex = savedInstanceState.getInt ("ean");
      }

      if (savedInstanceState.containsKey ("efl"))
      {
        extraFlag = savedInstanceState.getBoolean ("efl");
      }

      if (savedInstanceState.containsKey ("dcf"))
      {
        launchingActivity = savedInstanceState.getBoolean ("dcf");
      }
    }

    super.onCreate (savedInstanceState);

    // Finishing without an explicit result reports cancel to the caller.
    setResult (RESULT_CANCELED, null);

    prefs = Utils.getPrefs (this);

    // the plugins an editor and its pickers show are the ones installed now
    CodeNames.refresh (getPackageManager ());

    initialized = false;

    // Saved state takes priority over the launching intent's extras as the source of varNames.
    Bundle b = savedInstanceState;

    if (b == null)
    {
      b = getIntent ().getExtras ();
    }

    if ((b != null) && (b.containsKey ("dvn")))
    {
      varNames = b.getStringArrayList ("dvn");
    }
    else
    {
      varNames = new ArrayList <String> ();
    }

    res = getResources ();

    setContentView (layoutResId);

    ActionBarUtil.setup (this, true);
  }

  /**
   * Lists the store's task names in alphabetical order, with labels and icons; with none, a
   * message is shown instead.
   */
  protected final void showTasks (final Handler handler, final ProfileStore tr)
  {
    List <String> visibleTasks = tr.getTaskNames (-2, SortOrder.Alpha);

    if (visibleTasks.size () == 0)
    {
      Utils.showMessage (this, 1640);
    }
    else
    {
      ChoiceDialogBuilder.create (this, handler, 136)
                         .setItems (getTaskStore ().getLabels (visibleTasks), getTaskStore ().getIcons (visibleTasks))
                         .show (this); 
    }
  }

  protected final void setupTouch (View v)
  {
    v.setOnTouchListener (new ArgTouchListener (this));
  }

  /**
   * On API 16 and later, the listener is attached in a runnable posted to the first spinner rather
   * than at once; older versions attach it straight away. Either way, spinnerCount must not exceed
   * the spinners built.
   */
  public final void setSpinnerListener 
    (final AdapterView.OnItemSelectedListener listener, final int spinnerCount)
  {
    if (Utils.getSdkVersion () >= 16)
    {
      spinners [0].post (new SpinnerListenerSetter (this, spinnerCount, listener));
    }
    else
    {
      for (int i = 0; i < spinnerCount; i++)
      {
        spinners [i].setOnItemSelectedListener (listener);
      }
    }
  }

  /**
   * number is the operator's ordinal, since the label array is indexed by ordinal; boolOpFor
   * relies on this.
   */
  protected final void setBoolOpLabel (final Button targetButton, final int number)
  {
    targetButton.setText (SourceWrapper.getBoolLabels (getResources ()) [number]);
  }

  /**
   * The chooser lists array 74, and CompareOpHandler takes the chosen position as a CompareOp
   * ordinal.
   */
  protected final void showCompareOpChooser (Button targetButton, TextView editText)
  {
    ChoiceDialogBuilder.create (this, 
                           new CompareOpHandler (this, targetButton, editText), 
                           780)
                       .setItems (StringResources.getStringArray (this, 74))
                       .show (this);
  }

  /**
   * Labels come from array 88 by ordinal, which compareOpOf reverses.
   */
  protected final void setCompareOpText (Button targetButton, CompareOp compareOp)
  {
    targetButton.setText (StringResources.getStringArray (this, 88) [compareOp.ordinal ()]);
  }

  /**
   * Writes a chosen path into the argument at argIndex, which showFilePicker must have set.
   */
  protected final void setPathArg (String path, String argKind, boolean append)
  {
    final EditText editText = argEdits [argIndex];

    final File fullPath = new File (path);

    // Shortening replaces the path only when it yields a different string.
    String possibleExtPath = Utils.shortenPath (path);

    if (!possibleExtPath.equals (path))
    {
      path = possibleExtPath;
    }

    // isDirectory is checked on the full original path, since path may have been shortened by now.
    // For kind "f" a directory gets a trailing separator.
    if (argKind.equals ("f") && fullPath.isDirectory ())
    {
      path = path + File.separator;
    }

    // Appending adds the path on a new line only when the field already has text; otherwise the
    // text is replaced.
    if (append && (editText.length () > 0))
    {
      Utils.appendText (editText, path, "\n");
    }
    else
    {
      Utils.setText (editText, path);
    }

    Utils.moveCursorToEnd (editText);
  }

  /**
   * Builds the scene on a fresh layout and lays it out at 2000 by 2000. After connect, recalc,
   * reload and the problem check, SceneLayoutCallback draws it into the argument's icon.
   */
  protected final void setupSceneArg 
    (final ProfileStore taskRef, final int index, final Scene scene)
  {
    scene.clear ();

    scene.setParentView (new MyRelativeLayout (this));

    scene.attach (this, 0);

    MyRelativeLayout rl = (MyRelativeLayout) scene.getView ();
    // Registered before the layout calls below, so the callback is in place when the scene view is
    // laid out.
    rl.setOnLayoutCallback (new SceneLayoutCallback (this, scene, index));

    scene.setViewSize (2000, 2000);
    scene.layoutScene (2000, 2000, false, "drawSceneArg");

    scene.connect (this, taskRef, 16);

    scene.recalc ();

    scene.reload ();

    scene.checkProblems (getPackageManager (), taskRef);

    int type = Utils.getSdkVersion () >= 26
      ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

    // 2003 is the system alert window type (2038, the application overlay, from API 26). Without
    // overlay permission, plain application type 2 is used instead.
    if (DeviceUtil.needsOverlayPermission () && !DeviceUtil.hasOverlayPermission (this))
    {
      type = WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    // Window size follows the scene's own size, and the window cannot take focus.
    WindowManager.LayoutParams p = new WindowManager.LayoutParams (scene.getWidth (),
                                                                    scene.getHeight (),
                                                                    type,
                                                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                                    PixelFormat.TRANSLUCENT);
    p.gravity = Gravity.BOTTOM | Gravity.RIGHT;

    // The view is added to the window manager invisibly and removed straight after.
    scene.getView ().setVisibility (View.INVISIBLE);
    WindowManager wm = getWindow ().getWindowManager ();
    wm.addView (scene.getView (), p);
    wm.removeView (scene.getView ());
  }

  /**
   * Shows an item's variable name, or "%" as a start for typing one, in a single-line field
   * without suggestions.
   */
  protected final void setItemText (final ArgItem item, final int index)
  {
    argEdits [index].setLines (1);

    SystemServices.setInputType (argEdits [index],
                      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    if (item.isVariable ())
    {
      argEdits [index].setText (item.getVariable ());
    }
    else
    {
      argEdits [index].setText ("%");
    }

    Utils.moveCursorToEnd (argEdits [index]);
  }

  /**
   * For an argument in variable entry, type 4 gets the text (if given) and one hint; any other
   * type gets a different hint without changing the text. Focus then goes to the edit.
   */
  protected final void applyLookupText (final ArgDrawable drawable, final int index, final String text)
  {
    // Only an argument in variable entry is changed.
    if (argIsVariable [index])
    {
      if (drawable.getArgType (index) == 4)
      {
        if (text != null)
        {
          Utils.setText (argEdits [index], text);
        }

        AppUtil.showHint (this, 1478);
      }
      else
      {
        AppUtil.showHint (this, 16);
      }

      argEdits [index].requestFocus ();
    }
  }

  /**
   * Must run before any condition helper, since they all use these views. The Java object button
   * is kept only when hasJavaFunction is set; otherwise it is hidden and javaObjectButton stays
   * null, which handleClick and updateVisibility check.
   */
  public final void bindConditionViews (boolean hasJavaFunction)
  {
    addButton = (ImageButton) findViewById (R.id.condition_add);
    addButton.setOnClickListener (this);

    conditionAnchor = (ViewGroup) findViewById (R.id.condition_anchor);

    conditionLayout = (LinearLayout) findViewById (R.id.condition_layout);
    conditionLabel = (TextView) findViewById (R.id.condition_label);

    varButton = (ImageButton) findViewById (R.id.condition_var);
    varButton.setOnClickListener (this);

    final ImageButton objectButton = 
      (ImageButton) findViewById (R.id.condition_java_object);

    if (hasJavaFunction)
    {
      javaObjectButton = objectButton;
      javaObjectButton.setOnClickListener (this);
    }
    else
    {
      objectButton.setVisibility (View.GONE);
    }
  }

  /**
   * Only rows and remove-button updates made after this call see these values.
   */
  protected final void configureButtons
    (final boolean removable,
    final int lhsHint,
    final int rhsHint)
  {
    this.removable = removable;
    lhsHintRes = lhsHint;
    rhsHintRes = rhsHint;
  }

  /**
   * Returns true for arguments not in variable entry. Otherwise it returns the result of showError
   * for empty text, or for text that contains variables with an invalid reference.
   */
  protected final boolean checkTextArg (final int index, final String name)
  {
    final String arg = Utils.getText (argEdits [index]);

    // Arguments not in variable entry pass; one in it must be non-empty and have valid variable
    // references.
    if (argIsVariable [index])
    {
      if (arg.length () == 0)
      {
        return Utils.showError (this, 170, name);
      }
      else if (VariableStore.containsVariable (arg) &&
               !VariableStore.variablesValid (arg))
      {
        return Utils.showError (this, 1785, name);
      }
    }

    return true;
  }

  /**
   * For parameters of type 0 or 1 with no constant values, the edit at the same index must not be
   * empty. The first empty one shows an error naming its label and returns false.
   */
  public final boolean checkParams (Context context,  ParamMeta pm)
  {
    for (int i = 0; i < pm.size (); i++)
    {
      final String constants = pm.getValue (i);

      if ((
          (pm.getType (i) == 1) ||
          (pm.getType (i) == 0)
          ) &&
          StringUtil.isEmpty (constants))
      {
        if (Utils.getText (argEdits [i]).length () == 0)
        {
          Utils.showError (this, 
                                170, 
                                StringResources.getString (context, pm.getLabel (i)));
        
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Adds cancel (id 6), the optional help page (id 5, left out when helpPageResId is -1), and
   * items 4 and 3. onHelpItem handles 3 to 5.
   */
  public final boolean addMenuItems (final Menu menu, final int helpTextResId, final int helpPageResId)
  {
    super.onCreateOptionsMenu (menu);

    ActionBarUtil.addCancelItem (this, 6, menu);  

    if (helpPageResId != -1)
    {
      menu.add (Menu.NONE, 5, 0, StringResources.getString (this, helpPageResId));
    }
    menu.add (Menu.NONE, 4, 0, StringResources.getString (this, 345));
    menu.add (Menu.NONE, 3, 0, StringResources.getString (this, 571));

    return true;
  }

  /**
   * Item 4 opens the given file, 5 the category page, and any other id, including 3, the index
   * page. Each call returns true.
   */
  public final boolean onHelpItem (final MenuItem item, final String helpCategory, final String helpFile)
  {
    switch (item.getItemId ())
    {
      case 4:
        HTMLView.launch (this, helpFile, -1, HelpKind.Inform);
        break;

      case 5:
        HTMLView.openInform (this, helpCategory);
        break;

      default:
        HTMLView.openInform (this, "index.html");
        break;
    }

    return true;
  }
  
  @Override
  protected void onSaveInstanceState (Bundle outState)
  {
    super.onSaveInstanceState (outState);

    // These are the keys onCreateWithLayout reads back.
    outState.putInt ("ean", argIndex);
    outState.putBoolean ("efl", extraFlag);
    outState.putBoolean ("dcf", launchingActivity);
    outState.putStringArrayList ("dvn", varNames);

    if (dialog != null)
    {
      dialog.cancel ();
      dialog = null;
    }
  }

  /**
   * Handles this class's three condition buttons and returns false for any other view, so the
   * caller can handle that view itself.
   */
  public final boolean handleClick (final View view, final ArgDrawable drawable)
  {
    if (addButton.equals (view))
    {
      // Adding is ignored while any animation runs, so the rows do not change under a pending
      // fade.
      if (!AnimUtil.isRunning ())
      {
        addConditionLayout (null, null, true);
        regroupBoolButtons ();
        updateRemoveButtons ();
        updateVisibility ();
      }
    }
    else if (varButton.equals (view))
    {
      // The variable and Java object buttons put focus back on the focused edit unless it is a
      // condition's right side.
      final EditText ev = findFocusedEdit (drawable);

      if ((ev != null) && !isRhsView (ev))
      {
        ev.requestFocus ();
      }
    }
    else if ((javaObjectButton != null) && javaObjectButton.equals (view))
    {
      final EditText ev = findFocusedEdit (drawable);

      if ((ev != null) && !isRhsView (ev))
      {
        ev.requestFocus ();
      }
    }
    else
    {
      return false;
    }

    return true;
  }

  /**
   * A forced image puts the argument into variable entry. In variable entry, the edit shows the
   * image's display string, or "%" when that is empty, and true is returned; otherwise the edit is
   * untouched and false returned.
   */
  protected final boolean setTextArg (final ArgImage image, final int index)
  {
    // A text image always goes to variable entry, even if it was off.
    if (image.forceEnabled ())
    {
      argIsVariable [index] = true;
    }
 
    if (argIsVariable [index])
    {
      argEdits [index].setLines (1);

      SystemServices.setInputType (argEdits [index],
                      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

      final String displayStr = image.getDisplayString ();

      if (TextUtils.isEmpty (displayStr))
      {
        argEdits [index].setText ("%");
      }
      else
      {
        argEdits [index].setText (displayStr);
      }

      Utils.moveCursorToEnd (argEdits [index]);

      return true;
    }

    return false;
  }

  /**
   * A blank image draws the default icon at half opacity.
   */
  protected final boolean drawIconArg (final ArgDrawable drawable, final int index)
  {
    final ArgImage image = drawable.getImageArg (index);

    boolean transparent = ((image != null) && image.isBlank ());

    return drawIconArgAlpha (drawable, index, transparent ? 0.5f : 1.0f);
  }

  /**
   * Shows the image's drawable, or the theme's default icon when the image is null or blank, in a
   * centred square. Returns false if no drawable came back or loading threw.
   */
  protected final boolean drawIconArgAlpha (final ArgDrawable drawable, 
                                     final int index,
                                     final float alpha)
  {
    boolean isOk = true;

    final ArgImage image = drawable.getImageArg (index);

    try
    {
      boolean fromBitmap = false;

      if ((image != null) && !image.isBlank ())
      {
        fromBitmap = true;
      }

      Drawable icon = 
        fromBitmap 
          ? image.getDrawable (this, 128, 128)
          : AttrUtil.getDrawable (this, R.attr.iconIcon);

      if (icon != null)
      {
        // The base square is the ib_size dimension in pixels.
        int iconSize = getResources ().getDimensionPixelSize (R.dimen.ib_size);

        // getDimensionPixelSize already gives pixels
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (iconSize,
                                                      iconSize);

        // A drawable 128 px wide, or over 128 px high, gets a 128 dp square instead.
        if ((icon.getIntrinsicWidth () >= 128) ||
            (icon.getIntrinsicHeight () > 128))
        {
          lp.width = Utils.dpToPx (128);
          lp.height = lp.width;
        }

        lp.addRule (RelativeLayout.CENTER_IN_PARENT);

        icons [index].setLayoutParams (lp);

        icons [index].setImageDrawable (icon);
        icons [index].setAlpha (alpha);

        // A header-coloured background is drawn behind a transparent image only when the image
        // colour needs it and the theme allows it; 0 clears any background set by an earlier draw.
        if (fromBitmap &&
            image.hasTransparency () &&
            AttrUtil.needsBackground (image.getColour ()) &&
            AttrUtil.allowsBackground (this))
        {
          icons [index].setBackgroundColor (AttrUtil.getColour (this, R.attr.colourHeader));
        }
        else
        {
          icons [index].setBackgroundColor (0);
        }
      }
      else
      {
        isOk = false;
      }
    }
    catch (Exception e)
    {
      isOk = false;

      Logger.warn ("HasArgsEdit", "drawIconArg: failed to load parameter icon", e);
    }

    // Without an icon, the image's URI is shown as text in the value view.
    if (!isOk)
    {
      // no icon could be shown, just set label

      final Uri uri = image.getUri (this);

      if (uri != null)
      {
        argValueViews [index].setText (uri.toString ());
      }
    }

    return isOk;
  }

  /**
   * Checks each condition row in order and stops at the first failure, focusing the field at fault
   * and returning showError's result. The left side must be a variable name other than a bare "%",
   * unless allowNonVar lets a non-% text through. A binary operator needs a right side. With
   * noJava, the left side must also be supported, allowed if it is a Java variable, and not a
   * parameter variable.
   */
  protected final boolean validateConditions
    (final boolean noJava,
    final boolean allowNonVar)
  {
    for (int i = 0; i < conditionAnchor.getChildCount (); i++)
    {
      // Odd children are and/or rows and carry nothing to check.
      if ((i % 2) == 0)
      {
        final View conditionView = conditionAnchor.getChildAt (i);

        final TextView lhs = (TextView) conditionView.findViewById (R.id.lhs);
        final TextView rhs = (TextView) conditionView.findViewById (R.id.rhs);
        final Button op = (Button) conditionView.findViewById (R.id.op);

        final String lhsStr = Utils.getText (lhs);

        if (lhsStr.length () == 0)
        {
          lhs.requestFocus ();

          return Utils.showError (this, 1529);
        }
        else if (!lhsStr.startsWith ("%"))
        {
          if (!allowNonVar)
          {
            lhs.requestFocus ();

            return Utils.showError (this, 1529);
          }
        }
        else if (lhsStr.length () == 1)
        {
          lhs.requestFocus ();

          return Utils.showError (this, 1529);
        }
        else if (!VariableStore.isValidName (lhsStr))
        {
          lhs.requestFocus ();

          return Utils.showError (this, 1047, lhsStr);
        }

        // The operator is read back from its button label.
        final CompareOp co = compareOpOf (op);

        if (!PatternMatcher.isUnary (co) &&
            (Utils.getText (rhs).length () == 0))
        {
          rhs.requestFocus ();

          return Utils.showError (this, 958);
        }

        if (noJava)
        {
          if (!VariableStore.isSupported (lhsStr))
          {
            lhs.requestFocus ();

            return Utils.showError (this, 889, lhsStr);
          }

          if (VariableStore.isJavaVariable (lhsStr) && !VariableStore.javaAllowed (lhsStr))
          {
            lhs.requestFocus ();

            return Utils.showError (this, 830);
          }

          if (VariableStore.isParamVariable (lhsStr))
          {
            lhs.requestFocus ();

            return Utils.showError (this, 1426, Utils.getText (conditionLabel));
          }
        }
      }
    }

    return true;
  }

  /**
   * Flips variable entry. Turning it on for a non-blank image argument (type 4) returns its URI
   * string; turning it off for one clears both its text and its image. Otherwise null is returned.
   */
  protected final String toggleArg (final ArgDrawable drawable, final int index)
  {
    argIsVariable [index] = !argIsVariable [index];

    String uriString = null;

    if (argIsVariable [index])
    {
      if (drawable.getArgType (index) == 4)
      {
        if (!drawable.getImageArg (index).isBlank ())
        {
          Uri uri = drawable.getImageArg (index).getUri (this);
          uriString = (uri != null) ? uri.toString () : null;
        }
      }
    }
    else
    {
      if (drawable.getArgType (index) == 4)
      {
        // clear the text itself
        argEdits [index].setText ("");
        drawable.getImageArg (index).clear ();
      }
    }

    return uriString;
  }

  /**
   * The argument's frame is shown when any of its seekbar, edit, spinner or value text is visible,
   * and is GONE otherwise.
   */
  public final void updateArgVisibility (int index)
  {
    boolean show = ((argSeekBars [index] != null) && (argSeekBars [index].getVisibility () == View.VISIBLE)) ||
                 ((argEdits [index]  != null) && (argEdits [index].getVisibility () == View.VISIBLE)) ||
                 ((spinners [index] != null) && (spinners [index].getVisibility () == View.VISIBLE)) ||
                 ((argValueViews [index] != null) && (argValueViews [index].getVisibility () == View.VISIBLE));

    frames [index].setVisibility (show ? View.VISIBLE : View.GONE);
  }

  protected final void setArgLines (int index, int lineCount)
  {
    // With a line count over 2 the field grows to 999 lines and then scrolls. For
    // example, 2 gives 2 lines and 3 gives 999.
    final int MaxLines = 999;

    // edittext will grow to this many lines and then scroll

    argEdits [index].setMaxLines (lineCount > 2 ?
                                   MaxLines :
                                   lineCount);
  }

  /**
   * Each parameter with a help resource gets a visible help button that opens that help; the rest
   * are hidden. Requires rows built with bit 0x10000 for every parameter.
   */
  public final void setHelpButtons (final Context context, final ParamMeta pm)
  {
    for (int i = 0; i < pm.size (); i++)
    {
      if (pm.getHelpRes (i) != -1)
      {
        final int labelResId = pm.getLabel (i);
        final int categoryResId = pm.getHelpRes (i);

        helpButtons [i].setVisibility (View.VISIBLE);

        helpButtons [i].setOnClickListener (new HelpClickListener 
        (
          this,
          labelResId,
          categoryResId 
        ));
      }
      else
      {
        helpButtons [i].setVisibility (View.GONE);
      }
    }
  }

  /**
   * Rebuilds the condition rows from the drawable, without fade-ins. The operator joining
   * conditions j-1 and j is stored at j-1.
   */
  public final void setConditions (ArgDrawable drawable)
  {
    conditionAnchor.removeAllViews ();

    if (drawable.hasConditions ())
    {
      SourceWrapper scl = drawable.conditions ();

      for (int j = 0; j < scl.size (); j++)
      {
        final SourceFactory source = (SourceFactory) scl.get (j);
        final BoolOp bop = (j > 0) ? scl.getBoolOp (j - 1) : null;

        addConditionLayout (source, bop, false);
      }

      regroupBoolButtons ();
      updateRemoveButtons ();
    }

    // Runs even with no conditions, so an emptied anchor is hidden.
    updateVisibility ();
  }

  /**
   * Condition fields are recognised by the "lhs" and "rhs" tags set in addConditionLayout.
   */
  protected final boolean isConditionView (final View view)
  {
    final boolean isConditionView;

    if (view != null)
    {
      final String tag = tagOf (view);

      isConditionView = tag.startsWith ("lhs") || tag.startsWith ("rhs");
    }
    else
    {
      isConditionView = false;
    }

    return isConditionView;
  }

  /**
   * Lists every available locale that has both a language and a country, as "language-COUNTRY"
   * codes, with a filterable list of display names in the same order.
   */
  public final void chooseLocale (int argIndex)
  {
    argIndex = argIndex;

    List <String> codes = new ArrayList <String> ();
    List <String> displayStrings = new ArrayList <String> ();

    for (Locale l : Locale.getAvailableLocales ())
    {
      String language = l.getLanguage ();
      String country = l.getCountry ();

      if (!TextUtils.isEmpty (language) && !TextUtils.isEmpty (country))
      {
        codes.add (language + "-" + country);
        displayStrings.add (l.getDisplayLanguage () + " / " + 
                           l.getDisplayCountry ());
      }
    }

    // LocaleHandler maps the chosen position to codes, which parallels displayStrings.
    ChoiceDialogBuilder.create (this, 
                           new LocaleHandler (this, argIndex, codes), 
                           198)
                       .setItems (displayStrings).enableFilter ().show (this);

  }

  /**
   * Drops references to views and data once the activity is destroyed; any helper called after
   * this would meet nulls.
   */
  @Override
  public void onDestroy ()
  {
    super.onDestroy ();

    conditionLabel = null;
    conditionLayout = null;
    varButton = null;
    javaObjectButton = null;
    conditionAnchor = null;
    addButton = null;
    prefs = null;
    res = null;
    dialog = null;
    varNames = null;

    argRows = null;
    frames = null;
    argSeekBars = null;
    labels = null;
    argEdits = null;
    argValueViews = null;
    argCheckBoxes = null;
    spinners = null;
    iconFrames = null;
    icons = null;
    argTestButtons = null;
    helpButtons = null;
    plusButtons = null;
    minusButtons = null;
    resetButtons = null;
    chooseButtons = null;
    varButtons = null;
    problemIcons = null;
  }

  /**
   * Copies the edit text into the image argument only when the argument is in variable entry.
   */
  protected final void storeTextArg (final ArgDrawable drawable, final int index)
  {
    if (argIsVariable [index])
    {
      drawable.getImageArg (index).setText (Utils.getText (argEdits [index]));
    }
  }

  /**
   * Needs a spinner built with bit 0x40 at this index.
   */
  protected final int getSpinnerIndex (int index)
  {
    return spinners [index].getSelectedItemPosition ();
  }

  /**
   * Stores the edit's text as the integer argument's variable, whatever the variable entry flag
   * says.
   */
  protected final void storeValue (final ArgDrawable drawable, final int index)
  {
    final String value = Utils.getText (argEdits [index]);

    drawable.getIntArg (index).setVariable (value);
  }

  /**
   * Without a super call, the framework's restore of view state is skipped; the fields are
   * restored in onCreateWithLayout instead.
   */
  @Override
  public void onRestoreInstanceState (final Bundle state)
  {
  }

  protected final boolean isBeginner ()
  {
    return Settings.isBeginnerMode (prefs);
  }

  /**
   * Counts the and/or buttons at each operator level, then places every button with those counts.
   * Each change to any operator or row can shift the others, which is why the whole list is walked
   * each time.
   */
  protected final void regroupBoolButtons ()
  {
    // regenerate boolean button locations.  and/or positions can only be
    // figured out by traversing the complete list

    List <Button> boolButtons = new ArrayList <Button> ();

    int count = conditionAnchor.getChildCount ();

    for (int i = 0; i < count; i++)
    {
      if ((i % 2) == 1)
      {
        boolButtons.add ((Button) conditionAnchor.getChildAt (i).findViewById (R.id.bool));
      }
    }

    // One slot per operator, indexed by level from positionOf.
    int [] boolCounts = new int [BoolOp.values ().length];

    for (Button b : boolButtons)
    {
      boolCounts [SourceWrapper.positionOf (boolOpFor (b))]++;
    }

    for (Button b : boolButtons)
    {
      positionButton (b, boolCounts);
    }
  }

  /**
   * ChoiceHandler writes the chosen item into the argument at argIndex; the action value is not
   * used.
   */
  protected final void showChoiceDialog (final int action)
  {
    ChoiceDialogBuilder.create (this, 
                           new ChoiceHandler (this, action),
                           198)
                        .setItems (Choices.items)
                        .show (this);
  }

  protected final void setConditionLabel (final int resId)
  {
    conditionLabel.setText (StringResources.getString (this, resId));
  }

  /**
   * False when conditions were never bound or none are present.
   */
  protected final boolean hasConditions ()
  {
    return (conditionAnchor != null) && conditionAnchor.getChildCount () > 0;
  }

  /**
   * The section follows containerVisibility, while the anchor and its buttons are GONE when there
   * are no rows. For example, VISIBLE with 0 rows shows the section but hides the anchor.
   */
  public final void updateVisibility ()
  {
    final int visibility = 
      conditionAnchor.getChildCount () == 0 ? View.GONE : containerVisibility;

    conditionLayout.setVisibility (containerVisibility);
    conditionAnchor.setVisibility (visibility);
    varButton.setVisibility (visibility);
    if (javaObjectButton != null)
    {
      javaObjectButton.setVisibility (visibility);
    }
  }

  /**
   * Takes effect on the next updateVisibility call.
   */
  protected final void setContainerVisibility (final int visibility)
  {
    this.containerVisibility = visibility;
  }

  /**
   * Returns null when there are no rows, not an empty wrapper.
   */
  protected final SourceWrapper getConditions ()
  {
    SourceWrapper scl = null;

    int count = conditionAnchor.getChildCount ();

    if (count > 0)
    {
      scl = new SourceWrapper ();

      // index counts conditions read so far, so the and/or row after condition 0 (child 1) is
      // stored as operator 0.
      for (int i = 0, index = 0; i < count; i++)
      {
        final ViewGroup conditionLayout = 
          (ViewGroup) conditionAnchor.getChildAt (i);

        if ((i % 2) == 0)
        {
          final TextView lhs = (TextView) conditionLayout.findViewById (R.id.lhs);
          final TextView rhs = (TextView) conditionLayout.findViewById (R.id.rhs);
          final Button op = (Button) conditionLayout.findViewById (R.id.op);

          scl.addCondition (new SourceFactory (compareOpOf (op),
                                         Utils.getText (lhs),
                                         Utils.getText (rhs)));
          index++;
        }
        else
        {
          final Button bb = (Button) conditionLayout.findViewById (R.id.bool);

          scl.setBoolOp (index - 1, boolOpFor (bb));
        }
      }
    }

    return scl;
  }

  // --- listeners and handlers of the argument rows and the condition editor

  /** Removes a condition row and its bool row once their fade-out has ended. */
  static class FadeOutCallback implements Animation.AnimationListener
  {
    private final HasArgsEdit edit;
    private final int condIndex, boolIndex;

    FadeOutCallback (HasArgsEdit edit, int condIndex, int boolIndex)
    {
      this.edit = edit;
      this.condIndex = condIndex;
      this.boolIndex = boolIndex;
    }

    public void onAnimationStart (Animation animation) {}

    public void onAnimationRepeat (Animation animation) {}

    /**
     * The indices were fixed when the fade started and are used unchanged at its end.
     */
    public void onAnimationEnd (Animation animation)
    {
      removeViewsAt (edit, condIndex, boolIndex);
    }
  }

  /** Shows a new condition row when its fade-in starts. */
  static class FadeInCallback implements Animation.AnimationListener
  {
    private final ViewGroup row;

    FadeInCallback (HasArgsEdit edit, ViewGroup row)
    {
      this.row = row;
    }

    /**
     * The row is shown as its fade-in begins.
     */
    public void onAnimationStart (Animation animation)
    {
      row.setVisibility (View.VISIBLE);
    }

    public void onAnimationRepeat (Animation animation) {}

    public void onAnimationEnd (Animation animation) {}
  }

  /** An and/or button: offers the bool operators. */
  static class BoolButtonClickListener implements View.OnClickListener
  {
    private final HasArgsEdit edit;
    private final Button button;

    BoolButtonClickListener (HasArgsEdit edit, Button button)
    {
      this.edit = edit;
      this.button = button;
    }

    public void onClick (View v)
    {
      showBoolOpChooser (edit, button);
    }
  }

  /** The chosen bool operator (message what = its ordinal) labels the button, then the buttons move to their levels. */
  static class BoolOpHandler extends Handler
  {
    private final HasArgsEdit edit;
    private final Button button;

    BoolOpHandler (HasArgsEdit edit, Button button)
    {
      this.edit = edit;
      this.button = button;
    }

    /**
     * msg.what is the chosen position, used as the operator ordinal; other buttons may move with
     * the new count.
     */
    @Override
    public void handleMessage (Message msg)
    {
      edit.setBoolOpLabel (button, msg.what);
      edit.regroupBoolButtons ();
    }
  }

  /**
   * A condition row's remove button: removes that row and its neighbouring and/or row.
   */
  static class RemoveConditionClickListener implements View.OnClickListener
  {
    private final HasArgsEdit edit;
    private final ViewGroup row;

    RemoveConditionClickListener (HasArgsEdit edit, ViewGroup row)
    {
      this.edit = edit;
      this.row = row;
    }

    public void onClick (View v)
    {
      removeConditionLayout (edit, row);
    }
  }

  /** A condition's operator button: offers the compare operators. */
  static class CompareOpClickListener implements View.OnClickListener
  {
    private final HasArgsEdit edit;
    private final Button op;
    private final TextView rhs;

    CompareOpClickListener (HasArgsEdit edit, ViewGroup row, Button op, TextView rhs)
    {
      this.edit = edit;
      this.op = op;
      this.rhs = rhs;
    }

    public void onClick (View v)
    {
      edit.showCompareOpChooser (op, rhs);
    }
  }

  /** The chosen compare operator (what = ordinal) labels the button; a unary one hides the right side. */
  static class CompareOpHandler extends Handler
  {
    private final HasArgsEdit edit;
    private final Button op;
    private final TextView rhs;

    CompareOpHandler (HasArgsEdit edit, Button op, TextView rhs)
    {
      this.edit = edit;
      this.op = op;
      this.rhs = rhs;
    }

    @Override
    public void handleMessage (Message msg)
    {
      // msg.what is the chosen position in the chooser's list, used as the ordinal.
      final CompareOp co = CompareOp.values () [msg.what];

      edit.setCompareOpText (op, co);
      rhs.setVisibility (PatternMatcher.isUnary (co) ? View.INVISIBLE : View.VISIBLE);
    }
  }

  /** A task variable picked from the store's list goes into argument index. */
  static class VarChooserHandler extends Handler
  {
    private final HasArgsEdit edit;
    private final int index;

    VarChooserHandler (HasArgsEdit edit, boolean internal, int index)
    {
      this.edit = edit;
      this.index = index;
    }

    @Override
    public void handleMessage (Message msg)
    {
      // The name is read from the store's list at handling time by the chosen position.
      final String name = (String) edit.getTaskStore ().getVariables ().get (msg.what);

      Utils.setText (edit.argEdits [index], name);
      Utils.moveCursorToEnd (edit.argEdits [index]);
    }
  }

  /** A variable picked from the list (message obj = its name) goes in at the cursor of the focused edit. */
  static class VariableListHandler extends Handler
  {
    private final HasArgsEdit edit;
    private final ArgDrawable drawable;

    VariableListHandler (HasArgsEdit edit, boolean internal, ArgDrawable drawable, boolean interactive, int request)
    {
      this.edit = edit;
      this.drawable = drawable;
    }

    @Override
    public void handleMessage (Message msg)
    {
      final EditText target = edit.findFocusedEdit (drawable);

      if (target != null)
      {
        // Replaces the selection with the chosen name; a -1 selection is clamped to 0, so the name
        // goes in at the start.
        target.getText ().replace (Math.max (target.getSelectionStart (), 0),
                                   Math.max (target.getSelectionEnd (), 0),
                                   (String) msg.obj);
      }
    }
  }

  /** The chosen locale's code ("language-COUNTRY") goes into argument argIndex. */
  static class LocaleHandler extends Handler
  {
    private final HasArgsEdit edit;
    private final int argIndex;
    private final List <String> codes;

    LocaleHandler (HasArgsEdit edit, int argIndex, List <String> codes)
    {
      this.edit = edit;
      this.argIndex = argIndex;
      this.codes = codes;
    }

    @Override
    public void handleMessage (Message msg)
    {
      Utils.setText (edit.argEdits [argIndex], codes.get (msg.what));
    }
  }

  /** The chosen Choices item goes into the argument being edited. */
  static class ChoiceHandler extends Handler
  {
    private final HasArgsEdit edit;

    ChoiceHandler (HasArgsEdit edit, int action)
    {
      this.edit = edit;
    }

    @Override
    public void handleMessage (Message msg)
    {
      // Reads argIndex when the choice arrives, not when the dialog was opened.
      Utils.setText (edit.argEdits [edit.argIndex], Choices.items [msg.what]);
    }
  }

  /** Sets the item listener on the first count spinners, once they are laid out. */
  static class SpinnerListenerSetter implements Runnable
  {
    private final HasArgsEdit edit;
    private final int count;
    private final AdapterView.OnItemSelectedListener listener;

    SpinnerListenerSetter (HasArgsEdit edit, int count, AdapterView.OnItemSelectedListener listener)
    {
      this.edit = edit;
      this.count = count;
      this.listener = listener;
    }

    /**
     * Runs on the UI thread when the post to spinners[0] is handled.
     */
    public void run ()
    {
      for (int i = 0; i < count; i++)
      {
        edit.spinners [i].setOnItemSelectedListener (listener);
      }
    }
  }

  /** A touch on the scrolled argument list takes the keyboard away from the focused edit. */
  static class ArgTouchListener implements View.OnTouchListener
  {
    private final HasArgsEdit edit;

    ArgTouchListener (HasArgsEdit edit)
    {
      this.edit = edit;
    }

    /**
     * Only the press that starts a touch hides the keyboard.
     */
    public boolean onTouch (View v, MotionEvent event)
    {
      final View focus = edit.getCurrentFocus ();

      if ((event.getAction () == MotionEvent.ACTION_DOWN) && (focus != null))
      {
        ((InputMethodManager) edit.getSystemService (Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow (focus.getWindowToken (), 0);
      }

      // Returning false leaves the touch to the view's own handling, such as scrolling.
      return false;
    }
  }

  /** When the scene has been laid out, its picture becomes the icon of argument index. */
  static class SceneLayoutCallback implements Runnable
  {
    private final HasArgsEdit edit;
    private final Scene scene;
    private final int index;

    SceneLayoutCallback (HasArgsEdit edit, Scene scene, int index)
    {
      this.edit = edit;
      this.scene = scene;
      this.index = index;
    }

    public void run ()
    {
      final View view = scene.getView ();
      // Each side is at least 1 pixel, because Bitmap.createBitmap rejects a zero width or height.
      final Bitmap bitmap = Bitmap.createBitmap (Math.max (view.getWidth (), 1), Math.max (view.getHeight (), 1),
                                                 Bitmap.Config.ARGB_8888);

      view.draw (new Canvas (bitmap));
      edit.icons [index].setImageBitmap (bitmap);
    }
  }
}
