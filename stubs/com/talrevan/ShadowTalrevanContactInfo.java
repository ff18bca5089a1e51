/*
 * Stand-in for the native engine's contact records, behind TalrevanContactInfo's native methods;
 * the engine library cannot be had here. A record is an array of fields kept in memory under a
 * pointer (a key into a map); unset fields read as "".
 */
package com.talrevan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = TalrevanContactInfo.class, isInAndroidSdk = false)
public class ShadowTalrevanContactInfo {

	static final int NICKNAME = 0;
	static final int FIRSTNAME = 1;
	static final int LASTNAME = 2;
	static final int PERSONAL_EMAIL = 3;
	static final int OTHER_EMAIL = 4;
	static final int WORK_EMAIL = 5;
	static final int HOME_NUMBER = 6;
	static final int WORK_NUMBER = 7;
	static final int MOBILE_NUMBER = 8;
	static final int CONTACT_ID = 9;
	static final int JID = 10;
	private static final int FIELDS = 11;

	// the finalizer thread frees records, so the map is a concurrent one
	private static final Map<Long, String[]> records = new ConcurrentHashMap<>();
	private static final AtomicLong nextPtr = new AtomicLong(1);

	/** A new record, a copy of the one at source (or empty when there is none); returns its pointer. */
	static long allocate(long source) {
		long ptr = nextPtr.getAndIncrement();
		records.put(ptr, record(source).clone());
		return ptr;
	}

	static void copy(long from, long to) {
		String[] target = records.get(to);
		if (target != null) {
			System.arraycopy(record(from), 0, target, 0, FIELDS);
		}
	}

	static String field(long ptr, int field) {
		return record(ptr)[field];
	}

	private static String[] record(long ptr) {
		String[] r = records.get(ptr);
		if (r == null) {
			r = new String[FIELDS];
			Arrays.fill(r, "");
		}
		return r;
	}

	private static void set(long ptr, int field, String value) {
		String[] r = records.get(ptr);
		if (r != null) {
			r[field] = value == null ? "" : value;
		}
	}

	@Implementation
	protected long NewContactInfoNative(long contactInfo) {
		return allocate(contactInfo);
	}

	@Implementation
	protected void DeleteContactInfoNative(long nativePtr) {
		records.remove(nativePtr);
	}

	@Implementation
	protected boolean IsContactInfoEqualsNative(long nativePtr, long otherNativePtr) {
		return Arrays.equals(record(nativePtr), record(otherNativePtr));
	}

	/**
	 * The nickname, else "first last"; with showFullName, when both are empty, the first of the
	 * mobile, home and work numbers, the e-mails and the jid that is set.
	 */
	@Implementation
	protected String GetDisplayNameNative(long nativePtr, boolean showFullName) {
		String[] r = record(nativePtr);
		String name = r[NICKNAME];
		if (name.length() == 0) {
			name = (r[FIRSTNAME] + " " + r[LASTNAME]).trim();
		}
		if (name.length() != 0 || !showFullName) {
			return name;
		}
		for (int f : new int[] { MOBILE_NUMBER, HOME_NUMBER, WORK_NUMBER, PERSONAL_EMAIL, WORK_EMAIL, OTHER_EMAIL, JID }) {
			if (r[f].length() != 0) {
				return r[f];
			}
		}
		return "";
	}

	@Implementation
	protected boolean HasPhoneNumberNative(long nativePtr) {
		String[] r = record(nativePtr);
		return r[MOBILE_NUMBER].length() != 0 || r[HOME_NUMBER].length() != 0 || r[WORK_NUMBER].length() != 0;
	}

	@Implementation
	protected boolean HasEmailNative(long nativePtr) {
		String[] r = record(nativePtr);
		return r[PERSONAL_EMAIL].length() != 0 || r[WORK_EMAIL].length() != 0 || r[OTHER_EMAIL].length() != 0;
	}

	@Implementation
	protected String GetNicknameNative(long nativePtr) {
		return field(nativePtr, NICKNAME);
	}

	@Implementation
	protected void SetNicknameNative(long nativePtr, String nickname) {
		set(nativePtr, NICKNAME, nickname);
	}

	@Implementation
	protected String GetFirstnameNative(long nativePtr) {
		return field(nativePtr, FIRSTNAME);
	}

	@Implementation
	protected void SetFirstnameNative(long nativePtr, String firstname) {
		set(nativePtr, FIRSTNAME, firstname);
	}

	@Implementation
	protected String GetLastnameNative(long nativePtr) {
		return field(nativePtr, LASTNAME);
	}

	@Implementation
	protected void SetLastnameNative(long nativePtr, String lastname) {
		set(nativePtr, LASTNAME, lastname);
	}

	@Implementation
	protected String GetPersonalEmailNative(long nativePtr) {
		return field(nativePtr, PERSONAL_EMAIL);
	}

	@Implementation
	protected void SetPersonalEmailNative(long nativePtr, String personalEmail) {
		set(nativePtr, PERSONAL_EMAIL, personalEmail);
	}

	@Implementation
	protected String GetOtherEmailNative(long nativePtr) {
		return field(nativePtr, OTHER_EMAIL);
	}

	@Implementation
	protected void SetOtherEmailNative(long nativePtr, String otherEmail) {
		set(nativePtr, OTHER_EMAIL, otherEmail);
	}

	@Implementation
	protected String GetWorkEmailNative(long nativePtr) {
		return field(nativePtr, WORK_EMAIL);
	}

	@Implementation
	protected void SetWorkEmailNative(long nativePtr, String workEmail) {
		set(nativePtr, WORK_EMAIL, workEmail);
	}

	@Implementation
	protected String GetHomeNumberNative(long nativePtr) {
		return field(nativePtr, HOME_NUMBER);
	}

	@Implementation
	protected void SetHomeNumberNative(long nativePtr, String homeNumber) {
		set(nativePtr, HOME_NUMBER, homeNumber);
	}

	@Implementation
	protected String GetWorkNumberNative(long nativePtr) {
		return field(nativePtr, WORK_NUMBER);
	}

	@Implementation
	protected void SetWorkNumberNative(long nativePtr, String workNumber) {
		set(nativePtr, WORK_NUMBER, workNumber);
	}

	@Implementation
	protected String GetMobileNumberNative(long nativePtr) {
		return field(nativePtr, MOBILE_NUMBER);
	}

	@Implementation
	protected void SetMobileNumberNative(long nativePtr, String mobileNumber) {
		set(nativePtr, MOBILE_NUMBER, mobileNumber);
	}

	@Implementation
	protected String GetContactInfoIDNative(long nativePtr) {
		return field(nativePtr, CONTACT_ID);
	}

	@Implementation
	protected void SetContactInfoIDNative(long nativePtr, String contactInfoID) {
		set(nativePtr, CONTACT_ID, contactInfoID);
	}

	@Implementation
	protected String GetJabberIDNative(long nativePtr) {
		return field(nativePtr, JID);
	}

	@Implementation
	protected void SetJabberIDNative(long nativePtr, String jabberID) {
		set(nativePtr, JID, jabberID);
	}
}
