/*
 * Checks CommonSp against one named preferences file. A missing key returns the given default, and
 * each setValue reports its key to registered listeners in call order. A second instance with the
 * same name reads the values, while another name does not. After unregistering, writes still land
 * but no longer reach the listener.
 */
package cn.lorrovel.basic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonSpTest {

	@Test
	public void keepsValuesPerFileAndTellsRegisteredListeners() {
		Context context = RuntimeEnvironment.getApplication();
		CommonSp sp = new CommonSp(context, "test_sp");
		assertEquals(1000, sp.getValue("target", 1000));
		List<String> changed = new ArrayList<>();
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.add(key);
		sp.registerSpChangeListener(listener);

		sp.setValue("target", 8000);
		sp.setValue("first_use", false);
		sp.setValue("user_name", "ann@example.com");
		assertEquals(List.of("target", "first_use", "user_name"), changed);

		// Another instance of the same file reads them; another file does not.
		CommonSp again = new CommonSp(context, "test_sp");
		assertEquals(8000, again.getValue("target", 1000));
		assertFalse(again.getValue("first_use", true));
		assertEquals("ann@example.com", again.getValue("user_name", ""));
		assertEquals("", new CommonSp(context, "other_sp").getValue("user_name", ""));

		sp.unregisterSpChangeListener(listener);
		sp.setValue("target", 9000);
		// Still only the three keys from before: the 9000 write went unreported.
		assertEquals(3, changed.size());
		assertEquals(9000, again.getValue("target", 1000));
	}
}
