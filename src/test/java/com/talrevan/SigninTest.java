/*
 * Covers the path from start to sign-in and back: the service in the foreground at start, sign-in
 * writing preferences, sign-up through CreateAccountActivity, the forgot-password browser intent,
 * sign-out from every tab, and reconnection after a dropped connection and after boot.
 * TalrevanNetwork sets up accounts and cuts the connection, while TalrevanHost plays the system's
 * part. Preferences are read from the default SharedPreferences under the string of a resource
 * key. assertSignedIn groups the checks that define the signed-in state.
 */
package com.talrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Start, sign in, create account, forgot password, sign out, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest extends TalrevanTestBase {

	/**
	 * Every preference read here is stored as a string, including the signed-in flag as "true" or
	 * "false". An absent key gives null.
	 */
	private String pref(int key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		return prefs.getString(app.getString(key), null);
	}

	private void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The signed-in state means the main screen is on top, no sign-in screen instance is left, the
	 * client is connected and the flag is saved.
	 */
	private void assertSignedIn() {
		assertTrue(host.top() instanceof TalrevanActivity);
		assertNull(SigninActivity.instance());
		assertEquals(ConnectionState.STATE_CONNECTED, TalrevanClient.instance().GetConnectionState());
		assertEquals("true", pref(R.string.pref_signedin_key));
	}

	@Test
	public void startShowsSigninWithServiceInForeground() {
		host = TalrevanHost.launch();
		assertTrue(host.top() instanceof SigninActivity);
		assertNotNull(TalrevanClient.instance());
		Notification ongoing = shadowOf(TalrevanService.instance()).getLastForegroundNotification();
		assertNotNull(ongoing);
		// The notification must carry the ongoing flag, and before sign-in its text reads Offline.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Offline", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void signInShowsContactsAndWritesPrefs() {
		// the version servers answer "1.0.0" like the app: the up-to-date branch of the version check
		host = TalrevanHost.signIn("alice", "secret1");
		assertSignedIn();
		TalrevanActivity main = (TalrevanActivity) host.top();
		// After sign-in the contacts tab is selected and showing, and no toast appears.
		assertTrue(main.getCurrentActivity() instanceof ContactsActivity);
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_contact)).isChecked());
		assertEquals("alice", pref(R.string.pref_username_key));
		assertEquals("secret1", pref(R.string.pref_passwd_key));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void signUpReturnsFilledFormAndSignsIn() {
		host = TalrevanHost.launch();
		SigninActivity signin = (SigninActivity) host.top();
		signin.findViewById(R.id.create_account).performClick();
		host.settle();
		Activity form = host.top();
		assertTrue(form instanceof CreateAccountActivity);
		type(form, R.id.username, "carol_7");
		type(form, R.id.password, "secret7");
		type(form, R.id.repassword, "secret7");
		type(form, R.id.email, "carol@mail.test");
		// Signing up finishes the form, and settle destroys it. Its values return to the sign-in
		// fields, which then sign the new account in.
		form.findViewById(R.id.sign_up).performClick();
		host.settle();
		assertTrue(form.isDestroyed());
		assertEquals("carol_7", text(signin, R.id.username));
		assertEquals("secret7", text(signin, R.id.password));
		assertSignedIn();
		assertEquals("carol_7", pref(R.string.pref_username_key));
	}

	@Test
	public void forgotPasswordOpensResetPage() {
		host = TalrevanHost.launch();
		host.top().findViewById(R.id.forgot_password).performClick();
		host.settle();
		// The reset page opens as an ACTION_VIEW request to a browser outside the app.
		Intent view = host.outside.get(host.outside.size() - 1).intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://messenger.example/Account/ResetPassword", view.getDataString());
	}

	@Test
	public void signOutFromTabMenusAndMyInfoTitleBar() {
		host = TalrevanHost.signIn("alice", "secret1");
		// the dialer has no menu of its own: the main screen's menu is tried there
		int[] tabs = { R.id.main_tab_contact, R.id.main_tab_chatlist, R.id.main_tab_dialer, R.id.main_tab_history,
				R.id.main_tab_myinfo };
		// Each pass signs out and then back in, so the next tab starts from a signed-in main
		// screen. The top activity is read again on every pass.
		for (int tab : tabs) {
			TalrevanActivity main = (TalrevanActivity) host.top();
			((RadioButton) main.findViewById(tab)).setChecked(true);
			host.settle();
			// On the My Info tab, sign-out is the title-bar action, and it needs the confirm
			// dialog's positive button.
			if (tab == R.id.main_tab_myinfo) {
				main.findViewById(R.id.action).performClick();
				host.settle();
				AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
				confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else {
				// On every other tab the tab activity's own menu is used. The dialer is the
				// exception, where the main activity's menu is used.
				shadowOf(tab == R.id.main_tab_dialer ? main : main.getCurrentActivity()).clickMenuItem(R.id.menu_signout);
			}
			host.settle();
			assertTrue(host.top() instanceof SigninActivity);
			assertEquals(ConnectionState.STATE_DISCONNECTED, TalrevanClient.instance().GetConnectionState());
			assertEquals("false", pref(R.string.pref_signedin_key));
			assertEquals(0, ShadowToast.shownToastCount());
			// the form keeps the account: signing in again needs one tap
			assertEquals("alice", text(host.top(), R.id.username));
			host.top().findViewById(R.id.signin).performClick();
			host.settle();
			assertSignedIn();
		}
	}

	@Test
	public void reconnectsAfterDropAndServiceStartsAtBoot() {
		host = TalrevanHost.signIn("alice", "secret1");
		// When the connection drops, the client disconnects and the sign-in screen comes back on
		// top.
		TalrevanNetwork.dropConnection();
		host.settle();
		assertEquals(ConnectionState.STATE_DISCONNECTED, TalrevanClient.instance().GetConnectionState());
		assertTrue(host.top() instanceof SigninActivity);

		// The arguments are the detailed state, the network type, subtype 0, available, and the
		// state: a connected Wi-Fi network.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The connectivity broadcast alone brings the app back to signed in, once settle has run
		// its receivers.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		host.settle();
		assertSignedIn();

		// the device restarts: nothing runs, then the boot broadcast arrives
		host.end();
		assertNull(TalrevanService.instance());
		// The receiver is called directly, as the boot broadcast would call it. settle then starts
		// the service it asks for, and that service connects again.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		assertNotNull(TalrevanService.instance());
		assertEquals(ConnectionState.STATE_CONNECTED, TalrevanClient.instance().GetConnectionState());
	}
}
