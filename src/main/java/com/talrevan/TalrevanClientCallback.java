/*
 * Declares every event the native client can raise: connection changes, call progress, chat,
 * contact and roster changes, vCards, account results and call history. Connection and call events
 * carry plain values. Contact and roster events hand over wrapper objects backed by native
 * pointers.
 */
package com.talrevan;

import java.util.ArrayList;

/**
 * Events from the native client arrive through the object passed to InitTalrevanClient.
 * Implementations receive plain strings, ints and the wrapper types used by TalrevanClient.
 */
public interface TalrevanClientCallback {
	void OnConnect();

	void OnDisconnect(int streamError);

	void OnPhoneInitCall(String number, String name, boolean bUseHardware);

	void OnPhoneCalleeRinging(String number, String name, boolean bUseHardware);

	void OnPhoneConnecting(String number, String name);

	void OnPhoneConnected(String number, String name);

	void OnPhoneDisconnecting(String number, String name);

	void OnPhoneDisconnected(String number, String name);

	void OnContactRequest(String partner, String reason);

	void OnUserSearchResult(ArrayList<String>[] entries);

	void OnChatMessageReceived(String partner, String message);

	void OnChatMessageSent(String partner, String message);

	void OnPhoneDisconnectedReason(String number, String name, String reason);

	void OnZipFile(String filename, String base64EncodedZip);

	void OnAddContactInfo(TalrevanContactInfo contactInfo);

	void OnUpdateContactInfo(TalrevanContactInfo contactInfo);

	void OnRemoveContactInfo(TalrevanContactInfo contactInfo);

	// Roster
	void OnUpdateRosterItem(TalrevanRosterItem rosterItem);

	void OnAddRosterItem(TalrevanRosterItem rosterItem);

	void OnRemoveRosterItem(String id);

	void OnVCardChanged(String jid, TalrevanVCardData talrevanVCardData);

	void OnCheckVersionResult(String url, String md5, String version);

	void OnAccountCreateResult(String errorReason, boolean creationResult);

	void OnUpdateAccountBalanceResult(String balance);

	void OnVCardSaved(String jid, boolean success);

	/**
	 * Delivers whole arrays of the same types that TalrevanClient.GetAllRosterItems and
	 * GetAllContactInfoItems return.
	 */
	void OnAllRosterItem(TalrevanRosterItem[] rosterItems);

	void OnAllContactInfoItem(TalrevanContactInfo[] contactInfoItems);

	void OnPhoneHistory(String timestamp, String number, String name,
			String description, int type, boolean bProceed);

	// @MyInfo
	void OnMyselfChanged();

}
