/*
 * Stand-in for the servers that the native engine talks to (account sign-up and sign-in,
 * version check, XMPP roster, presence, vCards and chat, SIP calls, billing), which cannot be
 * had here. It keeps everything in memory and also plays the other side for runs and tests.
 * Events for the user of this device go through the engine stand-in, ShadowTalrevanClient.
 */
package com.talrevan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TalrevanNetwork {

	/** Version server: the lowest version allowed to sign in, and the newest released one. */
	public static String minimumVersion = "1.0.0";
	public static String latestVersion = "1.0.0";

	/** Billing server: username -> credit. An absent name has none. Only tests write it. */
	public static final Map<String, Double> balances = new HashMap<>();

	/** One registered account, as the servers keep it. */
	static final class Account {
		final long id;
		final String username;
		final String email;
		final String password;
		String nickname = "";
		String statusMessage = "";
		Integer presence; // null until the account sets one
		final Set<Account> roster = new LinkedHashSet<>();
		final Map<Account, String> requests = new LinkedHashMap<>(); // who asked for contact -> message
		final List<String> messages = new ArrayList<>(); // chat texts delivered to the account
		final List<String[]> offline = new ArrayList<>(); // {from jid, text} held until sign-in
		final Map<String, Long> contactInfos = new LinkedHashMap<>(); // contact id -> record pointer

		Account(long id, String username, String email, String password) {
			this.id = id;
			this.username = username;
			this.email = email;
			this.password = password;
		}
	}

	private static final Map<String, Account> accounts = new LinkedHashMap<>();
	private static long nextAccountId = 1;
	private static final StringBuilder dtmf = new StringBuilder();
	private static ShadowTalrevanClient client; // the engine running on this device
	private static String server;

	private TalrevanNetwork() {
	}

	/** Forgets everything: accounts, credit, versions, DTMF and the engine attached here. */
	public static void reset() {
		accounts.clear();
		balances.clear();
		minimumVersion = "1.0.0";
		latestVersion = "1.0.0";
		dtmf.setLength(0);
		client = null;
		server = null;
	}

	/**
	 * Registers an account. Answers "" on success, or the server's error code: "1002" when the
	 * username is taken, "1003" when the e-mail is (both compared case-insensitively).
	 */
	public static String createAccount(String username, String email, String password) {
		if (accounts.containsKey(key(username))) {
			return "1002";
		}
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) {
				return "1003";
			}
		}
		accounts.put(key(username), new Account(nextAccountId++, username, email, password));
		return "";
	}

	/** A chat message from that account to the user signed in here. */
	public static void sendChat(String fromUsername, String message) {
		Account from = existing(fromUsername);
		Account to = user();
		to.messages.add(message);
		if (client.isConnected()) {
			client.chatReceived(jid(from), message);
		} else {
			to.offline.add(new String[] { jid(from), message });
		}
	}

	/** That account asks the user signed in here to become a contact. */
	public static void sendContactRequest(String fromUsername, String message) {
		Account from = existing(fromUsername);
		if (subscribe(from, user(), message) && client.isConnected()) {
			client.contactRequested(jid(from), message);
		}
	}

	/** That account calls the user signed in here; it rings if the user is connected and idle. */
	public static void callUser(String fromUsername) {
		Account from = existing(fromUsername);
		if (client != null) {
			client.incomingCall(jid(from), displayName(from));
		}
	}

	/** The other side answers the user's ringing outgoing call. */
	public static void answerCall() {
		if (client != null) {
			client.remoteAnswered();
		}
	}

	/** The other side hangs up the current call. */
	public static void hangupCall() {
		if (client != null) {
			client.remoteHungUp();
		}
	}

	/** The servers close the stream of the user signed in here, as when the network drops. */
	public static void dropConnection() {
		if (client != null) {
			client.connectionLost();
		}
	}

	/** DTMF keys sent in connected calls so far. */
	public static String dtmfReceived() {
		return dtmf.toString();
	}

	/** Chat texts delivered to that account, oldest first. */
	public static List<String> messagesFor(String username) {
		Account a = account(username);
		return a == null ? new ArrayList<String>() : new ArrayList<>(a.messages);
	}

	/** Jids that asked that account for contact and are still waiting for an answer. */
	public static List<String> requestsFor(String username) {
		List<String> jids = new ArrayList<>();
		Account a = account(username);
		if (a != null) {
			for (Account from : a.requests.keySet()) {
				jids.add(jid(from));
			}
		}
		return jids;
	}

	// What the engine stand-in asks of the servers.

	static void attach(ShadowTalrevanClient engine, String billingServer) {
		client = engine;
		server = billingServer;
	}

	static void detach(ShadowTalrevanClient engine) {
		if (client == engine) {
			client = null;
		}
	}

	static Account account(String username) {
		return username == null ? null : accounts.get(key(username));
	}

	/** The account a jid (username@server, optionally with /resource) or a bare username names. */
	static Account accountOfJid(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		if (at >= 0) {
			if (!bare.substring(at + 1).equalsIgnoreCase(server)) {
				return null;
			}
			bare = bare.substring(0, at);
		}
		return account(bare);
	}

	static Account accountById(long id) {
		for (Account a : accounts.values()) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	/** Accounts whose username or e-mail is the query, ignoring case. */
	static List<Account> search(String query) {
		List<Account> found = new ArrayList<>();
		for (Account a : accounts.values()) {
			if (a.username.equalsIgnoreCase(query) || a.email.equalsIgnoreCase(query)) {
				found.add(a);
			}
		}
		return found;
	}

	static String jid(Account a) {
		return a.username + "@" + server;
	}

	static String displayName(Account a) {
		return a.nickname.length() != 0 ? a.nickname : a.username;
	}

	/** The presence others see: the one the account set, else available only while signed in. */
	static int presence(Account a) {
		if (a.presence != null) {
			return a.presence;
		}
		return client != null && client.isConnected() && client.account() == a
				? ContactItemData.PRESENCE_AVAILABLE : ContactItemData.PRESENCE_UNAVAILABLE;
	}

	static double balance(Account a) {
		Double credit = a == null ? null : balances.get(a.username);
		return credit == null ? 0 : credit;
	}

	/**
	 * from adds to to its roster. Asking back someone who asked first accepts that request, and
	 * asking someone who already has from in its roster needs no answer; otherwise a request is
	 * left with to. Returns whether a request was left.
	 */
	static boolean subscribe(Account from, Account to, String message) {
		from.roster.add(to);
		from.requests.remove(to);
		if (to.roster.contains(from)) {
			return false;
		}
		to.requests.put(from, message);
		return true;
	}

	/** A chat message to an account that is not signed in here; it gets it at its next sign-in. */
	static void deliver(Account to, String fromJid, String message) {
		to.messages.add(message);
		to.offline.add(new String[] { fromJid, message });
	}

	static void dtmf(char key) {
		dtmf.append(key);
	}

	private static Account existing(String username) {
		Account a = account(username);
		if (a == null) {
			throw new IllegalArgumentException("no account named " + username);
		}
		return a;
	}

	private static Account user() {
		Account a = client == null ? null : client.account();
		if (a == null) {
			throw new IllegalStateException("no account has signed in here");
		}
		return a;
	}

	private static String key(String username) {
		return username.toLowerCase(Locale.ROOT);
	}
}
