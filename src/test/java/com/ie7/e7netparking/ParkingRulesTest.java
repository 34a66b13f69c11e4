/*
 * Pins down the Functions helpers the parking screens use: parsing a parking QR link into page and
 * content, the distance between two longitude/latitude points and its text, and fetching pictures
 * over HTTP with a fallback drawable.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Functions that the parking screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParkingRulesTest {
	@Test
	public void validQrCodeTakesOnlyAPageAndOneContent() {
		assertEquals(Arrays.asList("T", "Page_LocationMark", "L1B1A3"), Functions.ValidQRCode("http://qr.example/parking/Page_LocationMark.php?Content=L1B1A3"));
		// Each of these gets the same F,-1,-1 answer: https, no page, a parameter other than
		// Content, a value holding '=', a page without .php, and null.
		for (String bad : new String[] {"https://qr.example/parking/Page_LocationMark.php?Content=L1", "http://qr.example/parking/",
				"http://qr.example/parking/Page_LocationMark.php?Code=L1", "http://qr.example/parking/Page_LocationMark.php?Content=a=b",
				"http://qr.example/parking/Page_LocationMark?Content=L1", null})
			assertEquals(bad, Arrays.asList("F", "-1", "-1"), Functions.ValidQRCode(bad));
	}

	@Test
	public void distanceIsRoundedToFourDecimalsAndShownInMOrKm() {
		// Each point is given longitude first, then latitude, and the result keeps four decimals,
		// here 4823.1251 metres.
		assertEquals(4823.1251, Functions.CalDistance(121.52, 25.046, 121.567, 25.038), 0);
		assertEquals(0.0, Functions.CalDistance(121.52, 25.046, 121.52, 25.046), 0);
		// Below 1000 the metres are cut, not rounded (999.9 gives 999m); from 1000 up the text is
		// km with two decimals, so 4823 gives 4.82km.
		assertEquals(Arrays.asList("0m", "999m", "1.00km", "4.82km"),
			Arrays.asList(Functions.DistanceText(0), Functions.DistanceText(999.9), Functions.DistanceText(1000), Functions.DistanceText(4823)));
	}

	@Test
	public void urlPicReadsPicturesWithALengthAndGivesThePlaceholderWithout() throws Exception {
		Device.StartStandIn();
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// URL is built.
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", exchange -> {
			// A length of 0 makes the JDK server send the body chunked, with no Content-Length
			// header, and the second picture is then expected to be the couponlost placeholder.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "static/data/lot/lot1_1.png")));
			}
		});
		chunked.start();
		try {
			Bitmap[] pics = new Functions(RuntimeEnvironment.getApplication()).getUrlPic(new String[] {"http://app.parking.example/data/lot/lot1_1.png",
				"http://127.0.0.1:" + chunked.getAddress().getPort() + "/lot1_1.png"});
			assertEquals(2, pics.length);
			assertEquals(Arrays.asList(160, 120), Arrays.asList(pics[0].getWidth(), pics[0].getHeight()));
			assertEquals(R.drawable.couponlost, shadowOf(pics[1]).getCreatedFromResId());
		} finally {
			chunked.stop(0);
		}
	}
}
