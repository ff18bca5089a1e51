/*
 * Carries one contact row for list screens, merged from a roster item, a stored contact info, or
 * both. The two init methods only overwrite the display name when the new source has a better one.
 * The copy constructor duplicates the strings, while updateWithItemData shares the same
 * references. writeToParcel and readFromParcel must stay in matching order, with a marker byte in
 * front of each nullable field. Static helpers turn a presence status into an icon and a label.
 */
package com.talrevan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Row model for a contact, passed between activities as a Parcelable under the extra key
 * "com.talrevan.ContactItemData".
 */
public class ContactItemData implements Parcelable {

	public int status;

	public String jabber_id;
	public String contact_id;
	private String display_name;
	public String status_msg;
	public String last_updated;
	public Boolean has_chat_event;

	/**
	 * PHONE_CONTACT is placed in status alongside the presence values, so status carries either a
	 * presence code or this marker.
	 */
	private final static int PHONE_CONTACT = 10;
	private final static int PRESENCE_ERROR = 8;
	private final static int PRESENCE_PROBE = 7;
	private final static int PRESENCE_INVALID = 9;
	public final static int PRESENCE_AVAILABLE = 0;
	public final static int PRESENCE_CHAT = 1;
	public final static int PRESENCE_AWAY = 2;
	public final static int PRESENCE_DND = 3;
	public final static int PRESENCE_XA = 4;
	public final static int PRESENCE_UNAVAILABLE = 5;
	public final static int PRESENCE_INVISIBLE = 6;

	public String getDisplay_name() {
		// Only an item with no name and no jabber id gets the fallback label. An item with a
		// jabber id but no name returns display_name as it is, which may be null or empty.
		if (display_name == null || display_name.isEmpty()) {
			if (jabber_id == null)
				return "System Broadcast";
		}
		return display_name;
	}

	public void setDisplay_name(String value) {
		display_name = value;
	}

	public ContactItemData() {
	}

	/**
	 * The strings are copied into new instances; has_chat_event is a shared Boolean reference,
	 * which is harmless because Boolean is immutable.
	 */
	public ContactItemData(ContactItemData source) {
		this.status = source.status;
		if (source.jabber_id != null)
			this.jabber_id = new String(source.jabber_id);
		if (source.contact_id != null)
			this.contact_id = new String(source.contact_id);
		if (source.display_name != null)
			this.display_name = new String(source.display_name);
		if (source.status_msg != null)
			this.status_msg = new String(source.status_msg);
		if (source.last_updated != null)
			this.last_updated = new String(source.last_updated);
		if (source.has_chat_event != null)
			this.has_chat_event = source.has_chat_event;
	}

	public ContactItemData(Parcel source) {
		readFromParcel(source);
	}

	public Boolean isPhoneContact() {
		return status == PHONE_CONTACT;
	}

	public void initWithRosterItem(TalrevanRosterItem rosterItem) {
		status = rosterItem.GetPresence();
		jabber_id = rosterItem.GetJabberID();
		// The null check comes first so the length calls are safe. The name is replaced when none
		// is set yet, or when the roster's GetDisplayName(false) is non-empty. The stored value
		// always comes from GetDisplayName(true).
		if (this.display_name == null || rosterItem.GetDisplayName(false).length() != 0 || this.display_name.length() == 0)
			this.display_name = rosterItem.GetDisplayName(true);
		status_msg = rosterItem.GetStatusMessage();
	}

	public void initWithContactInfo(TalrevanContactInfo contactInfo) {
		// This check must run before jabber_id is overwritten below: only an item that had no
		// jabber id yet is marked as a phone contact, so a roster-backed item keeps its presence
		// status.
		if (jabber_id == null || jabber_id.length() == 0)
			status = PHONE_CONTACT;

		jabber_id = contactInfo.GetJabberID();
		contact_id = contactInfo.GetContactInfoID();

		// Same rule as in initWithRosterItem: replace the name only when it is missing or the
		// source's GetDisplayName(false) is non-empty.
		if (this.display_name == null || this.display_name.length() == 0 || contactInfo.GetDisplayName(false).length() != 0)
			this.display_name = contactInfo.GetDisplayName(true);
	}

