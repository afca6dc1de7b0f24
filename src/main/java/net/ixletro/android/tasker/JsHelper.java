package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java classes, methods and fields for the Java function action (code 664) and the script actions.
 * A function is named "name{ReturnClass}(ParamClass,ParamClass)" (the part after the name may be
 * left out); a constructor's name is "new". Objects the task made are known by name, each with its
 * class (the "jos" options: "name=class"). Help is the platform's reference page of a class.
 */
public class JsHelper
{
	public static final FileTaskContext library = JsInterpreter.getLibrary();

	static final String HELP_BASE = "https://developer.android.com/reference/";

	// classes the class picker offers
	private static final String[] availableClasses = {"android.content.Intent", "android.net.Uri",
		"android.os.Bundle", "android.widget.Toast", "java.io.File", "java.lang.Integer", "java.lang.Math",
		"java.lang.String", "java.lang.System", "java.util.ArrayList", "java.util.HashMap"};

	// the static methods scripts can call as functions, and their classes
	private static final Class[] functionClasses = {Math.class};

	private static final Pattern FUNCTION = Pattern.compile("([\\w$]+)(\\{([\\w.$\\[\\]]+)\\})?(\\(([\\w.$\\[\\], ]*)\\))?");

	// "java.io.File" -> "File"
	public static String shortName(String className)
	{
		return className.substring(className.lastIndexOf('.') + 1);
	}

	public static String[] getAvailableClasses(Context context)
	{
		return availableClasses.clone();
	}

	// "pkg.Outer$Inner" -> {"pkg.Outer$Inner", "pkg.Outer"}
	public static String[] splitClassSpec(String spec)
	{
		int inner = spec.indexOf('$');
		return new String[] {spec, inner == -1 ? spec : spec.substring(0, inner)};
	}

	public static String[] getClassFunctionNames()
	{
		List<String> names = new ArrayList<>();
		for (Class c : functionClasses)
			for (Method m : c.getMethods())
				if (Modifier.isStatic(m.getModifiers()))
					names.add(m.getName());
		return names.toArray(new String[0]);
	}

	// the class of each of getClassFunctionNames, in its order
	public static Class[] getClassFunctionSources()
	{
		List<Class> sources = new ArrayList<>();
		for (Class c : functionClasses)
			for (Method m : c.getMethods())
				if (Modifier.isStatic(m.getModifiers()))
					sources.add(c);
		return sources.toArray(new Class[0]);
	}

	public static String classLabel(String shortClassName)
	{
		return "{" + shortClassName + "}";
	}

	public static String paramLabel(String shortClassName)
	{
		return "(" + shortClassName + ")";
	}

	// "{Ret}(P1,P2)"; retOverride (a short name) takes the return class's place when given
	public static String formatSignature(Class returnClass, List<String> params, String retOverride)
	{
		StringBuilder s = new StringBuilder("{")
			.append(retOverride != null ? retOverride : shortName(returnClass.getName())).append("}(");
		for (int i = 0; i < params.size(); i++)
			s.append(i == 0 ? "" : ",").append(params.get(i));
		return s.append(")").toString();
	}

	// "name=class" options -> name -> class
	public static HashMap<String, String> parseOptions(String[] options)
	{
		HashMap<String, String> map = new HashMap<>();
		for (String option : options) {
			int eq = option.indexOf('=');
			if (eq > 0)
				map.put(option.substring(0, eq), option.substring(eq + 1));
		}
		return map;
	}

	// warms the class lookups the Java function rows make
	public static void prepare(Activity activity)
	{
		for (String c : availableClasses)
			ReflectUtil.findClass(c);
	}

	/**
	 * The class named (or the class of the named object, through options), with the members of scope.
	 * The result's name is null when there is no such class.
	 */
	public static JsLookupResult lookup(Context context, String className, LookupScope scope, Object a, Object b,
		Object c, HashMap options, String where)
	{
		JsLookupResult result = new JsLookupResult();
		String name = className.trim();
		if (options != null && options.containsKey(name))
			name = (String) options.get(name);
		Class cls = ReflectUtil.findClass(name);
		if (cls == null && name.indexOf('.') == -1)
			cls = ReflectUtil.findClass("java.lang." + name);
		if (cls == null)
			Logger.debug("JsHelper", where + ": no class " + className);
		else {
			result.cls = cls;
			result.name = cls.getName();
			result.typeName = cls.getName();
			result.scope = scope;
		}
		return result;
	}

