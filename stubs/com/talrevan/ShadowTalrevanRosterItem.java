/*
 * Stand-in for the native engine's roster entries, behind TalrevanRosterItem's native methods;
 * the engine library cannot be had here. The pointer is the id of the account the entry names, so
 * an entry always shows that account as the servers (TalrevanNetwork) have it now.
 */
package com.talrevan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TalrevanRosterItem.class, isInAndroidSdk = false)
public class ShadowTalrevanRosterItem {

	@Implementation
	protected String GetJabberIDNative(long nativePtr) {
		TalrevanNetwork.Account a = TalrevanNetwork.accountById(nativePtr);
		return a == null ? "" : TalrevanNetwork.jid(a);
	}

	/** The account's nickname; with showFullName, its username when it has no nickname. */
	@Implementation
	protected String GetDisplayNameNative(long nativePtr, boolean showFullName) {
		TalrevanNetwork.Account a = TalrevanNetwork.accountById(nativePtr);
		if (a == null) {
			return "";
		}
		return showFullName ? TalrevanNetwork.displayName(a) : a.nickname;
	}

	@Implementation
	protected int GetPresenceNative(long nativePtr) {
		TalrevanNetwork.Account a = TalrevanNetwork.accountById(nativePtr);
		return a == null ? ContactItemData.PRESENCE_UNAVAILABLE : TalrevanNetwork.presence(a);
	}

	@Implementation
	protected String GetStatusMessageNative(long nativePtr) {
		TalrevanNetwork.Account a = TalrevanNetwork.accountById(nativePtr);
		return a == null ? "" : a.statusMessage;
	}
}
