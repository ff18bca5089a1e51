/*
 * Robolectric tests that drive the chat screens through TalrevanHost and the TalrevanNetwork test
 * server, then check the section adapters directly. signIn must run first: it fills the main and
 * badge fields, and every UI test reads them. Each step that sets off work is followed by
 * host.settle() before anything is asserted. Rows are found and read with the static text, texts,
 * row and tap helpers from ContactsTest, so the assertions compare flattened visible text. The two
 * adapter tests check how list positions map to header rows and cursor rows, and which view type
 * and id each position gets.
 */
package com.talrevan;

import static com.talrevan.ContactsTest.BOB;
import static com.talrevan.ContactsTest.row;
import static com.talrevan.ContactsTest.tap;
import static com.talrevan.ContactsTest.text;
import static com.talrevan.ContactsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Chatting with a contact and the chat list, then the section adapters. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends TalrevanTestBase {
	/**
	 * Regex for a two-digit hours:minutes stamp. It goes inside the matches() patterns, so any
	 * send time passes and the tests stay independent of the clock.
	 */
	static final String TIME = "\\d\\d:\\d\\d";
	/**
	 * Both fields are set only by signIn, so a test that skips it would hit null here.
	 */
	TalrevanActivity main;
	TextView badge;

	/** alice signs in with bob ("Bobby") and carol in her roster. */
	void signIn() {
		// The accounts and bob's nickname exist before alice signs in, so roster rows show
		// "Bobby". carol has no nickname, so her rows show the plain "carol".
		TalrevanNetwork.createAccount("bob", "bob@mail.test", "pw");
		TalrevanNetwork.createAccount("carol", "carol@mail.test", "pw");
		TalrevanNetwork.account("bob").nickname = "Bobby";
		host = TalrevanHost.signIn("alice", "secret1");
		main = (TalrevanActivity) host.top();
		badge = (TextView) main.findViewById(R.id.chatlist_new_message);
		// Adds both peers to alice's roster with an empty message. The chat list and chat titles
		// then show their names rather than bare jids.
		TalrevanClient.instance().SubscribeRosterItem(BOB, "");
		TalrevanClient.instance().SubscribeRosterItem("carol@localhost", "");
		host.settle();
	}

	/**
	 * Checking the chat-list tab swaps the hosted activity. The assertSame fails fast if the
	 * switch did not happen, so the test never reads a stale list.
	 */
	ListView chatList() {
		((RadioButton) main.findViewById(R.id.main_tab_chatlist)).setChecked(true);
		host.settle();
		assertSame(ChatListActivity.instance(), main.getCurrentActivity());
		return ChatListActivity.instance().getListView();
	}

	/**
	 * Tells a message row's direction from the gravity of its time view. Gravity.LEFT counts as
	 * incoming; every other gravity counts as outgoing.
	 */
	static boolean incoming(View row) {
		return ((LinearLayout.LayoutParams) row.findViewById(R.id.tv_time).getLayoutParams()).gravity == Gravity.LEFT;
	}

	/**
	 * Types into the input box and clicks send. An empty message takes the "Content is empty"
	 * toast path instead.
	 */
	void send(ChatActivity chat, String message) {
		((EditText) chat.findViewById(R.id.et_content)).setText(message);
		chat.findViewById(R.id.btn_send).performClick();
		host.settle();
	}

	@Test
	public void chatSendsAndReceivesAndClearsBadgeOnBack() {
		signIn();
		// bob's message arrives before any chat is open. It raises the tab badge to 1, and the
		// chat-list row ends with an unread count of 1 after the time.
		TalrevanNetwork.sendChat("bob", "Hello Alice");
		host.settle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", text(badge));
		ListView chats = chatList();
		assertTrue(texts(chats), texts(chats).matches("Today\nBobby\nHello Alice\n" + TIME + "\n1\n"));

		tap(chats, row(chats, "Bobby"));
		host.settle();
		ChatActivity chat = (ChatActivity) host.top();
		assertEquals("Bobby", text(chat.findViewById(R.id.title)));
		ListView messages = (ListView) chat.findViewById(R.id.listview);
		// The empty send only shows a toast. The messagesFor check below then shows that "Hi Bob"
		// was the only message to reach bob.
		send(chat, "");
		assertEquals("Content is empty", ShadowToast.getTextOfLatestToast());
		send(chat, "Hi Bob");
		assertEquals("", text(chat.findViewById(R.id.et_content)));
		assertEquals(Collections.singletonList("Hi Bob"), TalrevanNetwork.messagesFor("bob"));
		TalrevanNetwork.sendChat("bob", "Lunch?"); // read as it comes
		host.settle();
		// The ? in "Lunch?" is escaped because matches() takes a regex. The three rows come in
		// arrival order under a single Today header.
		assertTrue(texts(messages), texts(messages).matches("Today\n" + TIME + "\nHello Alice\n" + TIME + "\nHi Bob\n" + TIME + "\nLunch\\?\n"));
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(incoming(row(messages, "Hello Alice")),
				incoming(row(messages, "Hi Bob")), incoming(row(messages, "Lunch?"))));
		// The badge stays at 1. The message that arrived while the chat was open is not counted as
		// unread.
		assertEquals("1", text(badge));

		chat.findViewById(R.id.back).performClick();
		host.settle();
		assertSame(main, host.top());
		// Leaving the chat clears the unread state: the badge goes invisible, and the row ends at
		// its time with no count line.
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertTrue(texts(chats), texts(chats).matches("Today\nBobby\nLunch\\?\n" + TIME + "\n"));
	}

	@Test
	public void chatListRowPerPeerOpensAndCloses() {
		signIn();
		TalrevanNetwork.sendChat("bob", "Hello Alice");
		TalrevanNetwork.sendChat("carol", "Hi from Carol");
		TalrevanNetwork.sendChat("bob", "Lunch?");
		host.settle();
		assertEquals("3", text(badge));
		ListView chats = chatList();
		assertTrue(texts(chats).startsWith("Today\n"));
		assertTrue(texts(row(chats, "Bobby")).matches("Bobby\nLunch\\?\n" + TIME + "\n2\n"));
		assertTrue(texts(row(chats, "carol")).matches("carol\nHi from Carol\n" + TIME + "\n1\n"));

		tap(chats, row(chats, "carol"));
		host.settle();
		assertEquals("carol@localhost", ((ChatActivity) host.top()).peerJid());
		host.top().findViewById(R.id.back).performClick();
		host.settle();
		// Opening carol's chat clears only her unread count, so the badge drops from 3 to 2 and
		// her row loses its count line.
		assertEquals("2", text(badge));
		assertTrue(texts(row(chats, "carol")).matches("carol\nHi from Carol\n" + TIME + "\n"));

		// Closing bob's chat removes his row and his 2 unread messages. Only carol's row is left,
		// and the badge hides because no unread messages remain.
		ContactsTest.contextMenu(chats, row(chats, "Bobby"), "Close Chat");
		host.settle();
		assertTrue(texts(chats), texts(chats).matches("Today\ncarol\nHi from Carol\n" + TIME + "\n"));
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void chatFromThisWeeksSundayShowsOnceUnderItsDay() {
		signIn();
		// SQLite's 'weekday 0' moves to the coming Sunday (or keeps today if today is Sunday), and
		// '-7 day' steps back a week. On a Wednesday this gives the Sunday three days earlier. %w
		// is 1 on a Monday, when that Sunday is the day before, so the expected header is
		// "Yesterday".
		Cursor c = TalrevanClient.instance().database.rawQuery(
				"SELECT date('now','localtime','weekday 0','-7 day') || ' 00:00:00', strftime('%w','now','localtime')", null);
		c.moveToFirst();
		String sunday = c.getString(0); // the midnight this week starts at
		String day = c.getInt(1) == 1 ? "Yesterday" : "Sunday";
		c.close();
		// The ChatList row is written straight to the database with NewEventCount 0, so the
		// chat-list row shows no count line.
		ContentValues values = new ContentValues();
		values.put("Username", "alice");
		values.put("PeerJID", BOB);
		values.put("NewEventCount", 0);
		values.put("LastMsg", "weekend");
		values.put("LastUpdatedTime", sunday);
		values.put("MsgDirection", "IN");
		TalrevanClient.instance().database.insert("ChatList", null, values);
		long id = insertChat("IN", "weekend", 0);
		// insertChat stamps the current time. This overwrites SentTime with the Sunday midnight,
		// which is why both lists show 00:00.
		TalrevanClient.instance().database.execSQL("UPDATE ChatHistory SET SentTime=? WHERE _id=?", new Object[] { sunday, id });

		ListView chats = chatList();
		// Exact equality, not a regex, so a second header or a duplicated row fails the test.
		assertEquals(day + "\nBobby\nweekend\n00:00\n", texts(chats));
		main.StartChat(BOB);
		host.settle();
		assertEquals(day + "\n00:00\nweekend\n", texts(host.top().findViewById(R.id.listview)));
	}

	/**
	 * Minimal SectionCursorAdapter with plain TextView rows. In the test below, the headers show
	 * the Grp column (index 1) and the rows show Msg (index 2).
	 */
	static class Rows extends SectionCursorAdapter {
		Rows(Context context, Cursor c) {
			super(context, c, android.R.layout.preference_category, 1);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return new TextView(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setText(cursor.getString(2));
		}
	}

	@Test
	public void sectionCursorAdapterPutsHeaderBeforeEachRunOfAGroup() {
		Context context = RuntimeEnvironment.getApplication();
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "Grp", "Msg" });
		cursor.addRow(new Object[] { 10, "Today", "a" });
		cursor.addRow(new Object[] { 11, "Today", "b" });
		cursor.addRow(new Object[] { 12, "Yesterday", "c" });
		cursor.addRow(new Object[] { 13, null, "d" });
		cursor.addRow(new Object[] { 14, "Today", "e" });
		Rows a = new Rows(context, cursor);
		// H:Today a b H:Yesterday c H:"" d H:Today e
		assertEquals(9, a.getCount());
		String shown = "";
		for (int i = 0; i < a.getCount(); i++)
			shown += (a.isEnabled(i) ? "" : "H:") + text(a.getView(i, null, null)) + ",";
		assertEquals("H:Today,a,b,H:Yesterday,c,H:,d,H:Today,e,", shown);
		// Header positions report id -1. Row positions report their cursor _id, shifted past the
		// headers before them: position 6 is row d, whose id is 13.
		assertEquals(Arrays.asList(-1L, 10L, 11L, -1L, 12L, 13L, 14L),
				Arrays.asList(a.getItemId(0), a.getItemId(1), a.getItemId(2), a.getItemId(3), a.getItemId(4), a.getItemId(6), a.getItemId(8)));
		// Position 5 is the header for the null group, so getItem gives null there rather than a
		// cursor.
		assertNull(a.getItem(5));
		assertEquals("d", ((Cursor) a.getItem(6)).getString(2));
		// View type 0 is a header and 1 is a data row; headers are not enabled, so
		// areAllItemsEnabled is false.
		assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(a.getItemViewType(3), a.getItemViewType(4), a.getItemViewType(7)));
		assertFalse(a.areAllItemsEnabled());

		MatrixCursor other = new MatrixCursor(new String[] { "_id", "Grp", "Msg" });
		other.addRow(new Object[] { 20, "Monday", "f" });
		// changeCursor recomputes the header positions from the new cursor: one row plus one
		// header gives 2. A null cursor gives 0.
		a.changeCursor(other);
		assertEquals(2, a.getCount());
		assertEquals(20L, a.getItemId(1));
		a.changeCursor(null);
		assertEquals(0, a.getCount());
	}

	/**
	 * Inserts a ChatHistory row for alice and bob, sent ageMillis before now in local time. It
	 * returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
	 */
	static long insertChat(String direction, String message, long ageMillis) {
		ContentValues values = new ContentValues();
		values.put("Username", "alice");
		values.put("IsNewEvent", false);
		values.put("Msg", message);
		values.put("MsgDirection", direction);
		values.put("PeerJID", BOB);
		values.put("SentTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ageMillis)));
		return TalrevanClient.instance().database.insert("ChatHistory", null, values);
	}

	@Test
	public void chatHistoryAdapterHeadsEachDayBucketAndTypesRowsByDirection() {
		signIn();
		long day = 24L * 3600 * 1000;
		// The four ages are 20 days, 1 day, 1 s and 0.5 s. The last two share the Today bucket in
		// that order, since 1000 ms ago is older than 500 ms ago.
		long old = insertChat("IN", "old", 20 * day);
		long yesterday = insertChat("OUT", "yesterday", day);
		long out = insertChat("OUT", "out", 1000);
		long in = insertChat("IN", "in", 500);
		main.StartChat(BOB);
		host.settle();
		ChatActivity chat = (ChatActivity) host.top();
		ChatActivity.ChatHistorySectionCursorAdapter a = (ChatActivity.ChatHistorySectionCursorAdapter) chat.dataSource();
		ListView list = (ListView) chat.findViewById(R.id.listview);

		// oldest bucket first: H:2 Weeks Ago old H:Yesterday yesterday H:Today out in
		assertEquals(7, a.getCount());
		assertEquals(Arrays.asList(0, 2, 0, 1, 0, 1, 2), Arrays.asList(a.getItemViewType(0), a.getItemViewType(1),
				a.getItemViewType(2), a.getItemViewType(3), a.getItemViewType(4), a.getItemViewType(5), a.getItemViewType(6)));
		assertEquals(Arrays.asList(false, true, false, true, false, true, true), Arrays.asList(a.isEnabled(0), a.isEnabled(1),
				a.isEnabled(2), a.isEnabled(3), a.isEnabled(4), a.isEnabled(5), a.isEnabled(6)));
		assertEquals(Arrays.asList(old, yesterday, out, in), Arrays.asList(a.getItemId(1), a.getItemId(3), a.getItemId(5), a.getItemId(6)));
		assertEquals("out", ((Cursor) a.getItem(5)).getString(((Cursor) a.getItem(5)).getColumnIndex("Msg")));
		assertEquals("Yesterday", text(a.getView(2, null, list)));
		String oldDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 20 * day));
		// A row in an older bucket shows its calendar date as yyyy-MM-dd in place of a clock time.
		assertEquals(oldDate + "\nold\n", texts(a.getView(1, null, list)));
		assertTrue(incoming(a.getView(6, null, list)));
		assertFalse(incoming(a.getView(5, null, list)));

		send(chat, "new"); // the headers follow the requeried cursor
		// The new outgoing message adds a row to the Today bucket at position 7, with view type 1
		// (OUT).
		assertEquals(8, a.getCount());
		assertEquals(1, a.getItemViewType(7));
		assertTrue(texts(list), texts(list).matches("(?s).*Today\n" + TIME + "\nout\n" + TIME + "\nin\n" + TIME + "\nnew\n"));
	}
}
