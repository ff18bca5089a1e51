/*
 * Stand-in for the native engine library that TalrevanClient loads, which cannot be had here.
 * Robolectric routes TalrevanClient's native methods to this shadow. It does the engine's work in
 * memory against the servers stood in for by TalrevanNetwork, and reports every event
 * synchronously, on the calling thread, through the callback given to InitMessengerClientNative.
 * Natives with no method here (XmppPingServerNative, EnableDebugLoggingNative, ...) do nothing.
 */
package com.talrevan;

import android.content.Context;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@Implements(value = TalrevanClient.class, isInAndroidSdk = false)
public class ShadowTalrevanClient {

	private TalrevanClientCallback callback;
	private Context context;
	private String server;
	private String username;
	private String password;
	private ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;

	// the current call
	private SessionState sessionState = SessionState.STATE_IDILE;
	private String callNumber;
	private String callName;
	private boolean callIncoming;
	private boolean callConnected;
	private Date callStart;
	private long callConnectedAt;
	private boolean micMute;
	private boolean speakerMute;

	/**
	 * Robolectric runs this method in place of TalrevanClient's static initializer, so with this
	 * empty body none of that initializer's code runs under test.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void InitMessengerClientNative(TalrevanClientCallback callback, Context context,
			String server, String username, String password, String resource) {
		this.callback = callback;
		this.context = context;
		this.server = server;
		this.username = username;
		this.password = password;
		TalrevanNetwork.attach(this, server);
	}

	@Implementation
	protected void DestroyClientNative() {
		TalrevanNetwork.detach(this);
		callback = null;
		context = null;
		username = null;
		password = null;
		connectionState = ConnectionState.STATE_DISCONNECTED;
		sessionState = SessionState.STATE_IDILE;
		micMute = false;
		speakerMute = false;
	}

	// @EnvSetup

	/** SigninActivity passes the username and the password; they become the credentials. */
	@Implementation
	protected void CheckConnectivityNative(String username, String password, long waitTime,
			boolean searchSrvRecords) {
		this.username = username;
		this.password = password;
		callback.OnCheckVersionResult("", TalrevanNetwork.minimumVersion, TalrevanNetwork.latestVersion);
	}

	@Implementation
	protected boolean StartMessengerClientNative() {
		connectionState = ConnectionState.STATE_CONNECTING;
		TalrevanNetwork.Account me = account();
		if (me == null) {
			connectionState = ConnectionState.STATE_DISCONNECTED;
			callback.OnDisconnect(ConnectionError.CONNAUTHENTICATIONFAILED.getCode());
			return false;
		}
		connectionState = ConnectionState.STATE_CONNECTED;
		callback.OnConnect();
		if (connectionState != ConnectionState.STATE_CONNECTED) {
			return true;
		}
		callback.OnAllRosterItem(rosterItems(me));
		callback.OnAllContactInfoItem(contactInfoItems(me));
		// what the servers held while the account was away
		for (Map.Entry<TalrevanNetwork.Account, String> request : new ArrayList<>(me.requests.entrySet())) {
			callback.OnContactRequest(TalrevanNetwork.jid(request.getKey()), request.getValue());
		}
		List<String[]> waiting = new ArrayList<>(me.offline);
		me.offline.clear();
		for (String[] message : waiting) {
			callback.OnChatMessageReceived(message[0], message[1]);
		}
		return true;
	}

	@Implementation
	protected boolean StopMessengerClientNative() {
		if (sessionState != SessionState.STATE_IDILE && sessionState != SessionState.STATE_DISCONNECTING) {
			endCall("", false);
		}
		connectionState = ConnectionState.STATE_DISCONNECTED;
		callback.OnDisconnect(ConnectionError.CONNUSERDISCONNECTED.getCode());
		return true;
	}

	void connectionLost() {
		if (connectionState != ConnectionState.STATE_DISCONNECTED) {
			connectionState = ConnectionState.STATE_DISCONNECTED;
			callback.OnDisconnect(ConnectionError.CONNNOTCONNECTED.getCode());
		}
	}

	@Implementation
	protected int GetConnectionStateNative() {
		return connectionState.ordinal();
	}

	@Implementation
	protected int GetStreamErrorNative() {
		return StreamError.STREAMERRORUNDEFINED.ordinal();
	}

	@Implementation
	protected String GetBillingServerNative() {
		return server;
	}

	@Implementation
	protected String GetUsernameNative() {
		return username == null ? "" : username;
	}

	@Implementation
	protected String GetPasswordNative() {
		return password == null ? "" : password;
	}

