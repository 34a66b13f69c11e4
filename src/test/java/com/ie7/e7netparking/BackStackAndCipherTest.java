/*
 * Checks the Functions rules the account screens rely on: the AES round trip for a saved password,
 * the back stack that VisitAct builds and GetLastAct and GetLastBundle read, and the blank-text
 * check. The stack tests trace pushes, revisits and a return to ActMain, checking after each step
 * which screen back would return to and which extras it would carry.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Functions' rules that the account screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackStackAndCipherTest {
	@Test
	public void savedPasswordRoundTripsThroughAes() {
		// The text mixes Chinese and ASCII so the round trip covers multi-byte characters.
		String sealed = Functions.EncryptAES("密碼secret1");
		assertNotEquals("密碼secret1", sealed);
		assertEquals("密碼secret1", Functions.DecryptAES(sealed));
		// Text that is not a cipher text decrypts to null rather than throwing.
		assertEquals(null, Functions.DecryptAES("not a cipher text"));
	}

	@Test
	public void backGoesToThePreviousScreenWithItsExtrasAndARevisitPopsTheStack() {
		// Stack [ActMain, ActMore]: back from ActMore goes to ActMain.
		Functions.VisitAct(ActMain.class, null);
		Functions.VisitAct(ActMore.class, null);
		assertEquals(ActMain.class, Functions.GetLastAct());
		Bundle extras = new Bundle();
		extras.putString("FromAct", "ActMore");
		// Stack [ActMain, ActMore, ActCarManage]: back goes to ActMore.
		Functions.VisitAct(ActCarManage.class, extras);
		assertEquals(ActMore.class, Functions.GetLastAct());
		// Visiting ActMore again pops ActCarManage, so back is ActMain once more.
		Functions.VisitAct(ActMore.class, new Bundle());
		assertEquals(ActMain.class, Functions.GetLastAct());
		Functions.VisitAct(ActCarManage.class, extras);
		// GetLastBundle gives the extras stored with ActCarManage, the entry below the top.
		Functions.VisitAct(ActDataMaintain.class, null);
		assertEquals("ActMore", Functions.GetLastBundle().getString("FromAct"));
	}

	@Test
	public void theHomeMenuStartsTheStackAgain() {
		Functions.VisitAct(ActMain.class, null);
		Functions.VisitAct(ActMore.class, null);
		Functions.VisitAct(ActCarManage.class, null);
		// Visiting ActMain clears what was stacked above it, so the later ActCarManage sits
		// directly on ActMain.
		Functions.VisitAct(ActMain.class, null);
		Functions.VisitAct(ActCarManage.class, null);
		assertEquals(ActMain.class, Functions.GetLastAct());
	}

	@Test
	public void blankTextCountsAsEmpty() {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.setText("  ");
		// isEmpty trims the text first: two spaces count as empty, while " a " does not.
		assertTrue(new Functions().isEmpty(edit));
		edit.setText(" a ");
		assertFalse(new Functions().isEmpty(edit));
	}
}
