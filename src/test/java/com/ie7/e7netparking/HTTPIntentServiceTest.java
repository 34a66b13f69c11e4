package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTTPIntentServiceTest {
	@Before
	public void setUp() throws Exception {
		Device.StartStandIn();
	}

	/**
	 * keysAndValues alternates names and values; ("UserID","0900","DeviceID","d") becomes keys
	 * [UserID, DeviceID] and values [0900, d]. An odd count throws at i + 1.
	 */
	private Intent Post(String page, String... keysAndValues) {
		ArrayList<String> keys = new ArrayList<String>(), values = new ArrayList<String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			keys.add(keysAndValues[i]);
			values.add(keysAndValues[i + 1]);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTTPIntentService.class);
		intent.putExtra("Page", page);
		intent.putExtra("PostKey", keys);
		intent.putExtra("PostData", values);
		Robolectric.buildIntentService(HTTPIntentService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is checked, since it is the one produced by this handleIntent
		// call.
		Intent reply = sent.get(sent.size() - 1);
		assertEquals("com.e7net.action.RECEIVE_MESSAGE", reply.getAction());
		assertEquals(page, reply.getStringExtra("Request_Page"));
		return reply;
	}

	@Test
	public void postsThePageAndBroadcastsTheBody() {
		Intent reply = Post("UserLogin", "UserID", "0900000000", "DeviceID", "d", "UserPwd", "密碼123");
		assertEquals("PostOK", reply.getStringExtra("Http_Result_Code"));
		assertTrue(reply.getStringExtra("Http_Result"), reply.getStringExtra("Http_Result").contains("\"LoginFlag\": \"N\""));
	}

	@Test
	public void anUnknownPageIsNot200() {
		Intent reply = Post("NoSuchPage");
		assertEquals(Arrays.asList("StatusCode<>200", ""), Arrays.asList(reply.getStringExtra("Http_Result_Code"), reply.getStringExtra("Http_Result")));
	}

	@Test
	public void aBackendThatIsDownFailsThePing() throws Exception {
		Device.StopStandIn();
		try {
			assertEquals("PingPageFailed", Post("UserLogin").getStringExtra("Http_Result_Code"));
		} finally {
			// Restarting in finally leaves the backend running for the next test even when the
			// assertion fails.
			Device.StartStandIn();
		}
	}
}