	@Implementation
	protected String GetMD5PasswordNative() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					GetPasswordNative().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected String GetJIDNative() {
		return GetUsernameNative() + "@" + server;
	}

	/** The time this stand-in was built: when its class file was last written. */
	@Implementation
	protected String GetBuildTimeNative() {
		URL url = ShadowTalrevanClient.class.getResource("ShadowTalrevanClient.class");
		try {
			long time = "file".equals(url.getProtocol()) ? new File(url.toURI()).lastModified()
					: url.openConnection().getLastModified();
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void CreateAccountNative(String username, String email, String password) {
		String error = TalrevanNetwork.createAccount(username, email, password);
		callback.OnAccountCreateResult(error, error.length() == 0);
	}

	@Implementation
	protected void UpdateAccountBalanceNative() {
		TalrevanNetwork.Account me = account();
		if (me != null) {
			callback.OnUpdateAccountBalanceResult(
					String.format(Locale.US, "%.2f", TalrevanNetwork.balance(me)));
		}
	}

	// @ContactInfo: the account's phone contacts, kept by the servers

	@Implementation
	protected TalrevanContactInfo[] GetAllContactInfoItemsNative() {
		TalrevanNetwork.Account me = account();
		return me == null ? new TalrevanContactInfo[0] : contactInfoItems(me);
	}

	@Implementation
	protected TalrevanContactInfo GetContactInfoNative(String contactInfoID) {
		TalrevanNetwork.Account me = account();
		Long ptr = me == null ? null : me.contactInfos.get(contactInfoID);
		return ptr == null ? null : new TalrevanContactInfo(ptr);
	}

	@Implementation
	protected TalrevanContactInfo FindContactInfoNative(String jid) {
		TalrevanNetwork.Account me = account();
		if (me != null) {
			for (long ptr : me.contactInfos.values()) {
				if (ShadowTalrevanContactInfo.field(ptr, ShadowTalrevanContactInfo.JID).equalsIgnoreCase(jid)) {
					return new TalrevanContactInfo(ptr);
				}
			}
		}
		return null;
	}

	@Implementation
	protected String GenerateNewContactInfoIDNative() {
		return UUID.randomUUID().toString();
	}

	@Implementation
	protected void AddContactInfoNative(long contactInfoNativePtr) {
		TalrevanContactInfo stored = storeContactInfo(contactInfoNativePtr);
		if (stored != null) {
			callback.OnAddContactInfo(stored);
		}
	}

	@Implementation
	protected void UpdateContactInfoNative(long contactInfoNativePtr) {
		TalrevanContactInfo stored = storeContactInfo(contactInfoNativePtr);
		if (stored != null) {
			callback.OnUpdateContactInfo(stored);
		}
	}

	@Implementation
	protected void DeleteContactInfoNative(String contactInfoID) {
		TalrevanNetwork.Account me = account();
		Long ptr = me == null ? null : me.contactInfos.remove(contactInfoID);
		if (ptr != null) {
			// the record stays readable for whoever holds the wrapper
			callback.OnRemoveContactInfo(new TalrevanContactInfo(ptr));
		}
	}

	// @Buddies

	@Implementation
	protected TalrevanRosterItem[] GetAllRosterItemsNative() {
		TalrevanNetwork.Account me = account();
		return me == null ? new TalrevanRosterItem[0] : rosterItems(me);
	}

	@Implementation
	protected TalrevanRosterItem GetRosterItemNative(String jid) {
		TalrevanNetwork.Account me = account();
		TalrevanNetwork.Account other = TalrevanNetwork.accountOfJid(jid);
		return me != null && other != null && me.roster.contains(other)
				? new TalrevanRosterItem(other.id) : null;
	}

	@Implementation
	protected void SubscribeRosterItemNative(String jid, String name) {
		TalrevanNetwork.Account me = account();
		TalrevanNetwork.Account other = TalrevanNetwork.accountOfJid(jid);
		if (me == null || other == null) {
			return;
		}
		boolean added = !me.roster.contains(other);
		TalrevanNetwork.subscribe(me, other, name);
		if (added) {
			callback.OnAddRosterItem(new TalrevanRosterItem(other.id));
		}
	}

	/** Also drops a pending request from that jid: this is how a request is declined. */
	@Implementation
	protected void RemoveRosterItemNative(String jid) {
		TalrevanNetwork.Account me = account();
		TalrevanNetwork.Account other = TalrevanNetwork.accountOfJid(jid);
		if (me == null || other == null) {
			return;
		}
		me.requests.remove(other);
		if (me.roster.remove(other)) {
			callback.OnRemoveRosterItem(TalrevanNetwork.jid(other));
		}
	}

	// @ContactAdd

	@Implementation
	protected void UserSearchNative(String query) {
		List<ArrayList<String>> rows = new ArrayList<>();
		for (TalrevanNetwork.Account a : TalrevanNetwork.search(query == null ? "" : query.trim())) {
			ArrayList<String> row = new ArrayList<>();
			row.add(TalrevanNetwork.jid(a));
			row.add(a.username);
			row.add(TalrevanNetwork.displayName(a));
			row.add(""); // company
			row.add(a.email);
			rows.add(row);
		}
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayList<String>[] results = rows.toArray(new ArrayList[0]);
		callback.OnUserSearchResult(results);
	}

	// @MyInfo

	@Implementation
	protected String GetNicknameNative() {
		TalrevanNetwork.Account me = account();
		return me == null ? "" : me.nickname;
	}

	@Implementation
	protected void SetNicknameNative(String nickname) {
		TalrevanNetwork.Account me = account();
		if (me != null) {
			me.nickname = nickname == null ? "" : nickname;
			callback.OnMyselfChanged();
		}
	}

	@Implementation
	protected String GetStatusMessageNative() {
		TalrevanNetwork.Account me = account();
		return me == null ? "" : me.statusMessage;
	}

	@Implementation
	protected void SetStatusMessageNative(String statusMessage) {
		TalrevanNetwork.Account me = account();
		if (me != null) {
			me.statusMessage = statusMessage == null ? "" : statusMessage;
			callback.OnMyselfChanged();
		}
	}

	@Implementation
	protected int GetPresenceNative() {
		TalrevanNetwork.Account me = account();
		return me == null ? ContactItemData.PRESENCE_UNAVAILABLE : TalrevanNetwork.presence(me);
	}

	@Implementation
	protected void SetPresenceNative(int presence) {
		TalrevanNetwork.Account me = account();
		if (me != null) {
			me.presence = presence;
			callback.OnMyselfChanged();
		}
	}

	/** Writes the picture to the file the user's vCard names; null removes it. */
	@Implementation
	protected void SetAvatarImageNative(byte[] image) {
		if (account() == null) {
			return;
		}
		String jid = GetJIDNative();
		TalrevanVCardData vCard = GetVCardDataNative(jid);
		File file = new File(ShadowTalrevanVCardData.fileName(vCard.nativePtr));
		if (image == null) {
			file.delete();
		} else {
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(image);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		callback.OnVCardChanged(jid, vCard);
	}

	@Implementation
	protected TalrevanVCardData GetVCardDataNative(String jid) {
		return ShadowTalrevanVCardData.of(context, jid);
	}

	// @Chat

	@Implementation
	protected void SendChatMessageNative(String jid, String chatMessage) {
		TalrevanNetwork.Account me = account();
		if (me == null || !isConnected()) {
			return;
		}
		TalrevanNetwork.Account to = TalrevanNetwork.accountOfJid(jid);
		if (to != null) {
			TalrevanNetwork.deliver(to, TalrevanNetwork.jid(me), chatMessage);
		}
		callback.OnChatMessageSent(jid, chatMessage);
	}

	// calls

	@Implementation
	protected boolean TryInitPhoneClientNative() {
		return isConnected();
	}

	/**
	 * A number naming an account (username or username@server) rings there. Any other number is a
	 * paid call, which billing lets through only with credit.
	 */
	@Implementation
	protected boolean DialNumberNative(String number, String displayName) {
		if (!isConnected() || sessionState != SessionState.STATE_IDILE) {
			return false;
		}
		startCall(SessionState.STATE_OUTGOING, number, displayName, false);
		callback.OnPhoneInitCall(number, displayName, false);
		if (sessionState != SessionState.STATE_OUTGOING) {
			return true;
		}
		if (TalrevanNetwork.accountOfJid(number) == null && TalrevanNetwork.balance(account()) <= 0) {
			endCall("402 Payment Required", false);
		} else {
			callback.OnPhoneCalleeRinging(number, displayName, false);
		}
		return true;
	}

	@Implementation
	protected void AcceptCallNative() {
		if (sessionState == SessionState.STATE_INCOMING) {
			connectCall();
		}
	}

	@Implementation
	protected void HangupCallNative() {
		if (sessionState != SessionState.STATE_IDILE && sessionState != SessionState.STATE_DISCONNECTING) {
			endCall("", false);
		}
	}

	@Implementation
	protected void SendKeyDTMFNative(char key) {
		if (sessionState == SessionState.STATE_INPROGRESS) {
			TalrevanNetwork.dtmf(key);
		}
	}

	@Implementation
	protected void MuteMicNative(boolean mute) {
		micMute = mute;
	}

	@Implementation
	protected void MuteSpeakerNative(boolean mute) {
		speakerMute = mute;
	}

	@Implementation
	protected boolean IsMicMuteNative() {
		return micMute;
	}

	@Implementation
	protected boolean IsSpeakerMuteNative() {
		return speakerMute;
	}

	@Implementation
	protected int GetSessionStateNative() {
		return sessionState.ordinal();
	}

	// What TalrevanNetwork (the other side) asks of the engine.

	/** The account signed in (or signing in) with the session's credentials, if they are right. */
	TalrevanNetwork.Account account() {
		TalrevanNetwork.Account a = TalrevanNetwork.account(username);
		return a != null && a.password.equals(password) ? a : null;
	}

	boolean isConnected() {
		return connectionState == ConnectionState.STATE_CONNECTED;
	}

	void chatReceived(String fromJid, String message) {
		callback.OnChatMessageReceived(fromJid, message);
	}

	void contactRequested(String fromJid, String message) {
		callback.OnContactRequest(fromJid, message);
	}

	void incomingCall(String fromJid, String fromName) {
		if (isConnected() && sessionState == SessionState.STATE_IDILE) {
			startCall(SessionState.STATE_INCOMING, fromJid, fromName, true);
			callback.OnPhoneInitCall(fromJid, fromName, false);
		}
	}

	void remoteAnswered() {
		if (sessionState == SessionState.STATE_OUTGOING) {
			connectCall();
		}
	}

	/** Hanging up an incoming call before it was answered makes it a missed call. */
	void remoteHungUp() {
		if (sessionState != SessionState.STATE_IDILE && sessionState != SessionState.STATE_DISCONNECTING) {
			endCall("", callIncoming && !callConnected);
		}
	}

	private void startCall(SessionState state, String number, String name, boolean incoming) {
		sessionState = state;
		callNumber = number;
		callName = name;
		callIncoming = incoming;
		callConnected = false;
		callStart = new Date();
	}

	private void connectCall() {
		sessionState = SessionState.STATE_CONNECTING;
		callback.OnPhoneConnecting(callNumber, callName);
		if (sessionState != SessionState.STATE_CONNECTING) {
			return;
		}
		sessionState = SessionState.STATE_INPROGRESS;
		callConnected = true;
		callConnectedAt = SystemClock.elapsedRealtime();
		callback.OnPhoneConnected(callNumber, callName);
	}

	private void endCall(String reason, boolean missed) {
		String number = callNumber;
		String name = callName;
		long seconds = callConnected ? (SystemClock.elapsedRealtime() - callConnectedAt) / 1000 : 0;
		int direction = missed ? 2 : callIncoming ? 0 : 1;
		boolean connected = callConnected;
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(callStart);

		sessionState = SessionState.STATE_DISCONNECTING;
		callback.OnPhoneDisconnecting(number, name);
		callback.OnPhoneDisconnectedReason(number, name, reason);
		callback.OnPhoneDisconnected(number, name);

		sessionState = SessionState.STATE_IDILE;
		callNumber = null;
		callName = null;
		callConnected = false;
		micMute = false;
		speakerMute = false;
		callback.OnPhoneHistory(start, number, name, String.valueOf(seconds), direction, connected);
	}

	private static TalrevanRosterItem[] rosterItems(TalrevanNetwork.Account me) {
		List<TalrevanRosterItem> items = new ArrayList<>();
		for (TalrevanNetwork.Account other : me.roster) {
			items.add(new TalrevanRosterItem(other.id));
		}
		return items.toArray(new TalrevanRosterItem[0]);
	}

	private static TalrevanContactInfo[] contactInfoItems(TalrevanNetwork.Account me) {
		List<TalrevanContactInfo> items = new ArrayList<>();
		for (long ptr : me.contactInfos.values()) {
			items.add(new TalrevanContactInfo(ptr));
		}
		return items.toArray(new TalrevanContactInfo[0]);
	}

	/** Copies the record into the account's store under its contact id; null if nobody signed in. */
	private TalrevanContactInfo storeContactInfo(long ptr) {
		TalrevanNetwork.Account me = account();
		if (me == null) {
			return null;
		}
		String id = ShadowTalrevanContactInfo.field(ptr, ShadowTalrevanContactInfo.CONTACT_ID);
		Long stored = me.contactInfos.get(id);
		if (stored == null) {
			stored = ShadowTalrevanContactInfo.allocate(ptr);
			me.contactInfos.put(id, stored);
		} else {
			ShadowTalrevanContactInfo.copy(ptr, stored);
		}
		return new TalrevanContactInfo(stored);
	}
}
