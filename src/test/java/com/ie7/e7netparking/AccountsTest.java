package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	@Test
	public void signUpVerifyBySmsAndLogIn() throws Exception {
		Activity home = Member.Home("0911000001", "secret1");
		assertEquals(ActMain.class, home.getClass());
	}
}
