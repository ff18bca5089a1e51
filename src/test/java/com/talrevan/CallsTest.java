/*
 * Robolectric tests drive the dialer, the call screen, the call history tab, notification intents
 * and the proximity sensor after a sign-in through the test host. Calls are started from the UI or
 * the client, answered, refused or ended through the test network, and checked by what the screens
 * show and by the CallHistory table read straight from the client's database. Helpers below find
 * keypad keys, build list cells and context items, and add history rows with a chosen day offset
 * and duration.
 */
package com.talrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.cursoradapter.widget.CursorAdapter;
import com.talrevan.ui.Digit;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Dialer, calls, call history, notification taps and the proximity sensor. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends TalrevanTestBase {

	@Test
	public void dialerTypesShowsFlagPicksCountryCallsAndPicksContact() {
		signIn();
		// A balance is put so calls to phone numbers are not refused for payment.
		TalrevanNetwork.balances.put("alice", 5.0);
		DialerActivity dialer = dialer();
		EditText number = dialer.findViewById(R.id.Number);
		ImageView flag = dialer.findViewById(R.id.CountryFlag);
		// With nothing typed, the flag is the home country's.
		assertEquals(R.drawable.large_flag_us, res(flag));
		press(dialer.findViewById(R.id.Dialer), "0044207");
		assertEquals("0044207", number.getText().toString());
		// Typing an international prefix followed by a country code switches the flag as the
		// digits arrive.
		assertEquals(R.drawable.large_flag_gb, res(flag));
		number.setText("");

		flag.performClick();
		host.settle();
		Dialog countries = ShadowDialog.getLatestDialog();
		ListView list = countries.findViewById(android.R.id.list);
		int gb = 0;
		while (!"GB".equals(((Cursor) list.getItemAtPosition(gb)).getString(1))) gb++;
		list.performItemClick(null, gb, list.getItemIdAtPosition(gb));
		host.settle();
		assertFalse(countries.isShowing());
		// Choosing a country also sets a sample number as the field's hint.
		assertEquals("020 555 XXXX", number.getHint().toString());
		assertEquals(R.drawable.large_flag_gb, res(flag));

		number.setText("02071234567");
		// A number with a leading 0 is called with the chosen country's code in place of that 0.
		assertEquals("+442071234567", callShown(dialer));
		assertEquals("dialer", main().getTabHost().getCurrentTabTag());
		number.setText("");
		// Call on an empty field refills it with the last number dialled instead of calling.
		dialer.findViewById(R.id.Call).performClick();
		host.settle();
		assertEquals("+442071234567", number.getText().toString());

		dialer.findViewById(R.id.Addressbook).performClick();
		host.settle();
		// The contact picker is only opened after the contacts permission has been asked for and
		// granted.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf((Activity) main()).getLastRequestedPermission().requestedPermissions[0]);
		grant(Manifest.permission.READ_CONTACTS);
		main().onRequestPermissionsResult(TalrevanActivity.READ_CONTACTS_PERMISSIONS_REQUEST,
				new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		// The provider must exist before the pick is answered, so the returned URI can be queried.
		Robolectric.setupContentProvider(PickedPhone.class, "com.talrevan.test.phones");
		IntentForResult pick = last(host.outside);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		host.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.talrevan.test.phones/1")));
		// The picked row's number replaces whatever was in the field.
		assertEquals("+15550001111", number.getText().toString());
	}

	@Test
	public void outgoingCallRingsConnectsTogglesSendsDtmfAndHangsUp() {
		signIn();
		TalrevanNetwork.createAccount("bob", "bob@mail.test", "pw-bob");
		DialerActivity dialer = dialer();
		((EditText) dialer.findViewById(R.id.Number)).setText("bob");
		dialer.findViewById(R.id.Call).performClick();
		host.settle();
		ActiveCallActivity call = ActiveCallActivity.instance();
		assertEquals("activecall", main().getTabHost().getCurrentTabTag());
		assertEquals("bob", text(call, R.id.incallContactName));
		// Until the far end answers, the timer field shows ringing instead of a time.
		assertEquals("ringing", text(call, R.id.incallElapsedTime));

		TalrevanNetwork.answerCall();
		waitForTimer(call);
		TalrevanClient client = TalrevanClient.instance();
		call.findViewById(R.id.incallMuteMicButton).performClick();
		assertTrue(client.IsMicMute());
		call.findViewById(R.id.incallSpeakerButton).performClick();
		// Each toggle is checked on the client, not on the button, so the whole path from tap to
		// client is covered.
		assertTrue(client.isAudioRoutedToSpeaker());
		call.findViewById(R.id.incallHoldButton).performClick();
		// Hold mutes the speaker as well as the microphone.
		assertTrue(client.IsSpeakerMute());
		call.findViewById(R.id.incallNumpadShow).performClick();
		press(call.findViewById(R.id.incallDialer), "5#");
		// The call screen keypad has no number field, so its keys go out as DTMF and arrive at the
		// network in order.
		assertEquals("5#", TalrevanNetwork.dtmfReceived());

		call.findViewById(R.id.HangupCall).performClick();
		host.settle();
		assertEquals("dialer", main().getTabHost().getCurrentTabTag());
		// Hanging up hides the active call tab and returns to the dialer.
		assertEquals(View.GONE, main().findViewById(R.id.main_tab_activecall).getVisibility());
		assertEquals("OUT bob", historyRows());

		((EditText) dialer.findViewById(R.id.Number)).setText("+15551234567");
		dialer.findViewById(R.id.Call).performClick();
		host.settle();
		assertEquals("Call ended: 402 Payment Required", ShadowToast.getTextOfLatestToast());
		AlertDialog topUp = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(topUp.isShowing());
		assertEquals("Payment Required", shadowOf(topUp).getTitle());
	}

	@Test
	public void incomingCallIsAcceptedAndAnUnansweredOneIsMissed() {
		signIn();
		TalrevanNetwork.createAccount("bob", "bob@mail.test", "pw-bob");
		TalrevanNetwork.callUser("bob");
		host.settle();
		ActiveCallActivity call = ActiveCallActivity.instance();
		// An incoming caller is shown by full address, not by the bare username an outgoing call
		// shows.
		assertEquals("bob@localhost", text(call, R.id.incallContactName));
		acceptAndHangUp(call);

		TalrevanNetwork.callUser("bob");
		host.settle();
		// The caller hangs up before anyone accepts, which must be logged as missed.
		TalrevanNetwork.hangupCall();
		host.settle();
		assertEquals("IN bob@localhost, MISSED bob@localhost", historyRows());
		TextView badge = main().findViewById(R.id.history_new_message);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		// The missed call raises the history badge to 1 and posts a notification under id 300.
		assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(300));
	}

	// The main screen was closed by Back, so the service opens it for the call.
	@Test
	public void incomingCallIsAnsweredAfterTheMainScreenWasClosed() {
		signIn();
		TalrevanNetwork.createAccount("carol", "carol@mail.test", "pw-carol");
		TalrevanNetwork.createAccount("bob", "bob@mail.test", "pw-bob");
		TalrevanNetwork.callUser("carol");
		host.settle();
		acceptAndHangUp(ActiveCallActivity.instance());
		// Back closes the main screen entirely; the next incoming call must still reach a call
		// screen.
		main().onBackPressed();
		host.settle();
		// The main screen clears its instance when it is destroyed, so null here proves it is
		// gone.
		assertEquals(null, main());

		TalrevanNetwork.callUser("bob");
		host.settle();
		ActiveCallActivity call = ActiveCallActivity.instance();
		assertEquals("bob@localhost", text(call, R.id.incallContactName));
		acceptAndHangUp(call);
		assertEquals("IN carol@localhost, IN bob@localhost", historyRows());
	}

	@Test
	public void historyShowsSectionsRedialsEditsDeletesAndClears() throws Exception {
		signIn();
		grant(Manifest.permission.RECORD_AUDIO);
		TalrevanNetwork.balances.put("alice", 5.0);
		// Written under another username; it must never appear in this account's list and must
		// survive the clear.
		TalrevanClient.instance().database.execSQL("INSERT INTO CallHistory (Username, StartTime, CallNumber, CallDirection) VALUES (?, ?, ?, ?)",
				new Object[] { "bob", "2026-01-01 10:00:00", "alice@localhost", "OUT" }); // another account's call
		addHistory(0, "MISSED", "Carol", "carol@localhost", 0);
		addHistory(-1, "IN", "Bob", "+15551230000", 125);
		addHistory(-1, "OUT", "+15559990000", "+15559990000", 7);
		tab(R.id.main_tab_history);
		HistoryActivity history = HistoryActivity.instance();
		ListView list = history.getListView();
		// Rows are grouped under day headers, newest first, and each shows name(number) with
		// @localhost stripped from addresses.
		assertEquals("Today|Carol(carol)|Yesterday|Bob(+15551230000)|+15559990000|", rows(list));
		CursorAdapter built = history.dataSource();
		tab(R.id.main_tab_contact);
		tab(R.id.main_tab_history);
		// Returning to the tab on the same day keeps the adapter already built.
		assertSame(built, history.dataSource()); // built today: kept
		Field refreshed = HistoryActivity.class.getDeclaredField("lastRefreshDate");
		refreshed.setAccessible(true);
		// Moving the last refresh back by 86400000 ms, one day, makes the list look stale across
		// midnight.
		refreshed.set(history, new Date(System.currentTimeMillis() - 86400000L));
		tab(R.id.main_tab_contact);
		tab(R.id.main_tab_history);
		assertNotSame(built, history.dataSource()); // built before midnight: rebuilt
		View bob = cell(list, 3);
		// 125 seconds shows as 02:05.
		assertEquals("02:05", text(bob, R.id.history_cell_duration));
		assertEquals(R.drawable.history_incoming, res((ImageView) bob.findViewById(R.id.history_cell_icon)));
		assertEquals(R.drawable.history_missedcall, res((ImageView) cell(list, 1).findViewById(R.id.history_cell_icon)));
		assertEquals(R.drawable.history_outgoing, res((ImageView) cell(list, 4).findViewById(R.id.history_cell_icon)));

		// Tapping a row calls its number straight away, since audio permission and balance are in
		// place.
		list.performItemClick(bob, 3, list.getItemIdAtPosition(3));
		host.settle();
		assertEquals("+15551230000", text(ActiveCallActivity.instance(), R.id.incallContactName));
		ActiveCallActivity.instance().findViewById(R.id.HangupCall).performClick();
		host.settle();

		tab(R.id.main_tab_history);
		list = history.getListView();
		int row = position(list, "Bob(+15551230000)");
		// Context item 2 copies the row's number into the dialer without calling.
		history.onContextItemSelected(contextItem(2, list, row));
		host.settle();
		assertEquals("dialer", main().getTabHost().getCurrentTabTag());
		assertEquals("+15551230000", ((TextView) DialerActivity.instance().findViewById(R.id.Number)).getText().toString());

		tab(R.id.main_tab_history);
		// Item 3 deletes the row; position then returns -1.
		history.onContextItemSelected(contextItem(3, list, position(list, "Carol(carol)")));
		host.settle();
		assertEquals(-1, position(list, "Carol(carol)"));
		// Item 1 calls the row's number and opens the call tab.
		history.onContextItemSelected(contextItem(1, list, position(list, "Bob(+15551230000)")));
		host.settle();
		assertEquals("activecall", main().getTabHost().getCurrentTabTag());
		ActiveCallActivity.instance().findViewById(R.id.HangupCall).performClick();
		host.settle();

		tab(R.id.main_tab_history);
		shadowOf(history).clickMenuItem(R.id.menu_clear_history);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear History", shadowOf(ask).getTitle());
		// Negative cancels the clear and leaves rows in place.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertTrue(list.getCount() > 0);
		// The main screen's action button opens the same question; positive clears every row of
		// this account.
		main().findViewById(R.id.action).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(0, list.getCount());
		// Only the row written under another username remains; the calls made earlier in this test
		// were removed too.
		assertEquals("OUT alice@localhost", historyRows());
	}

	@Test
	public void notificationTapsOpenTheirScreens() {
		signIn();
		TalrevanNetwork.createAccount("bob", "bob@mail.test", "pw-bob");
		// The intent's extras choose the screen: NotifID 200 opens chats and 300 opens history.
		tap(new Intent().putExtra("NotifID", 200));
		assertEquals("chats", main().getTabHost().getCurrentTabTag());
		tap(new Intent().putExtra("NotifID", 300));
		assertEquals("history", main().getTabHost().getCurrentTabTag());

		tap(new Intent().putExtra("ChatTo", "bob@localhost"));
		assertEquals("bob@localhost", ((ChatActivity) host.top()).peerJid());
		host.top().finish();
		host.settle();
		tap(new Intent().putExtra("OpenMyAccount", ""));
		assertTrue(host.top() instanceof WebViewActivity);
		host.top().finish();
		host.settle();

		// This intent asks about the call first, so the audio call question appears instead of a
		// call.
		tap(new Intent().putExtra("CheckCallPermission", true).putExtra("Number", "+15551234567").putExtra("Name", "Ann"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("Audio Call", shadowOf(ask).getTitle());
		ask.dismiss();
		// This one only puts the number in the dialer, with no call.
		tap(new Intent().putExtra("GoToDialerAndShowNumber", true).putExtra("Number", "5551234").putExtra("Name", "Ann"));
		assertEquals("dialer", main().getTabHost().getCurrentTabTag());
		assertEquals("5551234", ((TextView) DialerActivity.instance().findViewById(R.id.Number)).getText().toString());
	}

	@Test
	public void proximityDuringACallHidesAndShowsTheScreen() {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The sensor's maximum range is 5, so 5 reads as far and 0 as near.
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sensors).addSensor(proximity);
		signIn();
		TalrevanNetwork.createAccount("bob", "bob@mail.test", "pw-bob");
		TalrevanNetwork.callUser("bob");
		host.settle();
		ViewGroup decor = (ViewGroup) main().getWindow().getDecorView();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		host.settle();
		// A near reading hides every child of the window's decor view during the call.
		for (int i = 0; i < decor.getChildCount(); i++) assertEquals(View.INVISIBLE, decor.getChildAt(i).getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		host.settle();
		for (int i = 0; i < decor.getChildCount(); i++) assertEquals(View.VISIBLE, decor.getChildAt(i).getVisibility());
		TalrevanNetwork.hangupCall();
		host.settle();
		// Ending the call unregisters the sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	// rules

	@Test
	public void dialNumberDialsHandsToDialerRefusesEmergencyAndAsksForMicrophone() {
		signIn();
		TalrevanNetwork.createAccount("bob", "bob@mail.test", "pw-bob");
		TalrevanClient client = TalrevanClient.instance();
		// Returns false when the call waits on the audio question instead of starting at once.
		assertFalse(client.DialNumber("bob", "Bob"));
		host.settle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Audio Call", shadowOf(ask).getTitle());
		// Negative here leads to the runtime permission request for the microphone.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf((Activity) main()).getLastRequestedPermission().requestedPermissions[0]);
		main().onRequestPermissionsResult(TalrevanActivity.RECORD_AUDIO_PERMISSIONS_REQUEST,
				new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
		// A denied microphone ends in the call error dialog.
		assertEquals("Call error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		grant(Manifest.permission.RECORD_AUDIO);
		// A grant after the denial goes on to place the call that was waiting.
		main().onRequestPermissionsResult(TalrevanActivity.RECORD_AUDIO_PERMISSIONS_REQUEST,
				new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		assertEquals("bob", text(ActiveCallActivity.instance(), R.id.incallContactName));
		client.HangupCall();
		host.settle();

		// Emergency numbers are refused and leave no history row, as the next assertion shows.
		for (String emergency : new String[] { "911", "E911", "112" }) assertFalse(client.DialNumber(emergency, ""));
		host.settle();
		assertEquals("OUT bob", historyRows());
		// These are dialled at once and return true: a + prefix, ten digits, 00 or 011 before a
		// country code.
		for (String direct : new String[] { "+4420", "1555123456", "0044207", "01144207" }) {
			assertTrue(direct, client.DialNumber(direct, direct));
			host.settle();
		}
		// These return false and go to the dialer with the text unchanged, the empty string
		// included: nine digits, a 01 prefix that is not 011.
		for (String local : new String[] { "155512345", "0144207", "" }) {
			assertFalse(client.DialNumber(local, local));
			host.settle();
			assertEquals("dialer", main().getTabHost().getCurrentTabTag());
			assertEquals(local, ((TextView) DialerActivity.instance().findViewById(R.id.Number)).getText().toString());
		}
	}

	@Test
	public void dialerFlagFollowsLongestPrefixAndCallAddsHomePrefix() {
		signIn();
		TalrevanNetwork.balances.put("alice", 5.0);
		DialerActivity dialer = dialer();
		EditText number = dialer.findViewById(R.id.Number);
		ImageView flag = dialer.findViewById(R.id.CountryFlag);
		// Each pair is typed text and the flag expected; longer prefixes win, so 441 before
		// further digits is bm rather than gb, and +1212 stays us.
		String[][] flags = { { "+442", "gb" }, { "+", "gb" }, { "00", "gb" }, { "", "us" }, { "4415551234", "bm" },
				{ "0114420", "gb" }, { "+14415551234", "bm" }, { "+1212", "us" } };
		for (String[] f : flags) {
			number.setText(f[0]);
			assertEquals(f[0], "large_flag_" + f[1], app.getResources().getResourceEntryName(res(flag)));
		}
		number.setText("0 2125551234");
		// A leading 0 and spaces are dropped and the home code +1 is added: 0 2125551234 is called
		// as +12125551234.
		assertEquals("+12125551234", callShown(dialer));
		number.setText("(212) 555");
		// Brackets and spaces stay as typed; only +1 is put in front.
		assertEquals("+1(212) 555", callShown(dialer));
		number.setText("+442071234567");
		assertEquals("+442071234567", callShown(dialer));
		// After a successful call the field is cleared.
		assertEquals("", number.getText().toString());
		number.setText("*123");
		dialer.findViewById(R.id.Call).performClick();
		host.settle();
		// A service code such as *123 starts no session and stays in the field.
		assertEquals(SessionState.STATE_IDILE, TalrevanClient.instance().GetSessionState());
		assertEquals("*123", number.getText().toString());
	}

	@Test
	public void callTimeAndHistoryDurationFormats() {
		// formatTime needs no signed-in state, so a bare activity serves.
		ActiveCallActivity call = new ActiveCallActivity();
		assertEquals("00 : 00", call.formatTime(0));
		assertEquals("02 : 05", call.formatTime(125));
		// Hours appear only from 3600 seconds on, without a leading zero.
		assertEquals("1 : 00 : 00", call.formatTime(3600));
		assertEquals("1 : 02 : 05", call.formatTime(3725));

		signIn();
		int[] seconds = { 0, 59, 3599, 3600, 3725 };
		// All rows are today, so their order is set by position, not by their index.
		for (int s : seconds) addHistory(0, "OUT", "n" + s, "n" + s, s);
		tab(R.id.main_tab_history);
		ListView list = HistoryActivity.instance().getListView();
		// History durations drop the spaces the call screen uses; 3599 is 59:59 and 3725 is
		// 1:02:05.
		String[] shown = { "00:00", "00:59", "59:59", "1:00:00", "1:02:05" };
		for (int i = 0; i < seconds.length; i++)
			assertEquals(shown[i], text(cell(list, position(list, "n" + seconds[i])), R.id.history_cell_duration));
	}

	@Test
	public void proximityIsNearBelowFourCentimetresOrTheSensorRange() {
		// With range 5, near means a reading from 0 up to 4 inclusive; 4.5 and negative readings
		// are far.
		assertTrue(nearby(5f, 0f));
		assertTrue(nearby(5f, 4f));
		assertFalse(nearby(5f, 4.5f));
		assertFalse(nearby(5f, -1f));
		// With range 1 the range is the limit: 0 is near and 1, equal to the range, is far.
		assertTrue(nearby(1f, 0f));
		assertFalse(nearby(1f, 1f));
	}

	// helpers

	/** A contact picker's answer: one phone number row. */
	public static class PickedPhone extends ContentProvider {
		/**
		 * Returns true so the provider is usable once registered.
		 */
		@Override public boolean onCreate() { return true; }
		/**
		 * Every query gets the same single row, whatever URI or projection is asked for.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME });
			c.addRow(new Object[] { "+15550001111", "Dan" });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private void signIn() {
		// Replaces the host created by the base class with one already signed in.
		host = TalrevanHost.signIn("alice", "secret1");
	}

	private void grant(String permission) {
		shadowOf(app).grantPermissions(permission);
	}

	private TalrevanActivity main() {
		return TalrevanActivity.instance();
	}

	private void tab(int id) {
		((RadioButton) main().findViewById(id)).setChecked(true);
		host.settle();
	}

	private DialerActivity dialer() {
		// Granted first, so a call from the dialer never stops at the permission request.
		grant(Manifest.permission.RECORD_AUDIO);
		tab(R.id.main_tab_dialer);
		return DialerActivity.instance();
	}

	/** A notification's intent, delivered as the system delivers it to the singleTask main screen. */
	private void tap(Intent extras) {
		// The new task flag is needed because the application context, not an activity, starts it.
		app.startActivity(new Intent(app, TalrevanActivity.class).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.settle();
	}

	/** Taps Call on the dialer and answers the number the call screen shows, then hangs up. */
	private String callShown(DialerActivity dialer) {
		dialer.findViewById(R.id.Call).performClick();
		host.settle();
		// The call screen is read through its static instance, so it must be on top after
		// settling.
		ActiveCallActivity call = ActiveCallActivity.instance();
		String shown = text(call, R.id.incallContactName);
		call.findViewById(R.id.HangupCall).performClick();
		host.settle();
		return shown;
	}

	private static void press(View keypad, String keys) {
		// Each char is found afresh by searching the keypad, so keys may repeat.
		for (char key : keys.toCharArray()) digit(keypad, key).performClick();
	}

	private static Digit digit(View view, char key) {
		// Depth-first search over the view tree; a key matches on its text's first char, and null
		// means no match anywhere.
		if (view instanceof Digit && ((Digit) view).getText().charAt(0) == key) return (Digit) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Digit found = digit(((ViewGroup) view).getChildAt(i), key);
				if (found != null) return found;
			}
		return null;
	}

	/** Accept shows for the incoming call and goes once tapped; the timer runs until the caller hangs up. */
	private void acceptAndHangUp(ActiveCallActivity call) {
		View accept = call.findViewById(R.id.AcceptCall);
		assertEquals(View.VISIBLE, accept.getVisibility());
		accept.performClick();
		host.settle();
		// Accept hides itself once the call is accepted.
		assertEquals(View.GONE, accept.getVisibility());
		waitForTimer(call);
		TalrevanNetwork.hangupCall();
		host.settle();
	}

	private void waitForTimer(ActiveCallActivity call) {
		// Polls up to 150 times with 20 ms sleeps, about three seconds, idling the main looper
		// until the timer shows a time under ten seconds.
		for (int i = 0; i < 150 && !text(call, R.id.incallElapsedTime).matches("00 : 0\\d"); i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(text(call, R.id.incallElapsedTime).matches("00 : 0\\d"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int res(ImageView view) {
		// Robolectric records the resource id a drawable came from, so flags and icons compare by
		// id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static IntentForResult last(List<IntentForResult> requests) {
		return requests.get(requests.size() - 1);
	}

	private static String historyRows() {
		// Reads every account's rows in insertion order as direction and number, joined by commas.
		Cursor c = TalrevanClient.instance().database.rawQuery("SELECT CallDirection, CallNumber FROM CallHistory ORDER BY _id", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) rows.append(rows.length() > 0 ? ", " : "").append(c.getString(0)).append(' ').append(c.getString(1));
		c.close();
		return rows.toString();
	}

	private static void addHistory(int day, String direction, String name, String number, int seconds) {
		ContentValues row = new ContentValues();
		row.put("Username", "alice");
		// A negative day gives a start time that many days back, in the default time zone.
		row.put("StartTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + day * 86400000L)));
		// Marked as already seen so these rows add no badge count.
		row.put("IsNewEvent", false);
		row.put("DisplayName", name);
		row.put("CallNumber", number);
		row.put("CallDuration", seconds);
		row.put("CallDirection", direction);
		TalrevanClient.instance().database.insert("CallHistory", null, row);
	}

	private static View cell(ListView list, int position) {
		// A null convert view makes the adapter build a fresh cell each time.
		return list.getAdapter().getView(position, null, list);
	}

	/** Headers' and rows' first texts, each followed by "|". */
	private static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			View v = cell(list, i);
			TextView name = v.findViewById(R.id.history_cell_displayname);
			// Header cells have no display name view, so their title text is used.
			out.append(name != null ? name.getText() : ((TextView) v.findViewById(android.R.id.title)).getText()).append('|');
		}
		return out.toString();
	}

	private static int position(ListView list, String shown) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView name = cell(list, i).findViewById(R.id.history_cell_displayname);
			// Headers are skipped because they lack the display name view; -1 means no row shows
			// that text.
			if (name != null && shown.equals(name.getText().toString())) return i;
		}
		return -1;
	}

	private static RoboMenuItem contextItem(int id, ListView list, int position) {
		// Built like the info the list's context menu would give, so the activity finds the right
		// row.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(cell(list, position), position, list.getItemIdAtPosition(position));
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	private static boolean nearby(float range, float distance) {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensor).setMaximumRange(range);
		// One reading at the given distance, checked by the client's static rule without any
		// listener.
		return TalrevanClient.isProximitySensorNearby(SensorEventBuilder.newBuilder(sensor, new float[] { distance }).build());
	}
}
