/*
 * checks the static registries that give each event and state code its argument count, types,
 * defaults, choices and tags. It also covers the parsing of gesture samples, the packing of a
 * state's conditions, the turning of installed plugins into codes and the packing of one project
 * on its own. ExtraSource and ActionArgs build their argument lists from these registries when
 * they are made and again on setCode. Plugin codes exist only after ButtonTypes.refresh has
 * queried the package manager, so that call has to come before any lookup of them.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeRegistriesTest
{
	@Test
	public void aNewEventGetsTheArgsAndDefaultsOfItsCode()
	{
		ExtraSource shake = new ExtraSource(3001);
		assertEquals(3, shake.getArgCount());
		assertEquals(0, shake.getIntArg(0).getValue());
		assertEquals(2, shake.getIntArg(1).getValue());
		assertEquals(3, ButtonTypes.getArgChoices(null, 3001, 2).length);
		// another code takes that code's args
		shake.setCode(461);
		// setCode rebuilds the whole list rather than keeping the three args of 3001: there are
		// now seven, with the types and stems of 461.
		assertEquals(7, shake.getArgCount());
		assertEquals(2, shake.getArgType(0));
		assertEquals("ncat", ButtonTypes.getArgStem(461, 5));
		assertEquals(3, shake.getArgType(6));
		// a data SMS port has no default: its box starts empty
		assertFalse(new ExtraSource(8).getIntArg(1).isSet());
		// Integer.MIN_VALUE is the marker for no default, so the new arg is left unset instead of
		// being set to that value.
		assertEquals(Integer.MIN_VALUE, ButtonTypes.getArgDefault(8, 1));
	}

	@Test
	public void aNewStateGetsTheArgsOfItsCode()
	{
		// the args are laid out when the state is made, so arg 1 already holds its default of 100
		// before any setArg.
		ActionArgs level = new ActionArgs(140);
		assertEquals(2, level.getArgCount());
		assertTrue(ArgHelper.isSeekBar(140, 1));
		assertEquals(100, level.getIntArg(1).getValue());
		assertEquals("btn", ArgHelper.getTag(4, 0));
		assertEquals(6, ArgHelper.getLines(7, 0));
		assertTrue(ArgHelper.isStringMandatory(7, 0));
		// null means the arg has no fixed list of choices.
		assertNull(ArgHelper.getChoices(null, 140, 0));
	}

	@Test
	public void gestureSamplesAreReadAndBadOnesRefused()
	{
		// raw lists, because parseSamples fills them with Float values, one list per axis.
		List xs = new ArrayList(), ys = new ArrayList(), zs = new ArrayList();
		// the numbers are separated by commas over any number of lines and taken three at a time;
		// this text gives two samples, so ys holds 9.50 and then 2.00.
		assertTrue(ButtonTypes.parseSamples("1.00, 9.50, 0.50,\n8.25, 2.00, 1.00", xs, ys, zs));
		assertEquals(2, xs.size());
		assertEquals(2.0f, (Float) ys.get(1), 0.001f);
		// an empty text, an incomplete triple and a value that is not a number each make
		// parseSamples return false.
		assertFalse(ButtonTypes.parseSamples("", new ArrayList(), new ArrayList(), new ArrayList()));
		assertFalse(ButtonTypes.parseSamples("1, 2", new ArrayList(), new ArrayList(), new ArrayList()));
		assertFalse(ButtonTypes.parseSamples("1, x, 3", new ArrayList(), new ArrayList(), new ArrayList()));
	}

	@Test
	public void theConditionsOfAConditionStateArePackedWithIt()
	{
		ActionArgs state = new ActionArgs(165);
		// values()[0] is whichever operator comes first; only the left side is checked after the
		// round trip.
		state.setConditions(new SourceWrapper(new SourceFactory(CompareOp.values()[0], "%Door", "open")));
		// pack(0).toText(0), read back through BundleReader, puts the state through its text form,
		// and that form has to carry the conditions with it.
		ActionArgs back = new ActionArgs(new BundleReader(state.pack(0).toText(0)));
		assertTrue(back.hasConditions());
		assertEquals("%Door", back.conditions().get(0).getLhs());
	}

	@Test
	public void installedPluginsBecomeEventAndStateCodes()
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.plugin";
		info.activityInfo.name = "com.example.plugin.Edit";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "com.example.plugin";
		info.nonLocalizedLabel = "Example";
		// the activity is registered only under the condition edit action, yet the asserts below
		// expect it as an event code and as a state with that same code.
		Shadows.shadowOf(pm).addResolveInfoForIntent(new Intent(CodeNames.editAction(CodeType.Condition)), info);
		// refresh has to run after the resolve info is added, because the plugin codes come from
		// what the package manager returns during that call.
		ButtonTypes.refresh(pm);
		int code = CodeNames.codeFor(CodeType.Event, null, "com.example.plugin.Edit");
		assertTrue(ButtonTypes.isPlugin(code));
		assertEquals("Example", ButtonTypes.getName(code));
		assertEquals(new ComponentName("com.example.plugin", "com.example.plugin.Edit"), ButtonTypes.getPlugin(code));
		assertEquals(5, new ExtraSource(code).getArgType(0));
		// the plugin's state has the same code
		assertTrue(ArgHelper.isPlugin(code));
		assertFalse(ButtonTypes.isPlugin(3000));
	}

	@Test
	public void aProjectIsPackedAloneWithItsTasks()
	{
		// two projects, with Lights saved into project 0 and Mail into project 1.
		ProfileStore store = new ProfileStore();
		store.getProjects().add(new Project("Home"));
		store.getProjects().add(new Project("Work"));
		Task lights = new Task(new BundleReader());
		lights.setName("Lights");
		store.save(lights, 0);
		Task mail = new Task(new BundleReader());
		mail.setName("Mail");
		store.save(mail, 1);
		// getProjectStore(0) packs only the first project; encoding and then decoding the bytes
		// must give them back unchanged for the init below.
		byte[] packed = ByteCodec.encode(store.getProjectStore(0).getBytes(0));
		ProfileStore home = new ProfileStore();
		home.init(RuntimeEnvironment.getApplication(), "test", ByteCodec.decode(packed));
		assertEquals("Home", home.getProject(0).getName());
		assertEquals(1, home.getTaskCount());
		assertEquals(lights.getId(), home.findTaskId("Lights"));
		// -1 means not found: Mail belongs to the other project and was not packed.
		assertEquals(-1, home.findTaskId("Mail"));
		// task ids survive the round trip, so the id given to Lights when it was saved still names
		// it.
		assertEquals("Lights", home.getTaskName(lights.getId()));
	}
}