	/**
	 * Every field is overwritten, nulls included, and the references are shared rather than copied
	 * as in the copy constructor.
	 */
	public void updateWithItemData(ContactItemData data) {
		this.status = data.status;
		this.jabber_id = data.jabber_id;
		this.contact_id = data.contact_id;
		this.display_name = data.display_name;
		this.status_msg = data.status_msg;
		this.last_updated = data.last_updated;
		this.has_chat_event = data.has_chat_event;
	}
	
	/**
	 * Writes a marker byte, 1 if a string follows and 0 for null, so null survives the round trip.
	 * For example, a null jabber_id takes a single 0 byte and the reader moves straight on to
	 * contact_id.
	 */
	private void writeString(Parcel dest, String s) {
		boolean has_string = s != null;
		dest.writeByte((byte) (has_string ? 1 : 0));
		if (has_string)
			dest.writeString(s);
	}
	
	private String readString(Parcel source) {
		boolean has_string = source.readByte() == 1 ? true : false;
		return has_string ? source.readString() : null;
	}
	
	/**
	 * Writes one byte for null and two bytes otherwise: the presence marker, then the value as 1
	 * or 0.
	 */
	private void writeBoolean(Parcel dest, Boolean b) {
		boolean has_b = b != null;
		dest.writeByte((byte) (has_b ? 1 : 0));
		if (has_b)
			dest.writeByte((byte) (b == true ? 1 : 0));
	}
	
	private Boolean readBoolean(Parcel source) {
		boolean has_b = source.readByte() == 1 ? true : false;
		return has_b ? source.readByte() == 1 ? true : false : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		writeString(dest, jabber_id);
		writeString(dest, contact_id);
		writeString(dest, display_name);
		writeString(dest, status_msg);
		writeString(dest, last_updated);
		writeBoolean(dest, has_chat_event);
	}

	private void readFromParcel(Parcel source) {
		status = source.readInt();
		jabber_id = readString(source);
		contact_id = readString(source);
		display_name = readString(source);
		status_msg = readString(source);
		last_updated = readString(source);
		has_chat_event = readBoolean(source);
	}

	public static final Parcelable.Creator<ContactItemData> CREATOR = new Parcelable.Creator<ContactItemData>() {
		@Override
		public ContactItemData createFromParcel(Parcel source) {
			return new ContactItemData(source);
		}

		@Override
		public ContactItemData[] newArray(int size) {
			return new ContactItemData[size];
		}
	};

	/**
	 * Several states share one image: chat and do-not-disturb both show the busy icon, away and
	 * extended away show the away icon, and invisible, PHONE_CONTACT or any unknown code falls
	 * through to unavailable.
	 */
	public static int GetPresenceImage(int status) {
		int img = 0;
		switch (status) {
		case ContactItemData.PRESENCE_AVAILABLE:
			img = R.drawable.presence_available;
			break;
		case ContactItemData.PRESENCE_CHAT:
		case ContactItemData.PRESENCE_DND:
			img = R.drawable.presence_busy;
			break;
		case ContactItemData.PRESENCE_AWAY:
		case ContactItemData.PRESENCE_XA:
			img = R.drawable.presence_away;
			break;
		case ContactItemData.PRESENCE_UNAVAILABLE:
		default:
			img = R.drawable.presence_unavailable;
			break;
		}
		return img;
	}
	
	/**
	 * Codes without a case, such as PHONE_CONTACT or the error and probe values, keep the initial
	 * "Offline".
	 */
	public static String GetPresenceString(int status) {
		String str = "Offline";
		switch (status) {
		case ContactItemData.PRESENCE_CHAT:
		case ContactItemData.PRESENCE_AVAILABLE:
			str = "Online";
			break;
		case ContactItemData.PRESENCE_AWAY:
		case ContactItemData.PRESENCE_XA:
			str = "Away";
			break;
		case ContactItemData.PRESENCE_DND:
			str = "Do not disturb";
			break;
		case ContactItemData.PRESENCE_INVISIBLE:
			str = "Invisible";
			break;
		case ContactItemData.PRESENCE_UNAVAILABLE:
			str = "Offline";
			break;
		}
		return str;
	}
}
