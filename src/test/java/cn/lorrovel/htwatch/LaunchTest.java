/*
 * Launches the app from the launcher activity and follows LaunchActivity to SplashActivity to the
 * next screen, once without a stored user and once with one, saving a screenshot at each step.
 * launch uses Host.next to follow each started intent, and advances the main looper clock so the
 * splash screen's delayed start fires.
 */
package cn.lorrovel.htwatch;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.ui.activity.LaunchActivity;
import cn.lorrovel.htwatch.ui.activity.LoginActivity;
import cn.lorrovel.htwatch.ui.activity.MainActivity;
import cn.lorrovel.htwatch.ui.activity.SplashActivity;

/**
 * Starts the app at the manifest's launcher, as the phone does, and saves a screenshot of each screen it reaches
 * under target/screens/ (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

	private Activity launch() throws Exception {
		Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Activity splash = Host.next(launcher);
		assertTrue(splash instanceof SplashActivity);
		Host.screenshot(splash, "1-splash");
		// Advances the looper clock by 2000 ms without real waiting, so the splash screen's
		// delayed start runs.
		Host.idleFor(2000);
		return Host.next(splash);
	}

	@Test
	public void withoutUserEndsOnLogin() throws Exception {
		Activity login = launch();
		assertTrue(login instanceof LoginActivity);
		Host.screenshot(login, "2-login");
	}

	@Test
	public void withStoredUserEndsOnMain() throws Exception {
		User user = new User();
		user.setGuestId(7);
		user.setName("ann@example.com");
		user.setNickName("Ann");
		// setLoginUser returns true once the user is stored; storing it before launch makes the
		// splash screen go to main.
		assertTrue(MyApplication.getInstance().setLoginUser(user));
		Activity main = launch();
		assertTrue(main instanceof MainActivity);
		Host.screenshot(main, "3-main");
	}
}
