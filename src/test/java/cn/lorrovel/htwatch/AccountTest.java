/*
 * Drives the account flows through the app's real activities under Robolectric, while an HtServer
 * started for each test answers the app's HTTP through the proxy system properties. A test builds
 * a screen, types into its fields, clicks views or menu items, and then follows the activity it
 * starts with next, which idles the main looper until an intent is queued and then hands it to
 * Host.next. Accounts are set up, and stored values are read back, through call, which goes to the
 * server without the app. Prompts are found in Robolectric's list of shown dialogs rather than on
 * screen, and waitPrompt polls that list for the expected text.
 */
package cn.lorrovel.htwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import cn.lorrovel.basic.widget.RulerView;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.ui.activity.EditInfoActivity;
import cn.lorrovel.htwatch.ui.activity.FindPwdActivity;
import cn.lorrovel.htwatch.ui.activity.LaunchActivity;
import cn.lorrovel.htwatch.ui.activity.LoginActivity;
import cn.lorrovel.htwatch.ui.activity.MainActivity;
import cn.lorrovel.htwatch.ui.activity.RegisterActivity;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import stubserver.HtServer;

/**
 * The account jobs through the app's own screens, against the server stand-in on a free port (proxy setting):
 * log in, register, third-party sign-in, find password, personal info from Settings, log out; then their errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A new server is started for every test; loginValidationServerErrorsAndNetworkFailure also
	 * stops it partway through to cut the network.
	 */
	private HtServer server;

	@Before
	public void setUp() throws Exception {
		// Host.server binds to port 0, so each test gets a free port, and it sets http.proxyHost
		// and http.proxyPort so the app's HTTP requests reach this server.
		server = Host.server();
	}

	@After
	public void tearDown() {
		server.stop();
		// System properties last for the whole JVM, so they are cleared here rather than left
		// pointing at the stopped server's port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void logInWithMailOrPhoneAndNextStartGoesToMain() throws Exception {
		// One account is a phone number and one is a mail address, so the login screen is
		// exercised with both kinds of name.
		call("registUser2", "userName=13800000001&password=pw2");
		call("registUser2", "userName=ann@example.com&password=pw1");
		// A MainActivity here means the server accepted the credentials; next fails after 10 s if
		// nothing is started.
		assertTrue(next(login("13800000001", "pw2")) instanceof MainActivity);
		LoginActivity login = login("ann@example.com", "pw1");
		assertTrue(next(login) instanceof MainActivity);
		// After a successful login the login screen finishes itself.
		assertTrue(login.isFinishing());
		// The second login replaces the first, so the current user is the mail account.
		assertEquals("ann@example.com", MyApplication.getInstance().getLoginUser().getName());
		// the password goes in the request's body, not in its URL
		assertTrue(Host.logged("loginUser2.action"));
		// Host.logged searches FastVolley's log of request URLs and answers, so "password=" would
		// show up if the password were sent as a query parameter.
		assertFalse(Host.logged("password="));

		// the next start: a new application process loads the stored user and the splash goes to the main screen
		MyApplication app = new MyApplication();
		// Application.attach is hidden, so it is called through reflection to give the new
		// instance the running base context before onCreate reads the stored user, as it would on
		// a cold start.
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		assertEquals("ann@example.com", MyApplication.getInstance().getLoginUser().getName());
		// LaunchActivity forwards to the splash screen, which starts its next screen after a
		// delay; idleFor(2000) advances the looper clock past that delay without waiting in real
		// time.
		Activity splash = Host.next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
		Host.idleFor(2000);
		assertTrue(Host.next(splash) instanceof MainActivity);
	}

	@Test
	public void registerThenPersonalInfoThenMain() throws Exception {
		// setup() runs create, start and resume, so the views can be found and clicked.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.register_btn);
		RegisterActivity register = next(login);
		type(register, R.id.user_name_edit, "13800000002");
		type(register, R.id.pwd_edit, "secret");
		click(register, R.id.register_btn);
		// A valid registration goes straight to the personal info screen and finishes the register
		// screen.
		EditInfoActivity info = next(register);
		assertTrue(register.isFinishing());

		// avatar from the camera: the photo goes to the cropper, the crop comes back as the new avatar
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		// MediaScan is registered under the media authority before this click, because the camera
		// step calls that authority; MediaScan.scanned then holds the path where the photo is
		// expected.
		click(info, R.id.avatar_drawee_view);
		// Position 0 of the avatar source dialog is the camera.
		chooseItem(0);
		IntentForResult capture = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File photo = new File(MediaScan.scanned);
		// The photo file has to exist before the result is delivered; the three bytes are
		// arbitrary content.
		Files.write(photo.toPath(), new byte[]{1, 2, 3});
		// The camera result carries no data Intent, since the photo is written to the requested
		// file.
		shadowOf(info).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// crop checks that the cropper was handed this photo, and returns the file the crop was
		// written to.
		File avatar = crop(info, Uri.fromFile(photo));
		assertFalse("the photo before cropping is deleted", photo.exists());

		type(info, R.id.nick_name_edit, "Neo");
		click(info, R.id.sex_woman_radio);
		// The rulers are set directly with setValue rather than dragged; the birthday ruler holds
		// a year.
		ruler(info, R.id.birthday_ruler_view, 1985);
		ruler(info, R.id.height_ruler_view, 180);
		ruler(info, R.id.weight_ruler_view, 75);
		// save waits for the save_success prompt and then lets it close, after which the screen
		// moves on to main.
		save(info);
		assertTrue(next(info) instanceof MainActivity);

		User user = MyApplication.getInstance().getLoginUser();
		assertEquals("13800000002", user.getName());
		// The avatar is the cropper's output file, not the camera photo.
		assertEquals(avatar.getAbsolutePath(), user.getHeadImgPath());
		assertTrue(Host.logged("registUser2.action"));
		assertFalse(Host.logged("password="));
		// A direct login returns the server's copy of the profile; sex 1 is the woman radio
		// button.
		JSONObject held = call("loginUser2", "userName=13800000002&password=secret").getJSONObject("data");
		assertEquals("Neo", held.getString("nickName"));
		assertEquals(1, held.getIntValue("sex"));
		assertEquals("1985", held.getString("birthDate"));
		assertEquals(180, held.getIntValue("height"));
		assertEquals(75, held.getIntValue("weight"));
	}

	@Test
	public void thirdPartySignInNewThenKnownAccount() throws Exception {
		HashMap<String, Object> profile = new HashMap<>();
		profile.put("figureurl_qq_2", "http://qq.example/qin.png");
		profile.put("gender", "女");
		// setAccount gives QQ a signed-in account with this profile, so clicking its icon
		// authorises at once; the avatar URL and the gender value are what the personal info
		// screen picks up.
		ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), QQ.NAME).setAccount("qq-7", "Qin", profile);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.qq_img);
		// A platform account the server does not know yet leads to the personal info screen,
		// filled in from the profile.
		EditInfoActivity info = next(login);
		assertEquals("Qin", text(info, R.id.nick_name_edit));
		assertEquals(R.id.sex_woman_radio, sex(info));
		save(info);
		assertTrue(next(info) instanceof MainActivity);
		User user = MyApplication.getInstance().getLoginUser();
		assertEquals("http://qq.example/qin.png", user.getHeadImgPath());
		assertEquals(1, user.getSex());
		// This test never moves the weight ruler, so 50 is the value that ruler starts at.
		assertEquals(50, user.getWeight());

		// the same platform account again: straight to the main screen as the same user
		MyApplication.getInstance().exitUser();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.qq_img);
		assertTrue(next(login) instanceof MainActivity);
		// The same guest id shows that the server matched the platform account instead of creating
		// a new one.
		assertEquals(user.getGuestId(), MyApplication.getInstance().getLoginUser().getGuestId());
		assertEquals("Qin", MyApplication.getInstance().getLoginUser().getNickName());

		// Weibo's "m" and WeChat's sex 1 are men in the personal info screen's coding (0 man, 1 woman)
		PackageInfo weChat = new PackageInfo();
		// The WeChat icon only goes on to sign in once this package is installed;
		// registerTakenAccountAndSignInErrors shows the toast it gives without it.
		weChat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		// sexOffered gives each platform an account id the server has not seen, so each sign-in
		// lands on the personal info screen.
		assertEquals(R.id.sex_man_radio, sexOffered(SinaWeibo.NAME, R.id.sina_img, "gender", "m"));
		assertEquals(R.id.sex_man_radio, sexOffered(Wechat.NAME, R.id.wechat_img, "sex", 1));
	}

	@Test
	public void findPasswordByMail() throws Exception {
		call("registUser2", "userName=ann@example.com&password=pw1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.forget_pwd_tv);
		FindPwdActivity find = next(login);
		// outside zh-CN only a mail address is taken
		type(find, R.id.user_name_edit, "13800000001");
		// The default test locale is not zh-CN, so a phone number is refused before any request is
		// made.
		nextStep(find);
		// The error is read at once with prompt, because no server round trip comes before it.
		assertEquals(find.getString(R.string.mailbox_error), prompt());

		type(find, R.id.user_name_edit, "ann@example.com");
		nextStep(find);
		// waitPrompt keeps idling the looper until the reply to the mail request has been handled.
		waitPrompt(R.string.email_send_success);
		// 1200 ms lets the success prompt close itself, after which the screen finishes.
		Host.idleFor(1200);
		assertTrue(find.isFinishing());
		// lastCode returns what the server sent to that address, and the login below accepts it as
		// the password.
		String mailed = server.lastCode("ann@example.com");
		assertNotNull(mailed);
		assertTrue(next(login("ann@example.com", mailed)) instanceof MainActivity);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void findPasswordByPhoneCode() throws Exception {
		// The zh-rCN qualifier makes the screen accept phone numbers and use the
		// code-and-new-password flow.
		call("registUser2", "userName=13800000003&password=old");
		FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		type(find, R.id.user_name_edit, "13800000003");
		nextStep(find);
		waitPrompt(R.string.code_send_success);
		Host.idleFor(1200);
		// next_layout, with the code and new password fields, is visible only after the code has
		// been sent.
		assertEquals(View.VISIBLE, find.findViewById(R.id.next_layout).getVisibility());
		String code = server.lastCode("13800000003");

		// Adding "9" makes the code wrong, which the server answers with the err_code_4 message.
		type(find, R.id.auth_code_edit, code + "9");
		type(find, R.id.pwd_edit, "new");
		nextStep(find);
		waitPrompt(R.string.err_code_4);
		// the right code: it counts only with the session cookie that sendCode set (without it the server answers 5)
		type(find, R.id.auth_code_edit, code);
		nextStep(find);
		waitPrompt(R.string.modify_pwd_success);
		Host.idleFor(1200);
		assertTrue(find.isFinishing());
		assertTrue(Host.logged("updateUserPwd.action"));
		// "newPwd=" would appear in a logged URL if the new password were sent in the query.
		assertFalse(Host.logged("newPwd="));

		assertTrue(next(login("13800000003", "new")) instanceof MainActivity);
	}

	@Test
	public void editPersonalInfoFromSettings() throws Exception {
		// mainAs registers the account with password "pw", which the final server check below
		// reuses.
		MainActivity main = mainAs("ann@example.com");
		click(main, R.id.avatar_layout);
		IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		// The captured intent is used to build the screen, and edit.intent is kept so the result
		// can be sent back to main later.
		EditInfoActivity info = Robolectric.buildActivity(EditInfoActivity.class, edit.intent).setup().get();

		// A blank nickname stops the save with a prompt.
		type(info, R.id.nick_name_edit, " ");
		shadowOf(info).clickMenuItem(R.id.menu_text1);
		assertEquals(info.getString(R.string.please_input_nickname), prompt());

		// avatar from the album: the picked picture goes to the cropper, the crop comes back as the new avatar
		click(info, R.id.avatar_drawee_view);
		// Position 1 of the avatar source dialog is the album.
		chooseItem(1);
		IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = new File(info.getCacheDir(), "picked.jpg");
		Files.write(picture.toPath(), new byte[]{1, 2, 3});
		// The picked picture comes back as the result's data Uri.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		File avatar = crop(info, Uri.fromFile(picture));

		type(info, R.id.nick_name_edit, "Annie");
		click(info, R.id.sex_woman_radio);
		ruler(info, R.id.birthday_ruler_view, 1992);
		ruler(info, R.id.height_ruler_view, 170);
		ruler(info, R.id.weight_ruler_view, 58);
		save(info);
		// When opened from Settings, saving finishes with RESULT_OK instead of starting main.
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		// Robolectric does not deliver the result itself, so it is handed to main, which then
		// refreshes the nickname shown in Settings.
		shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null);
		assertEquals("Annie", text(main, R.id.nick_name_tv));

		// The local database row is read by guest id to check what the phone stored; the server's
		// copy is checked below.
		User stored = UserDao.getInstance().getUserById(MyApplication.getInstance().getLoginUser().getGuestId());
		assertEquals("Annie", stored.getNickName());
		assertEquals(1, stored.getSex());
		assertEquals("1992", stored.getBirthDate());
		assertEquals(170, stored.getHeight());
		assertEquals(58, stored.getWeight());
		assertEquals(avatar.getAbsolutePath(), stored.getHeadImgPath());
		assertEquals("Annie", call("loginUser2", "userName=ann@example.com&password=pw").getJSONObject("data")
				.getString("nickName"));
	}

	@Test
	public void logOutFromSettingsShowsLoginWithLastName() throws Exception {
		MainActivity main = mainAs("ann@example.com");
		click(main, R.id.exit_layout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The logout confirmation's positive button was clicked just above; the screen it then
		// starts is the login screen.
		Activity login = next(main);
		assertNull(MyApplication.getInstance().getLoginUser());
		// With no user logged in, ConfigSp's stored user id is 0.
		assertEquals(0, ConfigSp.getInstance().getUserId());
		assertTrue(login instanceof LoginActivity);
		assertEquals("ann@example.com", text(login, R.id.user_name_edit));
	}

	// ---------------------------------------------------------------- error paths

	@Test
	public void loginValidationServerErrorsAndNetworkFailure() throws Exception {
		call("registUser2", "userName=ann@example.com&password=pw1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextInputLayout name = login.findViewById(R.id.user_name_input_layout);
		TextInputLayout pwd = login.findViewById(R.id.pwd_input_layout);
		// Each click stops at the first bad field: an empty name first, then an empty password,
		// then "ann", which is neither a mail address nor a phone number.
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.please_input_mailbox_and_phone_number), String.valueOf(name.getError()));
		type(login, R.id.user_name_edit, "ann");
		assertNull("typing clears the error", name.getError());
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.please_input_password), String.valueOf(pwd.getError()));
		type(login, R.id.pwd_edit, "bad");
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.mailbox_and_phone_number_error), String.valueOf(name.getError()));

		type(login, R.id.user_name_edit, "ann@example.com");
		click(login, R.id.login_btn);
		// A known name with the wrong password gives err_code_2; an unknown name gives err_code_1.
		waitPrompt(R.string.err_code_2);
		type(login, R.id.user_name_edit, "bob@example.com");
		click(login, R.id.login_btn);
		waitPrompt(R.string.err_code_1);
		// Once the server is stopped, nothing answers on the proxy port, so the request fails with
		// err_network.
		server.stop();
		click(login, R.id.login_btn);
		waitPrompt(R.string.err_network);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(MyApplication.getInstance().getLoginUser());
	}

	@Test
	public void registerTakenAccountAndSignInErrors() throws Exception {
		call("registUser2", "userName=ann@example.com&password=pw1");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.user_name_edit, "ann@example.com");
		type(register, R.id.pwd_edit, "other");
		click(register, R.id.register_btn);
		// Registering a name that already exists gives err_code_3 and stays on the register
		// screen.
		waitPrompt(R.string.err_code_3);
		assertNull(shadowOf(register).getNextStartedActivity());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// WeChat without its app installed says so; a platform without a signed-in account fails authorisation
		click(login, R.id.wechat_img);
		assertEquals("微信没有安装", ShadowToast.getTextOfLatestToast());
		// No account was given to Sina Weibo in this test, so its sign-in fails with auth_error.
		click(login, R.id.sina_img);
		assertEquals(login.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The phone's media store as far as a camera request needs it: for an app targeting API 22 the platform turns
	 * the file Uri of the photo into a media content Uri by scanning the file (the host's part).
	 */
	public static class MediaScan extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider instance itself; each call overwrites
		 * it with the path of the latest request.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is the path of the photo file the capture will write, which the test uses to
			// create that file.
			scanned = arg;
			Bundle out = new Bundle();
			// The fixed content Uri returned under EXTRA_STREAM is what the caller gets back as
			// the media Uri.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * onCreate returns true so the provider is loaded; the other operations return null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Calls the server directly (what another phone of the user would do), for setup and to read what it holds. */
	private JSONObject call(String action, String query) throws Exception {
		// Host.call asserts status 1, so a setup call the server refuses stops the test right
		// there.
		return Host.call(server, action, query);
	}

	/**
	 * Builds a new login screen, fills in both fields and clicks login; the caller decides what to
	 * wait for.
	 */
	private LoginActivity login(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.user_name_edit, name);
		type(login, R.id.pwd_edit, password);
		click(login, R.id.login_btn);
		return login;
	}

	/** The main screen of a registered, logged-in user, on its Settings tab. */
	private MainActivity mainAs(String name) throws Exception {
		call("registUser2", "userName=" + name + "&password=pw");
		MainActivity main = next(login(name, "pw"));
		// main_tab_four is the Settings tab; exit_layout exists only once that tab's content is in
		// place, hence the wait.
		click(main, R.id.main_tab_four);
		Host.waitFor(() -> main.findViewById(R.id.exit_layout) != null);
		return main;
	}

	/** The activity the given one starts next, once it has started it. */
	private static <T extends Activity> T next(Activity from) throws Exception {
		// peekNextStartedActivity leaves the intent queued so Host.next can take it, and waitFor
		// idles the looper so a reply handled there can start the activity.
		Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Host.next(from);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		// EditTexts are TextViews too, so this also reads typed fields.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static int sex(Activity activity) {
		// A RadioGroup returns -1 when nothing is checked.
		return ((RadioGroup) activity.findViewById(R.id.sex_group)).getCheckedRadioButtonId();
	}

	/** The sex that the personal info screen checks for a new account of the platform with that profile value. */
	private static int sexOffered(String platform, int button, String key, Object value) throws Exception {
		HashMap<String, Object> profile = new HashMap<>();
		profile.put(key, value);
		// Because the id is new to the server, the sign-in goes to the personal info screen; for
		// WeChat the package must be installed first.
		ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), platform).setAccount(platform + "-1", "New", profile);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, button);
		return sex(next(login));
	}

	private static void ruler(Activity activity, int id, int value) {
		((RulerView) activity.findViewById(id)).setValue(value);
	}

	private static void nextStep(FindPwdActivity find) {
		// Next step is the screen's menu_text1 item, the same id the personal info screen uses for
		// save.
		shadowOf(find).clickMenuItem(R.id.menu_text1);
	}

	/** Picks an item of the avatar source dialog (0 camera, 1 album). */
	private static void chooseItem(int position) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
	}

	/** Answers the crop request of the given source as the cropper does: the crop is written where asked. */
	private static File crop(Activity activity, Uri source) throws Exception {
		// The crop request is the next queued result request, so this must run right after the
		// source result has been delivered.
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(source, crop.intent.getData());
		// The crop is written to the path of the EXTRA_OUTPUT Uri; its bytes (4, 5, 6) differ from
		// the source's (1, 2, 3).
		File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(out.toPath(), new byte[]{4, 5, 6});
		// The file has to be written before the result arrives, because the screen then takes that
		// file as the avatar.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
		return out;
	}

	/** Saves the personal info and waits until the success prompt has closed. */
	private static void save(EditInfoActivity info) throws InterruptedException {
		// On the personal info screen menu_text1 is the save item.
		shadowOf(info).clickMenuItem(R.id.menu_text1);
		waitPrompt(R.string.save_success);
		Host.idleFor(1200);
	}

	/** The text of the latest prompt shown (it may have closed already: the dialogs close themselves after 1.2 s). */
	private static String prompt() {
		// The search goes from newest to oldest so the latest PromptDialog wins; other dialogs
		// such as AlertDialogs are skipped, and null means no prompt has been shown.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof PromptDialog) {
				return ((TextView) shown.get(i).findViewById(cn.lorrovel.dialog.R.id.text)).getText().toString();
			}
		}
		return null;
	}

	private static void waitPrompt(int res) throws InterruptedException {
		// The text is resolved from the app's resources under the current qualifiers, so zh-rCN
		// tests compare against the localized string.
		String expected = RuntimeEnvironment.getApplication().getString(res);
		try {
			// waitFor throws AssertionError after 10 s; catching it and calling assertEquals makes
			// the failure report both the expected and the actual text.
			Host.waitFor(() -> expected.equals(prompt()));
		} catch (AssertionError e) {
			assertEquals(expected, prompt());
		}
	}
}
