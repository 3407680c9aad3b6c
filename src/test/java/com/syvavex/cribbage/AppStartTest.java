/*
 * Starts the app under Robolectric and checks that the application is CribbageApplication,
 * registered as the BaseApplication instance, and that the Game, model factory and game factory
 * singletons are the cribbage ones. It then resolves the package's launcher intent, checks that it
 * names LoginActivity, and runs that activity through setup.
 */
package com.syvavex.cribbage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.LoginActivity;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.cribbage.game.GameFactory;
import com.syvavex.cribbage.model.ModelFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationWiresTheBaseAndTheLauncherShows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof CribbageApplication);
		assertSame(app, BaseApplication.getInstance());
		assertTrue(Game.getInstance() instanceof Cribbage);
		assertTrue(AbstractModelFactory.getInstance() instanceof ModelFactory);
		assertTrue(AbstractGameFactory.getInstance() instanceof GameFactory);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Turns the launcher component's class name into a Class, so it can be compared by
		// identity and built.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		assertSame(LoginActivity.class, launcher);
		// setup drives the activity through create, start and resume, so the checks below see a
		// running screen that has registered itself as current.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		assertFalse(activity.isFinishing());
		assertSame(activity, BaseActivity.getCurrentActivity());
	}
}
