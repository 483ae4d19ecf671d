/*
 * Sends real GET requests through the FastVolley singleton to the HtServer that Host.server
 * starts, waiting for each answer. The first test follows a password change: a registration
 * carried by its query, then a sendCode that keeps the session cookie. Next comes an update that
 * fails without the cookie and succeeds with enableSetSession, and finally a login with the new
 * password. The second test checks that an empty JSESSIONID from the server clears the stored
 * session.
 */
package cn.lorrovel.fastvolley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.Host;
import cn.lorrovel.htwatch.bean.User;
import stubserver.HtServer;

/** GET requests through the app's FastVolley queue against the server stand-in: query params and the session cookie. */
@RunWith(RobolectricTestRunner.class)
public class FvStringRequestTest {

	private HtServer server;
	private final AtomicReference<Object> answer = new AtomicReference<>();

	@Before
	public void startServer() throws Exception {
		server = Host.server();
	}

	@After
	public void stopServer() {
		// Removes the HTTP proxy properties and stops the server, so neither outlasts the test.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	private <T> FvGenericObjectRequest<T> get(String action, Class<T> type, String... params) {
		Map<String, String> map = new LinkedHashMap<>();
		// Params come in name, value pairs. The LinkedHashMap keeps their order, which is the
		// query order checked below.
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		// Success and error both land in answer; send tells them apart by type.
		return new FvGenericObjectRequest<T>(Request.Method.GET, "http://api.example/open/" + action + ".action",
				answer::set, answer::set, type, map);
	}

	@SuppressWarnings("unchecked")
	private <T> GenericObjectResult<T> send(FvGenericObjectRequest<T> request) throws Exception {
		// Cleared first, so waitFor does not return on the previous request's answer.
		answer.set(null);
		FastVolley.getInstance().oneShotRequest(request);
		Host.waitFor(() -> answer.get() != null);
		if (answer.get() instanceof VolleyError) {
			throw new AssertionError("request failed", (VolleyError) answer.get());
		}
		return (GenericObjectResult<T>) answer.get();
	}

	@Test
	public void getCarriesItsParamsAndTheSessionGoesFromSendCodeToTheRequestThatAsks() throws Exception {
		String phone = "13800138000";
		String newPwd = "n&w= ü";
		// Without the params in the query the server answers "missing parameter".
		assertEquals(1, send(get("registUser2", User.class, "userName", phone, "password", "old")).getStatus());

		FvGenericObjectRequest<Void> sendCode = get("sendCode", Void.class, "phoneNum", phone);
		// This request keeps the session cookie that comes back with its answer.
		sendCode.enableGetSession();
		assertEquals(1, send(sendCode).getStatus());
		String code = server.lastCode(phone);

		// A request that does not ask for the session goes without it.
		GenericObjectResult<Void> without = send(get("updateUserPwd", Void.class, "phoneNum", phone, "code", code, "newPwd", newPwd));
		// Without the cookie, the server finds no code sent in this session.
		assertEquals(HtServer.ERR_NO_CODE, without.getErrCode());
		assertTrue(without.getMsg(), without.getMsg().startsWith("No code was sent"));

		FvGenericObjectRequest<Void> update = get("updateUserPwd", Void.class, "phoneNum", phone, "code", code, "newPwd", newPwd);
		update.enableSetSession();
		// The query is form-encoded: & becomes %26, = becomes %3D, the space becomes +, and ü
		// becomes its UTF-8 bytes %C3%BC.
		assertEquals("http://api.example/open/updateUserPwd.action?phoneNum=" + phone + "&code=" + code
				+ "&newPwd=n%26w%3D+%C3%BC", update.getUrl());
		assertEquals(1, send(update).getStatus());

		GenericObjectResult<User> login = send(get("loginUser2", User.class, "userName", phone, "password", newPwd));
		assertEquals(1, login.getStatus());
		// The login works with the changed password, so the update went through.
		assertEquals(phone, login.getData().getName());
	}

	@Test
	public void anEmptySessionCookieEndsTheSession() {
		FastVolley volley = FastVolley.getInstance();
		volley.checkSessionCookie(Collections.singletonMap("Set-Cookie", "JSESSIONID=abc; Path=/"));
		// An empty JSESSIONID value drops the cookie stored by the line before, so
		// addSessionCookie adds no header.
		volley.checkSessionCookie(Collections.singletonMap("Set-Cookie", "JSESSIONID=; Path=/"));
		Map<String, String> headers = new HashMap<>();
		volley.addSessionCookie(headers);
		assertTrue(headers.isEmpty());
	}
}