	private static boolean inScope(LookupScope scope, int modifiers)
	{
		return scope == LookupScope.Both || (scope == LookupScope.Static) == Modifier.isStatic(modifiers);
	}

	private static List<String> shortNames(Class[] types, List<String> into)
	{
		for (Class t : types)
			into.add(shortName(t.getName()));
		return into;
	}

	// the public constructors (named as the class) and methods; flag bit 0: in the lookup's scope
	public static void listMethods(JsLookupResult result, List names, List returns, List paramNames, List flags)
	{
		if (result.cls == null)
			return;
		for (Constructor k : result.cls.getConstructors()) {
			names.add(result.name);
			returns.add(result.cls);
			paramNames.add(shortNames(k.getParameterTypes(), new ArrayList<String>()));
			flags.add(result.scope == LookupScope.Static ? 0 : 1);
		}
		for (Method m : result.cls.getMethods()) {
			names.add(m.getName());
			returns.add(m.getReturnType());
			paramNames.add(shortNames(m.getParameterTypes(), new ArrayList<String>()));
			flags.add(inScope(result.scope, m.getModifiers()) ? 1 : 0);
		}
	}

	public static void listFields(JsLookupResult result, List names, List types)
	{
		if (result.cls == null)
			return;
		for (Field f : result.cls.getFields())
			if (inScope(result.scope, f.getModifiers())) {
				names.add(f.getName());
				types.add(f.getType());
			}
	}

	// {name, "{Ret}(Params)"}, or null for text that is no function
	public static String[] splitClassAndMethod(String function)
	{
		if (function == null)
			return null;
		Matcher m = FUNCTION.matcher(function.trim());
		if (!m.matches())
			return null;
		return new String[] {m.group(1), function.trim().substring(m.group(1).length())};
	}

	// the return class of a signature "{Ret}(...)" as written, or null; full makes a short name
	// java.lang's
	public static String getClassName(String signature, boolean full)
	{
		Matcher m = Pattern.compile("\\{([\\w.$\\[\\]]+)\\}").matcher(signature);
		if (!m.find())
			return null;
		return full && m.group(1).indexOf('.') == -1 ? "java.lang." + m.group(1) : m.group(1);
	}

	// the parameter classes of a signature "...(P1,P2)", or null without a parameter list
	public static String[] getParamNames(String signature, boolean full)
	{
		int open = signature.indexOf('('), close = signature.lastIndexOf(')');
		if (open == -1 || close < open)
			return null;
		String params = signature.substring(open + 1, close).trim();
		if (params.isEmpty())
			return new String[0];
		String[] names = params.split("\\s*,\\s*");
		if (!full)
			for (int i = 0; i < names.length; i++)
				names[i] = shortName(names[i]);
		return names;
	}

	// a class the lookups know (a short name counts as java.lang's)
	public static boolean isKnownClass(String className)
	{
		if (className == null)
			return false;
		return ReflectUtil.findClass(className) != null || ReflectUtil.findClass("java.lang." + className) != null
			|| "void".equals(className) || "int".equals(className) || "boolean".equals(className)
			|| "long".equals(className) || "float".equals(className) || "double".equals(className);
	}

	public static boolean isValidFunction(String function)
	{
		return splitClassAndMethod(function) != null;
	}

	// the reference page of a class, or the list of packages
	public static String getHelpPath(String className)
	{
		if (className == null)
			return HELP_BASE + "packages.html";
		return HELP_BASE + className.replace('.', '/').replace('$', '.') + ".html";
	}

	public static String getMethodHelpPath(String className, String method)
	{
		return getHelpPath(className) + "#" + method;
	}

	public static Intent getHelpIntent(String path)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(path));
	}
}
