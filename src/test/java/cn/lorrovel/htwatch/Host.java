package cn.lorrovel.htwatch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.HtServer;

/**
 * The host's part of a run: waiting on the main looper, following started activities, screenshots.
 */
public final class Host {

	private Host() {
	}

	/** Idles the main looper until the condition holds (or fails after 10 s). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activity that the given one started last, created and resumed as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
		}
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		return controller.get();
	}

	/** Starts the server stand-in on a free port and points the app's HTTP at it (the proxy setting). */
	public static HtServer server() throws Exception {
		HtServer server = HtServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Calls the server stand-in directly (what another phone of the user would do); the answer must succeed. */
	public static JSONObject call(HtServer server, String action, String query) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getPort() + "/open/" + action + ".action?" + query);
		try (InputStream in = url.openStream()) {
			JSONObject result = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
			assertEquals(result.toJSONString(), 1, result.getIntValue("status"));
			return result;
		}
	}

	/** Whether a request's URL or answer that FastVolley logged holds the text. */
	public static boolean logged(String text) {
		return ShadowLog.getLogsForTag("FastVolley").stream().anyMatch(item -> item.msg.contains(text));
	}

	/** Saves what the activity shows as target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		idleFor(1000);
		bitmap.eraseColor(0);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
