/*
 * Robolectric tests drive the sign-in and sign-up screens through a host that launches and settles
 * activities, then read back toasts, dialogs, the signed-in preference and the client's connection
 * state. Accounts and version limits are put on the test network before each screen is tapped.
 * Each rejected attempt must leave the same screen on top with all of its fields and buttons
 * enabled again.
 */
package com.talrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules behind the sign-in form, the sign-up form and the version check. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends TalrevanTestBase {

	/**
	 * Pairs ids and texts by index, so texts needs at least as many entries as ids.
	 */
	private void fill(Activity screen, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++) ((EditText) screen.findViewById(ids[i])).setText(texts[i]);
	}

	/**
	 * Settles the host before reading the toast; when a tap shows no toast, Robolectric still
	 * returns the text of an earlier one.
	 */
	private String tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.settle();
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertFormEnabled(Activity screen, int... ids) {
		for (int id : ids) assertTrue(screen.findViewById(id).isEnabled());
	}

	/**
	 * The preference is stored as a string, so callers compare with "true" or "false"; null means
	 * it was never written.
	 */
	private String signedIn() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_signedin_key), null);
	}

	private static final int[] SIGNIN = { R.id.username, R.id.password };

	@Test
	public void signinFormRejectsEmptyFieldAndWrongPassword() {
		TalrevanNetwork.createAccount("alice", "alice@mail.test", "secret1");
		host = TalrevanHost.launch();
		Activity signin = host.top();
		// A password of spaces only counts as empty and gets the explanation rather than the
		// sign-in error.
		fill(signin, SIGNIN, "alice", "  ");
		assertEquals(app.getString(R.string.signin_explanation), tap(signin, R.id.signin));
		fill(signin, SIGNIN, "alice", "wrong1");
		assertEquals(app.getString(R.string.signin_error), tap(signin, R.id.signin));
		assertTrue(host.top() == signin);
		// A failed sign-in must still write the preference as "false", not leave it unset.
		assertEquals("false", signedIn());
		assertFormEnabled(signin, R.id.username, R.id.password, R.id.signin, R.id.create_account);
	}

	private static final int[] SIGNUP = { R.id.username, R.id.password, R.id.repassword, R.id.email };

	@Test
	public void signupRulesEachToastTheirOwnMessage() {
		// This account exists first so the last two cases can hit the duplicate checks.
		TalrevanNetwork.createAccount("dave1", "dave@mail.test", "secret1");
		host = TalrevanHost.launch();
		host.top().findViewById(R.id.create_account).performClick();
		host.settle();
		Activity form = host.top();
		assertTrue(form instanceof CreateAccountActivity);
		// Each row is username, password, repeated password, email and the toast expected; exactly
		// one field breaks a rule per row.
		String[][] cases = {
				{ "abcd", "secret1", "secret1", "e@mail.test", "Please enter valid username." },
				{ "1erin", "secret1", "secret1", "e@mail.test", "Username must start with an alphabetic character." },
				{ "erin 1", "secret1", "secret1", "e@mail.test", "Username must contain only a-z, A-Z and 0-9." },
				{ "erin1", "secret1", "secret2", "e@mail.test", "Please enter valid password." },
				{ "erin1", "secret1", "secret1", "erin-at-mail.test", "Please enter valid email." },
				{ "Dave1", "secret1", "secret1", "erin@mail.test",
						"Username has already been registered. Please use another username." },
				{ "erin1", "secret1", "secret1", "DAVE@mail.test",
						"The email address has already been registered. Please choose another email address." },
		};
		// The same form is refilled for every case, so each rejection must leave it reusable.
		for (String[] c : cases) {
			fill(form, SIGNUP, c[0], c[1], c[2], c[3]);
			// The username is the assertion message, so a failure names the case.
			assertEquals(c[0], c[4], tap(form, R.id.sign_up));
			assertTrue(host.top() == form);
			assertFormEnabled(form, R.id.username, R.id.password, R.id.repassword, R.id.email, R.id.sign_up);
		}
	}

	@Test
	public void versionCheckStopsOldAppAndOffersUpgrade() {
		TalrevanNetwork.createAccount("alice", "alice@mail.test", "secret1");
		host = TalrevanHost.launch();
		Activity signin = host.top();
		fill(signin, SIGNIN, "alice", "secret1");

		// app 1.0.0 is under the minimum: the upgrade dialog, no sign-in, its OK opens the store
		TalrevanNetwork.minimumVersion = "1.0.1";
		// The latest version stays at this value into the second block, where only the minimum is
		// lowered.
		TalrevanNetwork.latestVersion = "1.0.1";
		signin.findViewById(R.id.signin).performClick();
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("need to be upgraded"));
		assertTrue(host.top() == signin);
		// Being under the minimum must stop before any connection is made.
		assertEquals(ConnectionState.STATE_DISCONNECTED, TalrevanClient.instance().GetConnectionState());
		assertFormEnabled(signin, R.id.username, R.id.password, R.id.signin, R.id.create_account);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The store opens outside the app, so it is found as the last intent the host recorded.
		Intent store = host.outside.get(host.outside.size() - 1).intent;
		assertEquals("market://details?id=com.talrevan", store.getDataString());

		// app 1.0.0 is allowed but older than the latest: the offer, and No signs in
		TalrevanNetwork.minimumVersion = "1.0.0";
		signin.findViewById(R.id.signin).performClick();
		host.settle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("do you want to update?"));
		// While the offer is showing the sign-in has not happened yet.
		assertEquals("false", signedIn());
		// Declining the update carries on with the sign-in instead of cancelling it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertTrue(host.top() instanceof TalrevanActivity);
		assertEquals("true", signedIn());
		assertEquals(ConnectionState.STATE_CONNECTED, TalrevanClient.instance().GetConnectionState());
	}
}
