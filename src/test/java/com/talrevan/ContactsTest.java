/*
 * Robolectric tests for the contact list and the screens reached from it: adding a contact by
 * search, answering contact requests, editing and deleting phone contacts, and dialing or chatting
 * from the details screen. signIn registers bob with nickname, status and away presence before
 * alice signs in. addContacts and addBobsNumbers then change the data through TalrevanClient, as
 * the screens do. The static helpers flatten visible text, find rows by a whole line, tap rows and
 * pick context menu entries, and ChatTest reuses them. The last two tests check
 * SeparatedListAdapter positions and how ContactItemData merges data and survives a Parcel.
 */
package com.talrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact list, adding, answering, editing, showing and deleting contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends TalrevanTestBase {
	/**
	 * bob's jid on the test server. alice's own jid shows up as alice@localhost in the request
	 * checks.
	 */
	static final String BOB = "bob@localhost";
	TalrevanActivity main;

	/** bob ("Bobby", away, "At lunch") is registered, then alice signs in. */
	void signIn() {
		TalrevanNetwork.createAccount("bob", "bob@mail.test", "pw");
		// Nickname, status text and presence are set on the server account. They later show in
		// alice's roster row as "Bobby", "At lunch" and the away icon.
		TalrevanNetwork.Account bob = TalrevanNetwork.account("bob");
		bob.nickname = "Bobby";
		bob.statusMessage = "At lunch";
		bob.presence = ContactItemData.PRESENCE_AWAY;
		host = TalrevanHost.signIn("alice", "secret1");
		main = (TalrevanActivity) host.top();
	}

	/** Adds a phone contact (and bob to the roster) through the client, as the screens do. */
	void addContacts() {
		TalrevanClient.instance().SubscribeRosterItem(BOB, "");
		TalrevanContactInfo info = new TalrevanContactInfo();
		info.SetContactInfoID(TalrevanClient.instance().GenerateNewContactInfoID());
		info.SetNickname("Mom");
		info.SetMobileNumber("+15551234567");
		TalrevanClient.instance().AddContactInfo(info);
		host.settle();
	}

	/** A contact info for bob's numbers, with no name of its own. */
	void addBobsNumbers() {
		TalrevanContactInfo numbers = new TalrevanContactInfo();
		numbers.SetContactInfoID(TalrevanClient.instance().GenerateNewContactInfoID());
		numbers.SetJabberID(BOB);
		numbers.SetWorkNumber("+442071234567");
		numbers.SetMobileNumber("+15550001111");
		TalrevanClient.instance().AddContactInfo(numbers);
		host.settle();
	}

	/**
	 * Throws ClassCastException if v is not a TextView.
	 */
	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Every visible text under v, one per line. */
	static String texts(View v) {
		// Walks the tree depth first. An INVISIBLE or GONE view adds nothing, and neither does
		// anything under it. Buttons and EditTexts are TextViews, so their labels count too, which
		// is why some tests strip "Accept", "Call" and similar lines.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return text(v) + "\n";
		StringBuilder out = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	/** The shown row of the list that has a line equal to line. */
	static View row(ListView list, String line) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (("\n" + texts(list.getChildAt(i))).contains("\n" + line + "\n")) return list.getChildAt(i);
		throw new AssertionError("no row " + line + " in\n" + texts(list));
	}

	static void tap(ListView list, View row) {
		// Passes the row's real position and adapter id, so item-click listeners get the same
		// arguments a user tap would give.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	static void contextMenu(ListView list, View row, String title) {
		// The menu is read as the latest AlertDialog. The entry titles are collected so that a
		// failure message lists every title that was offered.
		assertTrue(list.showContextMenuForChild(row));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.append(menu.getListView().getAdapter().getItem(i)).append('\n');
			if (title.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + title + " in\n" + titles);
	}

	static int imageRes(View row, int id) {
		// The Robolectric shadow reports which resource the drawable was loaded from, so tests
		// compare it with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void clickYes() {
		// Confirms the latest alert dialog through its positive button, then settles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	ListView contactList() {
		return ContactsActivity.instance().getListView();
	}

	String contactsShown() {
		return texts(contactList());
	}

	@Test
	public void listShowsRosterAndPhoneContactsAndRedrawsOnChange() {
		signIn();
		assertSame(ContactsActivity.instance(), main.getCurrentActivity());
		// Both section headers show even while both sections are empty.
		assertEquals("Talrevan Contacts\nSaved Phone Numbers\n", contactsShown());

		addContacts(); // the service reports both changes
		assertEquals("Talrevan Contacts\nBobby\nAt lunch\nSaved Phone Numbers\nMom\n", contactsShown());
		View bob = row(contactList(), "Bobby");
		assertEquals(R.drawable.presence_away, imageRes(bob, R.id.presence_image));
		View mom = row(contactList(), "Mom");
		// A phone contact hides the whole presence frame and uses the phone_book avatar.
		assertEquals(View.GONE, mom.findViewById(R.id.presence_image_frame).getVisibility());
		assertEquals(R.drawable.phone_book, imageRes(mom, R.id.avatar_image));

		contactList().requestFocus(); // the keypad's select skips the section header
		contactList().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		contactList().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		host.settle();
		// Selecting with the keypad opens details for the first enabled row, bob's, whose title
		// reads "Bobby".
		assertEquals("Bobby", text(host.top().findViewById(R.id.title)));
	}

	void search(Activity request, String query) {
		((EditText) request.findViewById(R.id.search_text)).setText(query);
		request.findViewById(R.id.search_button).performClick();
		host.settle();
		// The button being enabled again shows the search has finished before the caller reads its
		// result.
		assertTrue(request.findViewById(R.id.search_button).isEnabled());
	}

	@Test
	public void addTalrevanContactBySearch() {
		signIn();
		main.findViewById(R.id.action).performClick();
		AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the add dialog is the Talrevan contact search; item 1 (used in the
		// phone-contact test) is the phone contact form.
		assertEquals("Add Talrevan Contact", shadowOf(type).getItems()[0].toString());
		shadowOf(type).clickOnItem(0);
		host.settle();
		Activity request = host.top();
		assertTrue(request instanceof ContactRequestActivity);

		search(request, "nobody");
		assertEquals("No matched Talrevan contact, please input new username or email and try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Searching by email finds bob's account. The subscribe dialog then addresses him by
		// nickname, and sending delivers a request from alice@localhost.
		search(request, "bob@mail.test");
		Dialog subscribe = ShadowDialog.getLatestDialog();
		assertTrue(subscribe instanceof CustomViewDialog);
		assertEquals("Message to Bobby:", text(subscribe.findViewById(R.id.to)));
		((EditText) subscribe.findViewById(R.id.message)).setText("Hi Bob");
		subscribe.findViewById(R.id.send).performClick();
		host.settle();
		assertFalse(subscribe.isShowing());
		assertEquals(Collections.singletonList("alice@localhost"), TalrevanNetwork.requestsFor("bob"));

		request.findViewById(R.id.back).performClick();
		host.settle();
		assertSame(main, host.top());
		// Once back on the main screen, bob is on the roster with his status line.
		assertEquals("Talrevan Contacts\nBobby\nAt lunch\nSaved Phone Numbers\n", contactsShown());
	}

	@Test
	public void answerContactRequests() {
		// carol's account is created before sign-in so she can send a request too.
		TalrevanNetwork.createAccount("carol", "carol@mail.test", "pw");
		signIn();
		TalrevanNetwork.sendContactRequest("bob", "Hi, it's Bob");
		TalrevanNetwork.sendContactRequest("carol", "Carol here");
		host.settle();
		TextView badge = (TextView) main.findViewById(R.id.contacts_new_message);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Two pending requests show as 2 on both the contacts tab badge and the left button.
		assertEquals("2", text(badge));
		assertEquals("2", text(main.findViewById(R.id.left_button_new_message)));

		main.findViewById(R.id.left_button).performClick();
		host.settle();
		ListView requests = ((RecvdContactRequestActivity) host.top()).getListView();
		assertTrue(texts(requests).contains("bob@localhost\nHi, it's Bob\n"));
		row(requests, "bob@localhost").findViewById(R.id.accept).performClick();
		host.settle();
		assertEquals("1", text(badge));
		// Accepting bob drops the badge to 1 and removes his row. The button labels are stripped
		// so that only carol's jid and message lines remain.
		assertEquals("carol@localhost\nCarol here\n", texts(requests).replaceAll("(?m)^(Accept|Decline)\n", ""));
		row(requests, "carol@localhost").findViewById(R.id.decline).performClick();
		host.settle();

		assertSame(main, host.top()); // closes with no request left
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.left_button).getVisibility());
		assertTrue(TalrevanNetwork.requestsFor("alice").isEmpty());
		// Only the accepted request added a roster entry; the declined one left nothing behind.
		assertEquals("Talrevan Contacts\nBobby\nAt lunch\nSaved Phone Numbers\n", contactsShown());
	}

	static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void addAndEditPhoneContact() {
		signIn();
		main.findViewById(R.id.action).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.settle();
		Activity edit = host.top();
		assertEquals("Add Phone Contact", text(edit.findViewById(R.id.title)));
		// A nickname of spaces counts as empty, so save only shows the toast.
		type(edit, R.id.edit_nickname, "   ");
		edit.findViewById(R.id.save).performClick();
		assertEquals("Please enter nickname.", ShadowToast.getTextOfLatestToast());

		type(edit, R.id.edit_nickname, " Mom ");
		type(edit, R.id.edit_mobilenumber, "+15551234567");
		edit.findViewById(R.id.back).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The contact has not been saved, are you sure to leave this page?", shadowOf(warning).getMessage().toString());
		// The neutral button is the dialog's No: the form stays open with its input kept, and the
		// next save stores it.
		warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // No: stays
		host.settle();
		assertSame(edit, host.top());
		edit.findViewById(R.id.save).performClick();
		host.settle();
		assertSame(main, host.top());
		// " Mom " is stored trimmed, as the list and the later edit form both show.
		assertEquals("Talrevan Contacts\nSaved Phone Numbers\nMom\n", contactsShown());

		tap(contactList(), row(contactList(), "Mom"));
		host.settle();
		Activity details = host.top();
		assertFalse(details.findViewById(R.id.online_call).isShown()); // a phone contact has no Talrevan address
		shadowOf(details).clickMenuItem(R.id.menu_editcontact);
		host.settle();
		edit = host.top();
		assertEquals("Mom", text(edit.findViewById(R.id.edit_nickname)));
		assertEquals("+15551234567", text(edit.findViewById(R.id.edit_mobilenumber)));
		// The form opened with the stored values, so back leaves at once, with no warning dialog.
		edit.findViewById(R.id.back).performClick(); // nothing changed: leaves without asking
		host.settle();
		assertSame(details, host.top());
		shadowOf(details).clickMenuItem(R.id.menu_editcontact);
		host.settle();
		edit = host.top();
		type(edit, R.id.edit_nickname, "Mother");
		edit.findViewById(R.id.save).performClick();
		host.settle();
		assertSame(main, host.top()); // the details close after a save
		assertEquals("Talrevan Contacts\nSaved Phone Numbers\nMother\n", contactsShown());
	}

	@Test
	public void contactDetailsShowNumbersAndDialCallAndChat() {
		// The audio permission and a balance of 5.0 are in place before sign-in. The calls below
		// are expected to reach STATE_OUTGOING with them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		TalrevanNetwork.balances.put("alice", 5.0);
		signIn();
		addContacts();
		addBobsNumbers();

		tap(contactList(), row(contactList(), "Bobby"));
		host.settle();
		ContactDetailsActivity details = (ContactDetailsActivity) host.top();
		assertEquals("Bobby", text(details.findViewById(R.id.title)));
		// The details merge the roster data (name, "Away", status) with the nameless contact
		// info's labelled numbers. The Call and Chat button labels are stripped.
		assertEquals("Bobby\nAway\nAt lunch\nwork:\n+442071234567\nmobile:\n+15550001111\n",
				texts(details.getListView()).replaceAll("(?m)^(Call|Chat)\n", ""));

		tap(details.getListView(), row(details.getListView(), "+15550001111"));
		host.settle();
		assertSame(main, host.top());
		// Tapping a number switches the main screen to the active-call tab with an outgoing
		// session. The dump is expected to contain the dialed number.
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_activecall)).isChecked());
		assertEquals(SessionState.STATE_OUTGOING, TalrevanClient.instance().GetSessionState());
		assertTrue(host.dump().contains("+15550001111"));
		TalrevanNetwork.hangupCall();
		host.settle();

		((RadioButton) main.findViewById(R.id.main_tab_contact)).setChecked(true);
		host.settle();
		tap(contactList(), row(contactList(), "Bobby"));
		host.settle();
		host.top().findViewById(R.id.online_chat).performClick();
		host.settle();
		assertEquals(BOB, ((ChatActivity) host.top()).peerJid());
		host.top().findViewById(R.id.back).performClick();
		host.settle();

		((RadioButton) main.findViewById(R.id.main_tab_contact)).setChecked(true);
		host.settle();
		tap(contactList(), row(contactList(), "Bobby"));
		host.settle();
		host.top().findViewById(R.id.online_call).performClick();
		host.settle();
		assertSame(main, host.top());
		assertEquals(SessionState.STATE_OUTGOING, TalrevanClient.instance().GetSessionState());
		// The online call goes to bob's jid rather than to a phone number.
		assertTrue(host.dump().contains(BOB));
	}

	@Test
	public void deleteContactFromListMenuAndDetailsMenu() {
		signIn();
		addContacts();
		// Deleting from the list's context menu asks for confirmation; clickYes confirms it.
		contextMenu(contactList(), row(contactList(), "Mom"), "Delete Contact");
		host.settle();
		clickYes();
		assertEquals("Talrevan Contacts\nBobby\nAt lunch\nSaved Phone Numbers\n", contactsShown());

		addBobsNumbers(); // both bob's roster entry and his contact info go
		tap(contactList(), row(contactList(), "Bobby"));
		host.settle();
		shadowOf(host.top()).clickMenuItem(R.id.menu_deletecontact);
		clickYes();
		assertSame(main, host.top());
		assertEquals("Talrevan Contacts\nSaved Phone Numbers\n", contactsShown());
		// Both lookups come back null, so deleting from the details screen removed the roster
		// entry and the linked contact info.
		assertNull(TalrevanClient.instance().GetRosterItem(BOB));
		assertNull(TalrevanClient.instance().FindContactInfo(BOB));
	}

	@Test
	public void separatedListAdapterMapsPositionsOverTwoSections() {
		signIn();
		ContactsActivity contacts = ContactsActivity.instance();
		// as the list starts: two empty sections are two headers
		assertEquals(2, contactList().getAdapter().getCount());
		assertEquals("Saved Phone Numbers", contactList().getAdapter().getItem(1));

		ContactsActivity.SeparatedListAdapter a = contacts.new SeparatedListAdapter(contacts);
		int cell = android.R.layout.simple_list_item_1;
		a.addSection("A", new ArrayAdapter<String>(contacts, cell, Arrays.asList("a1", "a2")));
		a.addSection("B", new ArrayAdapter<String>(contacts, cell, Arrays.asList("b1", "b2", "b3")));
		// Counts are 2 headers plus 2 and 3 rows, so 7. Position 7 is past the end and gives a
		// null item and view type -1.
		assertEquals(7, a.getCount());
		assertEquals(Arrays.asList("A", "a1", "a2", "B", "b1", "b2", "b3", null),
				Arrays.asList(a.getItem(0), a.getItem(1), a.getItem(2), a.getItem(3), a.getItem(4), a.getItem(5), a.getItem(6), a.getItem(7)));
		// Type 0 is shared by all headers, and each section's rows get their own type after it, so
		// two sections give 3 types.
		assertEquals(3, a.getViewTypeCount());
		assertEquals(Arrays.asList(0, 1, 1, 0, 2, 2, 2, -1),
				Arrays.asList(a.getItemViewType(0), a.getItemViewType(1), a.getItemViewType(2), a.getItemViewType(3),
						a.getItemViewType(4), a.getItemViewType(5), a.getItemViewType(6), a.getItemViewType(7)));
		// Headers (positions 0 and 3) are disabled; data rows are enabled.
		assertEquals(Arrays.asList(false, true, false, true),
				Arrays.asList(a.isEnabled(0), a.isEnabled(2), a.isEnabled(3), a.isEnabled(6)));
		assertEquals("B", text(a.getView(3, null, contactList())));
		assertEquals("b2", text(a.getView(5, null, contactList())));
	}

	@Test
	public void contactItemDataMergesRosterAndContactInfoAndSurvivesParcel() {
		signIn();
		TalrevanClient.instance().SubscribeRosterItem(BOB, "");
		host.settle();
		TalrevanRosterItem roster = TalrevanClient.instance().GetRosterItem(BOB);
		TalrevanContactInfo info = new TalrevanContactInfo();
		info.SetContactInfoID("c1");
		info.SetJabberID(BOB);

		// roster then a nameless contact info: presence, status and the roster name stay
		ContactItemData item = new ContactItemData();
		item.initWithRosterItem(roster);
		item.initWithContactInfo(info);
		// Presence comes from the roster item, and contact_id ("c1") from the contact info.
		assertEquals(ContactItemData.PRESENCE_AWAY, item.status);
		assertFalse(item.isPhoneContact());
		assertEquals(Arrays.asList("Bobby", "At lunch", BOB, "c1"),
				Arrays.asList(item.getDisplay_name(), item.status_msg, item.jabber_id, item.contact_id));
		// a contact info with a nickname renames it
		info.SetNickname("Robert");
		item.initWithContactInfo(info);
		assertEquals("Robert", item.getDisplay_name());
		// the roster's own nickname wins back; without one the set name is kept
		item.initWithRosterItem(roster);
		assertEquals("Bobby", item.getDisplay_name());
		// With the account's nickname emptied, initWithRosterItem keeps the name set by
		// setDisplay_name.
		TalrevanNetwork.account("bob").nickname = "";
		item.setDisplay_name("Robert");
		item.initWithRosterItem(roster);
		assertEquals("Robert", item.getDisplay_name());

		// a contact info alone is a phone contact named by its full name or number
		TalrevanContactInfo phone = new TalrevanContactInfo();
		phone.SetFirstname("Ann");
		phone.SetLastname("Lee");
		ContactItemData ann = new ContactItemData();
		ann.initWithContactInfo(phone);
		assertTrue(ann.isPhoneContact());
		assertEquals("Ann Lee", ann.getDisplay_name());
		// A contact info that has a jid but no roster item behind it still counts as a phone
		// contact, and it keeps that jid.
		ContactItemData linked = new ContactItemData(); // its roster entry is gone
		linked.initWithContactInfo(info);
		assertTrue(linked.isPhoneContact());
		assertEquals(Arrays.asList("Robert", BOB), Arrays.asList(linked.getDisplay_name(), linked.jabber_id));
		// no name: "System Broadcast" only without a jid
		ContactItemData none = new ContactItemData();
		assertEquals("System Broadcast", none.getDisplay_name());
		none.jabber_id = BOB;
		assertEquals(null, none.getDisplay_name());

		// parcel round trip keeps nulls and the three-state flag
		item.status_msg = null;
		item.last_updated = "2024-05-01";
		item.has_chat_event = false;
		ContactItemData copy = roundTrip(item);
		// The false flag comes back as false, not null, alongside the other fields.
		assertEquals(Arrays.asList(ContactItemData.PRESENCE_AWAY, BOB, "c1", "Robert", null, "2024-05-01", false),
				Arrays.asList(copy.status, copy.jabber_id, copy.contact_id, copy.getDisplay_name(), copy.status_msg, copy.last_updated, copy.has_chat_event));
		ContactItemData empty = roundTrip(new ContactItemData());
		// A fresh item's null fields, including the Boolean flag, all come back as null, and its
		// name still falls back to "System Broadcast".
		assertEquals(Arrays.asList(null, null, null, null, null, "System Broadcast"),
				Arrays.asList(empty.jabber_id, empty.contact_id, empty.status_msg, empty.last_updated, empty.has_chat_event, empty.getDisplay_name()));
	}

	/**
	 * Writes the item into a fresh Parcel and reads it back. The data position is rewound to 0
	 * before the read, because writing leaves it at the end. ContactItemData's class loader is
	 * used to find its CREATOR, and the parcel goes back to the pool afterwards.
	 */
	static ContactItemData roundTrip(ContactItemData item) {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		ContactItemData copy = parcel.readParcelable(ContactItemData.class.getClassLoader());
		parcel.recycle();
		return copy;
	}
}
