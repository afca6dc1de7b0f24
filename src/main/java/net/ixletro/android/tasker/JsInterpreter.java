package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a script (JavaScript, with Rhino) on its own thread, for the script actions and their test
 * button. The script can call the functions listed in ACTIONS: flash(text), wait(ms),
 * global(name), setGlobal(name, value), local(name), setLocal(name, value) (the locals are the
 * bundle it runs with) and exit(). Libraries are script files (separated by ";") run first; the
 * library picker lists the .js files of the storage folder's "lib" folder. When the script ends (or
 * fails, or runs past its time) the callback is told on the main thread.
 */
public class JsInterpreter
{
	static final String[] ACTIONS = {"flash(text)", "wait(ms)", "global(name)", "setGlobal(name, value)",
		"local(name)", "setLocal(name, value)", "exit()"};

	private final android.content.Context context;
	private final Bundle locals;
	private final long deadline;
	private final int checkEvery;
	private volatile boolean stopped = false;
	private Thread thread = null;

	private JsInterpreter(android.content.Context context, Bundle locals, int timeoutMs, int checkEvery)
	{
		this.context = context;
		this.locals = locals;
		this.deadline = System.currentTimeMillis() + timeoutMs;
		this.checkEvery = checkEvery;
	}

	public static String[] getImplementedActionDefinitions()
	{
		return ACTIONS.clone();
	}

	static File getLibraryDir()
	{
		return new File(Utils.getStorageDir(), "lib");
	}

	public static String[] getLibraryLabels()
	{
		List<String> labels = new ArrayList<>();
		String[] names = getLibraryDir().list();
		if (names != null)
			for (String name : names)
				if (name.endsWith(".js"))
					labels.add(name);
		return labels.toArray(new String[0]);
	}

	/**
	 * Starts the script; null when it could not start. varReplace puts the locals' values in
	 * place of their %names in the code first.
	 */
	public static JsInterpreter runPureScript(android.content.Context context, int timeoutMs, Object unused, int checkEvery,
		boolean varReplace, String code, String libraries, Bundle locals, JsTestCallback callback)
	{
		JsInterpreter jsi = new JsInterpreter(context, locals, timeoutMs, checkEvery);
		String script = varReplace ? jsi.replaceVariables(code) : code;
		jsi.thread = new Thread(() -> jsi.run(script, libraries, callback), "JsInterpreter");
		jsi.thread.start();
		return jsi;
	}

	private String replaceVariables(String code)
	{
		for (String name : locals.keySet())
			code = code.replace(name, String.valueOf(locals.get(name)));
		return code;
	}

	// stops the script at its next check; the callback is told it was stopped
	public void stop()
	{
		stopped = true;
		if (thread != null)
			thread.interrupt();
	}

	private class Factory extends ContextFactory
	{
		@Override
		protected Context makeContext()
		{
			Context cx = super.makeContext();
			cx.setInstructionObserverThreshold(checkEvery);
			return cx;
		}

		@Override
		protected void observeInstructionCount(Context cx, int instructionCount)
		{
			if (stopped || System.currentTimeMillis() > deadline)
				throw new Error("stopped");
		}
	}

	private static class Exit extends RuntimeException
	{
	}

	private void run(String code, String libraries, JsTestCallback callback)
	{
		String result = null, error = null;
		Context cx = new Factory().enterContext();
		try
		{
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = cx.initStandardObjects();
			addFunctions(scope);
			if (libraries != null)
				for (String library : libraries.split(";"))
					if (!library.trim().isEmpty())
						cx.evaluateString(scope, readLibrary(library.trim()), library, 1, null);
			Object value = cx.evaluateString(scope, code, "script", 1, null);
			if (value != null && !(value instanceof org.mozilla.javascript.Undefined))
				result = Context.toString(value);
		}
		catch (Exit e)
		{
			// exit() ends the script normally
		}
		catch (Throwable e)
		{
			error = stopped ? "stopped" : e.getMessage();
		}
		finally
		{
			Context.exit();
		}
		String r = result, err = error;
		new Handler(Looper.getMainLooper()).post(() -> callback.onScriptDone(r, err));
	}

	private static String readLibrary(String library) throws IOException
	{
		File file = library.startsWith(File.separator) ? new File(library) : new File(getLibraryDir(), library);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private interface Body
	{
		Object call(Object[] args);
	}

	private void define(ScriptableObject scope, String name, Body body)
	{
		scope.defineProperty(name, new org.mozilla.javascript.BaseFunction()
		{
			@Override
			public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args)
			{
				Object value = body.call(args);
				return value == null ? Context.getUndefinedValue() : value;
			}
		}, ScriptableObject.DONTENUM);
	}

	private static String arg(Object[] args, int i)
	{
		return i < args.length ? Context.toString(args[i]) : "";
	}

	private void addFunctions(ScriptableObject scope)
	{
		define(scope, "flash", args -> {
			String text = arg(args, 0);
			new Handler(Looper.getMainLooper()).post(() -> Utils.showMessageText(context, text));
			return null;
		});
		define(scope, "wait", args -> {
			try
			{
				Thread.sleep((long) Context.toNumber(args.length > 0 ? args[0] : 0));
			}
			catch (InterruptedException e)
			{
				throw new Error("stopped");
			}
			return null;
		});
		define(scope, "global", args -> VariableStore.getValue(context, arg(args, 0)));
		define(scope, "setGlobal", args -> {
			VariableStore.setValue(context, arg(args, 0), arg(args, 1));
			return null;
		});
		define(scope, "local", args -> locals.getString(arg(args, 0)));
		define(scope, "setLocal", args -> {
			locals.putString(arg(args, 0), arg(args, 1));
			return null;
		});
		define(scope, "exit", args -> {
			throw new Exit();
		});
	}

	// the functions a script can call, for the function picker
	static FileTaskContext getLibrary()
	{
		FileTaskContext library = new FileTaskContext();
		for (String action : ACTIONS)
			library.add(action.substring(0, action.indexOf('(')), JsInterpreter.class);
		return library;
	}
}
