/*
 * Edits one task in a MacroEditView and lets the user run, stop or step it through ExecuteService
 * with two icons. onStart binds the service, and 300 ms later DelayedHandler adopts a running
 * instance of the edited task if one exists. onStop and onDestroy cancel any run started from a
 * selection, remove the listener and unbind. A run started here may be a copy reduced to the
 * selected actions: taskId is -1 until ExeEventHandler takes the run id from the first event it
 * hears, and savedIndexList maps the copy's action indices back to the editor. Back and Home save
 * and finish with the task id as the result, while Cancel finishes without saving.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.List;

public class MacroEdit extends MyActivity implements View.OnClickListener
{
	ImageView runIcon, stepIcon;
	MacroEditView editView;
	/**
	 * Non-null only between a successful bind in onStart and releaseService; a failed bind sets it
	 * back to null.
	 */
	ServiceBinding serviceBinding = null;
	private ExeEventListener exeEventListener = null;
    /**
     * Null means no run is followed, -1 means a run was started here and its id is not yet known,
     * and any other value is the followed run id.
     */
    Integer taskId = null;
    /**
     * Element i is the editor index of action i in the reduced copy being run; it stays null when
     * the whole task runs.
     */
    List savedIndexList = null;//eg for sel exec

	/**
	 * A run started from a selection is cancelled while the service is still connected. Only then
	 * is the listener removed and the service unbound, because both steps need the connection.
	 */
	private void releaseService()
	{
		// a task started from a selection is cancelled
        if (hasTaskId() && !Utils.isEmpty(savedIndexList))
		{
			cancelCurrentTask();
			Utils.showMessage(this, 1627);
        }	

        removeExeListener();

    	if (isServiceBound())
		{
			Logger.log("MacroEdit", "unbind exe service" );

			serviceBinding.unbind();
			serviceBinding = null;
    	}
	}

	/**
	 * Type 0 steps and type 1 runs or stops; argument is the priority, either 100 from a plain
	 * click or the value picked in the priority dialog.
	 */
	private void doServiceAction(int type, int argument)
	{
		Logger.log("MacroEdit", "do service action " + type + " / " + argument );

		switch (type)
		{
		default: break;
		case 1: onActionRequested(argument); break;
		// The icons are disabled at once on the current thread, and they come back through the
		// next execution event or through clearTaskState.
		case 0:
			// STEP or NEXT icon pressed
			postStateUpdate(false, false, false);

			if (Settings.isHaptic(this) && stepIcon != null)
				stepIcon.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

			// A followed run is stepped in place; with no followed run, a new stepped run starts
			// at the given priority.
			if (hasTaskId())
			{			
				ExecuteService es = getExecuteService();

				if (es != null)
				{
					Logger.log("MacroEdit", "do step: task ID: " + taskId);

					int flags = es.getTaskFlags(taskId);
					// A run paused at a step is released to go on, and a run going freely is
					// switched into stepped mode and then resumed.
					boolean isStepping = ((flags & ExecuteService.FLAG_STEP_PAUSED) > 0);

					if (isStepping)
						es.endStep(taskId, false); 	// exit a step - keep going
					else
					{			
						Logger.log("MacroEdit", "not stepping, switch to stepped" );

						es.setStepped(taskId, true);			// switch to stepped
						es.resumeStepped();			// continue from stepped
					}
				}
			}
			else
				startExecution(true, argument);

			break;
		}
	}


	/**
	 * A null Boolean leaves that property unchanged. When onUIThread is false, the runnable runs
	 * directly on the caller's thread.
	 */
	private void postStateUpdate(Boolean clickable, Boolean enabled, boolean onUIThread)
	{
		Runnable r = new StateUpdateRunnable(this, clickable, enabled);
		if (onUIThread) runOnUiThread(r);
		else r.run();
	}

	// always posts to the UI thread
	private void postStateUpdateFromListener(Boolean clickable, Boolean enabled, boolean onUIThread, String reason)
	{
		postStateUpdate(clickable, enabled, true);
	}

	private void showError(String s)
	{		
		String es = StringResources.getString(this, 376);
		Utils.showMessageText(this, es + ": " + s);
	}

	/**
	 * The type is passed through PrioritySelectListener to doServiceAction, so 0 steps and 1 runs
	 * or stops.
	 */
	private void showPrioritySelect(int type)
	{
		ValueSelector selector = new ValueSelector(this);
		selector.createDialog(R.string.ppselect_text_priority, 100, 0, 100, new PrioritySelectListener(this, type, selector)).show();
	}

	/**
	 * Setting a long-click listener also makes the view long-clickable. Disabling only clears
	 * long-clickable, so the listeners stay but get no long presses.
	 */
	private void setLongClickActions(boolean enable)
	{
		if (enable)
		{
			if (runIcon != null)
				runIcon.setOnLongClickListener(new StopLongClickListener(this));
			if (stepIcon != null)
				stepIcon.setOnLongClickListener(new StepLongClickListener(this));
		}
		else
		{
			if (runIcon != null)
				runIcon.setLongClickable(false);
			if (stepIcon != null)
				stepIcon.setLongClickable(false);
		}
	}

	private void startExecution(boolean isStepping, int priority)
	{
  		// remove unselected actions from the exe list and save their indices
        Task task = editView.getTask();

        // Run state is cleared before any copy is taken, so the copy starts clean as well.
        task.clearRunState();

		boolean fromSel = editView.hasSelection();
        if (fromSel) 
        {
        	List list = editView.getSelection();
        	// Only a partial selection reduces the task. For example, with 5 actions and selection
        	// [1, 3], the copy keeps actions 1 and 3 and savedIndexList becomes [1, 3]. A
        	// selection of every action runs the full task.
        	if (!Utils.isEmpty(list) && list.size() < task.getActionCount())
        	{
        		savedIndexList = list;

	        	// take copy of task and remove unselected actions
	            task = task.copy();
	            // The loop walks backwards so that each removal leaves the indices still to be
	            // checked unchanged.
	            for (int i = task.getActionCount()-1; i >= 0; i--)
	            	if (!list.contains(i))
	            		task.removeAction(i);       		
        	}
        	// The selection is cleared in either case.
        	editView.clearSelection();
   	    }

        task.setPriority(priority);

        // The listener must be registered before startTask, because the first event it hears
        // supplies the run id.
        if (setupExeListener())
		{
			int myPriority = 9;

			// This value is passed to startTask as the starting value; a stepped run uses 25 and a
			// plain run uses 9.
			if (isStepping) myPriority = 25;

			ExecuteService.startTask(this, task, myPriority, -1, -1, null, null, "ui", null);
			this.taskId = -1;
		}
		else
			showError("no service");
	}

	/**
	 * The editor is finished and the activity left only if the save succeeds and at least one
	 * action exists. Otherwise warning 506 is shown and false is returned.
	 */
	private boolean doSaveAndExit(boolean canShowError)
	{
		// returns 'done'

		boolean done = editView.save(false);
		if (done)
		{
			if (editView.getNumActions() > 0)
			{
				editView.finishEdit(-1);
				finishWithResult();
			}
			else
			{
				Utils.showWarning(this, 506);
				done = false;
			}
			
		}
		Logger.log("MacroEdit", "doSaveAndExit done: " + done);
		
		return done;
	}

	// maps an action index of the executed (possibly reduced) task back to the edited task
	private int mapActionIndex(int index, int eventType)
	{
		// Without a saved list the index passes through unchanged. With [1, 3], index 0 maps to 1,
		// index 1 maps to 3, and index 2 (one past the end) maps to -1. Index 5 also maps to -1,
		// and it is reported as a failure unless the event ends the run.
		if (!Utils.isEmpty(savedIndexList))
		{
			if (index == savedIndexList.size())
				index = -1;
			else if (index >= savedIndexList.size())
			{
				if (eventType != ExecuteService.EVENT_TASK_STOPPED && eventType != ExecuteService.EVENT_TASK_DONE)
					trackFailure("mapAction: bad index " + index + ", max " + savedIndexList.size());
				index = -1;
			}
			else
				index = (Integer) savedIndexList.get(index);
		}
		return index;
	}

	/**
	 * Works as a toggle: a followed run is stopped, or else a non-stepped run starts at the given
	 * priority.
	 */
	private void onActionRequested(int priority)
	{	
		if (hasTaskId()) stopTask(); 
		else startExecution(false, priority);
	}

	/**
	 * Listener code can call this off the UI thread, so the message is shown through
	 * runOnUiThread.
	 */
	private void trackFailure(String m) 
	{		
		Logger.error("MacroEdit", "tracking failure: " + m );
		runOnUiThread(new TrackingFailureRunnable(this, m));
	}

	// always refreshes on the UI thread
	private void refreshEditorFromListener(boolean onUIThread)
	{
		refreshEditor(true);
	}

	private void refreshEditor(boolean onUIThread)
	{
		Runnable r = new EditorRefreshRunnable(this);
		if (onUIThread) 
			runOnUiThread(r);
		else
			r.run();
	}


	// --------------- task validation


    final boolean validateTask()
    {
		// check we have some actions, and whether any action uses variables
		Task task = editView.getTask();
		// A task that is missing or has no actions gets the same warning 506 as a save with no
		// actions.
		if (task == null || task.getActionCount() == 0)
		{
			Utils.showWarning(this, 506);
			return false;
		}

		// check vars

        boolean someVars = false;
        for (TaskAction action : task.getActions())
        	if (VariableStore.usesVariables(action, true)) { someVars = true; break; }
        
		if (someVars)
		{
			// When showTip returns true, validation fails and the click starts nothing.
			if (AppUtil.showTip(this, 1, 1851, 1))
			{
				
				return false;
			}
			
		}

		return true;

	}

	private boolean isSteppedFlags(int flags)
	{
		return (flags & ExecuteService.FLAG_STEPPED) > 0;
	}

	/**
	 * The result set here, with the editor's task id under "taskidr", replaces the RESULT_CANCELED
	 * set in onCreate.
	 */
	final void finishWithResult()
	{
		int tid = editView.getTaskId();
    
		Intent intent = new Intent();
		intent.putExtra("taskidr", tid);
		MyActivity.setActivityResult(this, RESULT_OK, intent);
		finish();
	}

	// picks up a running instance of the edited task
	private void acquireExistingTask()
	{
		if (!isServiceConnected())
			Logger.log("MacroEdit", "acquireExistingTask: no service");
		else
		{
			ExecuteService es = getExecuteService();
			// Among the listed run ids, the first whose macro id equals the edited task's id is
			// adopted; if none matches, the method returns without changes.
			List ids = es.getTaskIds(16, false);
			int macroId = editView.getTaskId();

			if (!Utils.isEmpty(ids))
			{
				Iterator iterator = ids.iterator();
				int id;
				do
				{
					if (!iterator.hasNext())
						return;
					id = (Integer) iterator.next();
				} while (es.getMacroId(id) != macroId);

				int actionIndex = es.getActionIndex(id);
				taskId = id;

				// FLAG_INDEX_IS_NEXT marks the index as the action about to run rather than the
				// one running.
				if ((es.getTaskFlags(id) & ExecuteService.FLAG_INDEX_IS_NEXT) > 0)
					editView.setNextAction(actionIndex);
				else
					editView.setCurrentAction(actionIndex);

				// The run's per-action states are copied into the edited task so that the editor
				// shows progress made before this activity started.
				ActionState[] states = es.getActionStates(id, actionIndex);
				if (states != null)
				{
					Task task = editView.getTask();
					for (int i = 0; i < states.length; i++)
						task.setActionState(i, states[i]);
				}

				editView.setRunState(false, false);
				refreshEditor(false);
				// The listener is added last, after taskId is set, so its events are matched
				// against this run id.
				setupExeListener();
			}
		}
	}

	//------------- execution

   	private boolean isServiceBound()
   	{
   		return serviceBinding != null;
   	}
   	
   	final boolean isServiceConnected()
   	{
   		return isServiceBound() && serviceBinding.isConnected();
   	}

   	/**
   	 * Clears both action markers (-1) and all action run states, then redraws on the current
   	 * thread.
   	 */
   	private void resetEditState()
	{
		editView.setCurrentAction(-1);
		editView.setNextAction(-1);
		editView.getTask().clearRunState();
        editView.refreshDisplay();
	}

   	/**
   	 * Requires a taskId; without a connected service nothing is cancelled.
   	 */
   	private void cancelCurrentTask()
	{
		if (isServiceConnected())
		{
			ExecuteService es = getExecuteService();
			es.cancelTask(es.getTaskEntry(taskId), false, true);
		}
	}

	/**
	 * The listener is removed before cancelling, so ExeEventHandler does not handle this cancel's
	 * end event; the state is cleared here directly instead.
	 */
	final void stopTask()
	{	
		if (hasTaskId())
		{
			// Stop current task of interest (the task being viewed is currently executing)

			// get rid of exe listener
			removeExeListener();
	
			cancelCurrentTask();

			clearTaskState();
		}
		
		resetEditState();
		
	}

	/**
	 * Set to -1 by startExecution until the first event is heard.
	 */
	private boolean isAwaitingTaskId()
	{
		return hasTaskId() && taskId.intValue() == -1;
	}

	/**
	 * Forgets the run and the selection mapping, marks the editor as not running, and re-enables
	 * the icons on the current thread.
	 */
	private void clearTaskState()
	{
		taskId = null;
    
        savedIndexList = null;

		editView.setRunState(false, false);
		refreshEditor(false);
		postStateUpdate(true, true, false);
	}

    final ExecuteService getExecuteService()
    {
    	return serviceBinding == null ? null : (ExecuteService) serviceBinding.getService();
    }


   	/**
   	 * Needs a connected service. Otherwise the field keeps its listener.
   	 */
   	final void removeExeListener()
    {
    	if (isServiceBound() && isServiceConnected() && exeEventListener != null)
        {
    		Logger.log("MacroEdit", "remove exe listener");

    		getExecuteService().removeListener(exeEventListener);
    		exeEventListener = null;
        }
    }

	final boolean hasTaskId()
	{
		return taskId != null;
	}
	
	/**
	 * Each call with a service creates and adds a new handler. The return value reports whether a
	 * listener field is set.
	 */
	final boolean setupExeListener()
	{
		ExecuteService es = getExecuteService();
		if (es == null)
            Logger.warn("MacroEdit", "setupExeServiceEventListener: no service");
		else
		{
			exeEventListener = new ExeEventHandler(this);
			es.addListener(exeEventListener);
		}

		return exeEventListener != null;
	}

    public final boolean isTaskId(int tid) { return taskId != null && taskId == tid; }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		editView.handleActivityResult(requestCode, resultCode, data);
	}

    /**
     * Back saves instead of simply leaving, and if the save fails the activity stays open.
     */
    @Override
    public void onBackPressed()
	{
		doSaveAndExit(false);
    }

	public void onClick(View view)
	{
		// Clicks do nothing in selection mode or while an icon is disabled. Both icons validate
		// the task first and use priority 100.
		if (!editView.inSelMode)
		{
			if (stepIcon.equals(view) && stepIcon.isEnabled())
			{
				if (validateTask())
				{
					// step icon
					doServiceAction(0, 100);
				}
			}
			else if (runIcon.equals(view) && runIcon.isEnabled())
			{
				if (validateTask())
				{
					// stop icon
					doServiceAction(1, 100);
				}
			}
		}
	}

	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		// The result is canceled until finishWithResult replaces it.
		MyActivity.setActivityResult(this, RESULT_CANCELED, null);
		// the plugin actions it lists are named as installed now
		CodeNames.refresh(getPackageManager());

		editView = new MacroEditView(this);
		editView.setId(R.id.root_layout);
		setContentView(editView);

		runIcon = (ImageView) findViewById(R.id.image_left_one);
        runIcon.setOnClickListener(this);
        runIcon.setVisibility(View.VISIBLE);
        Utils.setImageIcon(this, runIcon, 2082, true);

		stepIcon = (ImageView) findViewById(R.id.image_left_two);
        stepIcon.setOnClickListener(this);
        stepIcon.setVisibility(View.VISIBLE);
        stepIcon.setImageResource(AttrUtil.getResourceId(this, R.attr.iconAVNext));

		refreshEditor(false);

		ActionBarUtil.setup(this, true);
		
		Bundle bundle = getIntent().getExtras();
		
		int mtype;
		boolean stopSelected;
		
		Task originalTask = null;
		// Extras are read here: "tid" is the task id, "amt", "son", "name" and "actioncode". After
		// recreation, "amac" restores the edited task and "sti" replaces the id.
		int tid = bundle.getInt("tid", -1);
		
		mtype = bundle.getInt("amt", -1);
		stopSelected= bundle.getBoolean("son"); 

		Bundle restoreTaskBundle = null;

		if (savedState != null)
		{
			if (savedState.containsKey("amac"))
			{
				// restore
				restoreTaskBundle = savedState.getBundle("amac");
				if (restoreTaskBundle == null)
					Logger.warn("MacroEdit", "restore bundle null");
				else
					originalTask = new Task(new BundleReader(restoreTaskBundle));
			}
			
			if (savedState.containsKey("sti"))
				tid = savedState.getInt("sti");

		}		
	
		Logger.log("MacroEdit", "start task ID: " + tid + " stop selected: " + stopSelected + " mtype: " + mtype);
		Logger.log("MacroEdit", "have restore: " + (originalTask != null));

		String title = StringResources.getString(this, 1933);	
		getActionBar().setTitle(title);

		
		// Bit 1 follows "son" and bit 2 is set when "amt" was given; bits 4 and 8 are always set.
		int flags = (stopSelected ? 1 : 0) | (mtype != -1 ? 2 : 0) | 4 | 8;
		ActionListener listener = new ActionListener(this);
		editView.setup(this, listener, -1, flags);

		boolean hasName = bundle.containsKey("name");
		String newTaskName = bundle.getString("name");

		// On recreation with neither a restored task nor an id, the editor is left as built.
		// Otherwise a new task is created when nothing identifies one, a typed task is created
		// when "amt" and "name" are both given, and in every other case the restored task or the
		// id is loaded.
		if (savedState == null || restoreTaskBundle != null || tid != -1)
		{
			if (tid == -1 && originalTask == null && mtype == -1)
				editView.createTask(newTaskName);
			else if (tid == -1 && originalTask == null && hasName)
				editView.createTypedTask(newTaskName);
			else
				editView.setTask(originalTask, tid);
		}		

		if (bundle != null && bundle.containsKey("actioncode"))
		{
			// pending action code
			int actionCode = bundle.getInt("actioncode");
			// The extra is removed from the intent, so a recreated activity, which gets the same
			// intent, does not apply the code again.
			getIntent().removeExtra("actioncode");
			
			editView.handleActionCode(actionCode);		
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
    	
        // This call also covers the case where onStop did not release the service.
        releaseService();

		if (editView != null)
		{
			editView.destroy();
			editView = null;
		}
		runIcon = stepIcon = null; 

		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The editor gets the first chance at each item. Home saves and exits, and item 1, the
		// Cancel item added in onPrepareOptionsMenu, finishes without saving.
		if (!editView.handleOptionsItem(item, "activity_taskedit.html"))
		{
			switch (item.getItemId())
			{
			
  			// back
            case android.R.id.home:
                // save instead
                doSaveAndExit(false);
                break;
       

			// cancel
			case (1):
				finish();
				break;
			}
		}

		return true;
	}

    @Override
    protected void onPause()
	{
		super.onPause();

		editView.pause();
	
	}
	
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt on every prepare, and ActionListener invalidates it whenever the
		// editor changes the task.
		menu.clear();
		ActionBarUtil.addCancelItem(this, 1, menu);

		editView.prepareMenu(menu);

		return true;
    }

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// "sti" and "amac" are read back in onCreate. A null task is stored as a null bundle, and
		// onCreate logs that case and restores no task.
		bundle.putInt("sti", editView.getTaskId());

		if (editView.getTask() == null)
		{
			Logger.log("MacroEdit", "store null");
			bundle.putBundle("amac", null);
		}
		else
		{
			Logger.log("MacroEdit", "store non-null");
			bundle.putBundle("amac", editView.getTask().pack(0).toBundle());
		}
	}
	
	@Override
	public void onStart()
    {
		// Binds the service if it is not bound, then sends DelayedHandler message 0 after 300 ms;
		// if the service is not connected by then, nothing is picked up.
		super.onStart();

		if (!isServiceBound())
		{
			serviceBinding = new ServiceBinding(this, new BindListener(this));
			boolean bound = serviceBinding.bind(ExecuteService.class, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
			if (!bound)
			{
				Logger.warn("MacroEdit", "failed to bind to " + serviceBinding.toString());
				serviceBinding = null;
			}
		}

        (new DelayedHandler(this)).sendEmptyMessageDelayed(0, 300L);
    }    

	@Override
	public void onStop()
	{
		super.onStop();

    	// Any followed run is dropped and the editor is reset, so returning to the activity starts
    	// from a fresh lookup.
    	releaseService();

		clearTaskState();
		resetEditState();		
	}

	// --- listeners, handlers and runnables of the task editor

	/** Hears the editor's changes to the task: the options menu follows them. */
	static class ActionListener extends Handler
	{
		private final MacroEdit edit;

		ActionListener(MacroEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void handleMessage(Message msg)
		{
			edit.invalidateOptionsMenu();
		}
	}

	/** Hears the connection to ExecuteService: the run icons are usable once it is there. */
	static class BindListener implements ServiceConnection
	{
		private final MacroEdit edit;

		BindListener(MacroEdit edit)
		{
			this.edit = edit;
		}

		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The icons are enabled on the UI thread.
			edit.postStateUpdate(true, true, true);
		}

		public void onServiceDisconnected(ComponentName name)
		{
			edit.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The check is made on the UI thread; a followed run is forgotten when the
					// service goes, and nothing is done after onDestroy.
					if (edit.editView != null && edit.hasTaskId())
						edit.clearTaskState();
				}
			});
		}
	}

	/** Message 0, shortly after start: picks up a running instance of the edited task. */
	static class DelayedHandler extends Handler
	{
		private final MacroEdit edit;

		DelayedHandler(MacroEdit edit)
		{
			this.edit = edit;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Does nothing if a run is already followed or if the activity was destroyed during
			// the delay.
			if (msg.what == 0 && edit.editView != null && !edit.hasTaskId())
				edit.acquireExistingTask();
		}
	}

	static class EditorRefreshRunnable implements Runnable
	{
		private final MacroEdit edit;

		EditorRefreshRunnable(MacroEdit edit)
		{
			this.edit = edit;
		}

		public void run()
		{
			if (edit.editView != null)
				edit.editView.refreshDisplay();
		}
	}

	/** Enables or disables the run icons and their long press; null leaves a property as it is. */
	static class StateUpdateRunnable implements Runnable
	{
		private final MacroEdit edit;
		private final Boolean clickable, enabled;

		StateUpdateRunnable(MacroEdit edit, Boolean clickable, Boolean enabled)
		{
			this.edit = edit;
			this.clickable = clickable;
			this.enabled = enabled;
		}

		public void run()
		{
			for (ImageView image : new ImageView[] { edit.runIcon, edit.stepIcon })
			{
				if (image == null)
					continue;
				if (clickable != null)
					image.setClickable(clickable);
				if (enabled != null)
				{
					image.setEnabled(enabled);
					// A disabled icon is drawn at half alpha.
					image.setAlpha(enabled ? 1.0f : 0.5f);
				}
			}
			// a long press picks the priority to run or step at, while the icons are clickable
			if (clickable != null)
				edit.setLongClickActions(clickable);
		}
	}

	static class TrackingFailureRunnable implements Runnable
	{
		private final MacroEdit edit;
		private final String message;

		TrackingFailureRunnable(MacroEdit edit, String message)
		{
			this.edit = edit;
			this.message = message;
		}

		public void run()
		{
			edit.showError(message);
		}
	}

	/** The picked priority runs (type 1) or steps (type 0) the task at it. */
	static class PrioritySelectListener implements ValueSelector.Listener
	{
		private final MacroEdit edit;
		private final int type;

		PrioritySelectListener(MacroEdit edit, int type, ValueSelector selector)
		{
			this.edit = edit;
			this.type = type;
		}

		public void onValueSelected(int value)
		{
			// The task is validated again, since it may have changed while the dialog was open.
			if (edit.validateTask())
				edit.doServiceAction(type, value);
		}
	}

	static class StopLongClickListener implements View.OnLongClickListener
	{
		private final MacroEdit edit;

		StopLongClickListener(MacroEdit edit)
		{
			this.edit = edit;
		}

		public boolean onLongClick(View v)
		{
			edit.showPrioritySelect(1);
			return true;
		}
	}

	static class StepLongClickListener implements View.OnLongClickListener
	{
		private final MacroEdit edit;

		StepLongClickListener(MacroEdit edit)
		{
			this.edit = edit;
		}

		public boolean onLongClick(View v)
		{
			edit.showPrioritySelect(0);
			return true;
		}
	}

	/**
	 * Follows the run of the edited task in the editor: the first event of a task started here
	 * gives its run id; each action event marks the action (mapped back from a selection's copy);
	 * the end events 38 and 40 end the run.
	 */
	static class ExeEventHandler implements ExeEventListener
	{
		private final MacroEdit edit;

		ExeEventHandler(MacroEdit edit)
		{
			this.edit = edit;
		}

		public void onExeEvent(final int eventType, final int runId, final int actionIndex, final int taskFlags)
		{
			// Every event is handled on the UI thread, where taskId and the editor are read and
			// changed.
			edit.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Events are ignored after onDestroy and whenever no run is followed, as after
					// stopTask.
					if (edit.editView == null || !edit.hasTaskId())
						return;
					// While the id is awaited, the run id of the first event heard is adopted;
					// after that, events of other runs are skipped.
					if (edit.isAwaitingTaskId())
						edit.taskId = runId;
					else if (!edit.isTaskId(runId))
						return;

					int index = edit.mapActionIndex(actionIndex, eventType);

					if (eventType == ExecuteService.EVENT_TASK_DONE || eventType == ExecuteService.EVENT_TASK_STOPPED)
					{
						edit.removeExeListener();
						edit.clearTaskState();
						edit.resetEditState();
					}
					else
					{
						if ((taskFlags & ExecuteService.FLAG_INDEX_IS_NEXT) > 0)
							edit.editView.setNextAction(index);
						else
							edit.editView.setCurrentAction(index);
						// The editor is marked as running, and as stepped when FLAG_STEPPED is set
						// in the event's flags.
						edit.editView.setRunState(true, edit.isSteppedFlags(taskFlags));
						edit.refreshEditorFromListener(true);
						edit.postStateUpdateFromListener(true, true, true, "event " + eventType);
					}
				}
			});
		}
	}
}
