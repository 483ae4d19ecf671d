/*
 * Feeds raw JSON bodies through a generic request's parseNetworkResponse and deliverResponse, as
 * Volley would, and checks the typed result the listener receives. The result carries the status,
 * errCode and msg fields, plus data parsed into the requested class, a list of it for array
 * requests, or nothing for Void. The listener of every request writes into the result field, which
 * answer returns.
 */
package cn.lorrovel.fastvolley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import cn.lorrovel.fastvolley.custom.FvGenericArrayRequest;
import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericArrayResult;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.bean.TransformData;
import cn.lorrovel.htwatch.bean.User;

/** The server's {status, errCode, msg, data} answer as the generic requests hand it to the app, with the app's type args. */
@RunWith(RobolectricTestRunner.class)
public class FvGenericRequestTest {

	private Object result;

	/** As Volley does: the network bytes (no charset header) parsed, then delivered. */
	private Object answer(FvStringRequest request, String body) {
		// The listener sets result even when the parsed result is null, as the empty body below
		// shows, so a value from an earlier call never survives.
		request.deliverResponse(request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8))).result);
		return result;
	}

	private <T> FvGenericObjectRequest<T> object(Class<T> type) {
		// A GET whose listener stores its answer in result; the URL is never requested here.
		return new FvGenericObjectRequest<T>(Request.Method.GET, "http://api.example/open/x.action", null, r -> result = r, type, new HashMap<>());
	}

	@Test
	public void objectAndVoidAnswers() {
		GenericObjectResult<?> user = (GenericObjectResult<?>) answer(object(User.class),
				"{\"status\":1,\"errCode\":0,\"msg\":\"ok\",\"data\":{\"guestId\":7,\"nickName\":\"安\"}}");
		assertEquals(1, user.getStatus());
		assertEquals("ok", user.getMsg());
		assertEquals(7, ((User) user.getData()).getGuestId());
		assertEquals("安", ((User) user.getData()).getNickName());

		// Void still gets the common fields (the app's parserResult needs them), and data is not read.
		GenericObjectResult<?> failed = (GenericObjectResult<?>) answer(object(Void.class),
				"{\"status\":0,\"errCode\":2,\"msg\":\"密码错误\",\"data\":{\"guestId\":7}}");
		assertEquals(0, failed.getStatus());
		assertEquals(2, failed.getErrCode());
		assertEquals("密码错误", failed.getMsg());
		assertNull(failed.getData());

		// An empty body gives the listener null instead of a result object.
		assertNull(answer(object(User.class), ""));
	}

	@Test
	public void arrayAnswers() {
		FvGenericArrayRequest<TransformData> request = new FvGenericArrayRequest<TransformData>(Request.Method.GET,
				"http://api.example/open/getEnergy.action", null, r -> result = r, TransformData.class, new HashMap<>());
		GenericArrayResult<?> days = (GenericArrayResult<?>) answer(request,
				"{\"status\":1,\"errCode\":0,\"data\":[{\"timeStamp\":86400,\"step\":500},{\"timeStamp\":172800,\"step\":80,\"deepTime\":3}]}");
		assertEquals(1, days.getStatus());
		List<?> data = days.getData();
		assertEquals(2, data.size());
		assertEquals(500, ((TransformData) data.get(0)).getStep());
		assertEquals(3, ((TransformData) data.get(1)).getDeepTime());

		// With no data field, the common fields are still read and data stays null.
		GenericArrayResult<?> none = (GenericArrayResult<?>) answer(request, "{\"status\":0,\"errCode\":6,\"msg\":\"Missing\"}");
		assertEquals(6, none.getErrCode());
		assertEquals("Missing", none.getMsg());
		assertNull(none.getData());
	}
}
