/*
 * Runs as a sticky foreground service that creates the client in onCreate and receives its
 * TalrevanClientCallback events; most callbacks post their work to mHandler so it runs on the main
 * thread in arrival order. That work updates state held here (contact lists, account balance, the
 * current call, the ongoing notification), writes chat, call and contact request rows to the
 * client's database, and forwards the event to whichever screen's static instance is non-null.
 * Call events depend on order: OnPhoneInitCall records the call, OnPhoneConnected stamps the
 * connect time, and OnPhoneDisconnected saves the history from those fields. Contact events
 * rebuild roster_items and contact_items and then tell each registered ContactsListener.
 */
package com.talrevan;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Owns the client for the life of the app. Every engine event arrives here, is moved to the main
 * thread through mHandler and is handed to whichever screen is open.
 */
public class TalrevanService extends Service implements TalrevanClientCallback {

	private static final String TAG = "Talrevan Client";
	private static final String CHANNEL_ID = "talrevan";
	/**
	 * Each id names one notification slot: startForeground and notify with the same id replace the
	 * earlier notification, and the id is also the PendingIntent request code, which keeps the
	 * three tap intents apart.
	 */
	private static final int ONGOING_NOTIF_ID = 100;
	static final int CHAT_NOTIF_ID = 200;
	static final int MISSED_CALL_NOTIF_ID = 300;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
	 */
	private static TalrevanService instance = null;

	public static TalrevanService instance() {
		return instance;
	}

	/**
	 * Created in onCreate on the main thread, so work posted through it runs there, one item at a
	 * time in post order.
	 */
	public Handler mHandler;

	/**
	 * Both lists are cleared and refilled in place by UpdateContactItems rather than replaced, so
	 * a screen holding these list objects sees the new contents.
	 */
	public List<ContactItemData> roster_items = new ArrayList<ContactItemData>();
	public List<ContactItemData> contact_items = new ArrayList<ContactItemData>();

	public interface ContactsListener {
		void OnContactItemListChanged();
	}

	/**
	 * The call screen's side of the phone events.
	 */
	public interface PhoneGUIListener {
		void OnPhoneInitCall(String callUUID, String remoteNumber, boolean bIncoming);

		void OnPhoneConnecting(String callUUID, String remoteNumber);

		void OnPhoneConnected(String callUUID, String remoteNumber);

		void OnPhoneCalleeRinging(String callUUID, String remoteNumber, boolean bEarlyMedia);

		void OnPhoneDisconnecting(String callUUID, String remoteNumber);

		void OnPhoneDisconnectedReason(String callUUID, String remoteNumber, String reason);

		void OnPhoneDisconnected(String callUUID, String remoteNumber);

		void OnPhoneHistory(String action, String number, String date, String duration, int totalCharge, boolean bCharged);
	}

	private final List<ContactsListener> mContactsListeners = new ArrayList<ContactsListener>();
	private NetworkManager mNetworkManager;
	/**
	 * Set by OnDisconnect and cleared by the first NeedResetServerList call after it.
	 */
	private boolean mResetServerList = false;
	/**
	 * The balance text as the server sent it; null until the first OnUpdateAccountBalanceResult.
	 */
	private String mAccountBalance = null;

	// the ongoing notification
	private int mNotifIcon = R.drawable.status_offline;
	/**
	 * Icon, level and text of the presence last shown, kept so SetNewMessageCount can rebuild the
	 * same notification with only the count changed.
	 */
	private int mNotifLevel = 3;
	private String mNotifText = ContactItemData.GetPresenceString(ContactItemData.PRESENCE_UNAVAILABLE);
	private int mNewMessageCount = 0;

	// the call in progress
	private String mCallNumber;
	private String mCallName;
	private boolean mCallIncoming;
	private Date mCallStartTime;
	/**
	 * elapsedRealtime at connect, reset to 0 when a call starts; SaveCallHistory reads 0 as never
	 * connected.
	 */
	private long mCallConnectedTime;

	/**
	 * Registered only from a call's start to its end; the main screen is hidden while something is
	 * near the sensor, such as the user's ear.
	 */
	private final SensorEventListener mProximityListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (TalrevanActivity.instance() != null)
				TalrevanActivity.instance().hideScreen(TalrevanClient.isProximitySensorNearby(event));
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mHandler = new Handler();

		// A channel must exist on Android O and later before anything can be posted to it;
		// IMPORTANCE_LOW keeps the ongoing notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		// Goes to the foreground right away with the offline presence, before the client is
		// started.
		setOngingEventNotification(this, mNotifIcon, mNotifLevel, mNotifText);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Empty strings are passed when no username or password is stored.
		TalrevanClient.CreateAndStart(this, this, getString(R.string.billing_server),
				pref.getString(getString(R.string.pref_username_key), ""),
				pref.getString(getString(R.string.pref_passwd_key), ""), "Android", false);

		mNetworkManager = new NetworkManager();
		registerReceiver(mNetworkManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// A user still marked signed in is reconnected as soon as the service starts.
		CheckReconnect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and so CheckReconnect again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; screens reach the service through instance().
		return null;
	}

	@Override
	public void onDestroy() {
		// Queued posts are dropped first so no pending event runs against a destroyed client.
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mNetworkManager);
		StopProximitySensor();
		TalrevanClient.Destroy(this);
		instance = null;
		super.onDestroy();
	}

	public void RegisterContactsListener(ContactsListener listener) {
		mContactsListeners.add(listener);
	}

	public void UnregisterContactsListener(ContactsListener listener) {
		mContactsListeners.remove(listener);
	}

	/**
	 * Connects again a user who signed in and has not signed out, when the connection is down.
	 */
	public void CheckReconnect() {
		TalrevanClient client = TalrevanClient.instance();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns unless the client exists, the stored flag is the text true and the state is
		// exactly STATE_DISCONNECTED, so a client that is connecting or connected is left alone.
		if (client == null || !"true".equals(pref.getString(getString(R.string.pref_signedin_key), "false"))
				|| client.GetConnectionState() != ConnectionState.STATE_DISCONNECTED)
			return;

		// Only one screen is told: the main screen when open, otherwise the sign-in screen.
		if (TalrevanActivity.instance() != null)
			TalrevanActivity.instance().OnReConnecting();
		else if (SigninActivity.instance() != null)
			SigninActivity.instance().OnReConnecting();
		client.StartMessengerClient();
	}

	/**
	 * True once after a disconnect that failed to reach the servers, so the next sign-in looks
	 * them up again.
	 */
	public boolean NeedResetServerList() {
		// Read and clear: after a disconnect with CONNDNSERROR the first call returns true and the
		// next returns false.
		boolean reset = mResetServerList;
		mResetServerList = false;
		return reset;
	}

	public String GetAccountBalance() {
		return mAccountBalance;
	}

	public boolean IsLowCredit() {
		if (mAccountBalance == null || mAccountBalance.length() == 0)
			return false;
		try {
			// Below 1 is low: text 0.50 gives true, 1.00 gives false; null, empty or non-numeric
			// text counts as not low.
			return Double.parseDouble(mAccountBalance) < 1;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Shows the presence on the ongoing notification, which keeps the service in the foreground
	 * and opens the main screen.
	 */
	public void setOngingEventNotification(Context context, int icon, int level, String text) {
		mNotifIcon = icon;
		mNotifLevel = level;
		mNotifText = text;

		Notification.Builder builder = NewNotificationBuilder(icon, text, new Intent(this, TalrevanActivity.class), ONGOING_NOTIF_ID);
		// The level selects a level of the icon drawable; the count is also shown as content info
		// only when it is above 0.
		builder.setSmallIcon(icon, level).setOngoing(true).setNumber(mNewMessageCount);
		if (mNewMessageCount > 0)
			builder.setContentInfo(String.valueOf(mNewMessageCount));
		// Posting under the same id each time replaces the previous notification and keeps the
		// service in the foreground.
		startForeground(ONGOING_NOTIF_ID, builder.build());
	}

	public void SetNewMessageCount(int count) {
		mNewMessageCount = count;
		setOngingEventNotification(this, mNotifIcon, mNotifLevel, mNotifText);
	}

	private Notification.Builder NewNotificationBuilder(int icon, String text, Intent intent, int requestCode) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// NEW_TASK lets an activity be started from this non-activity context; SINGLE_TOP reuses
		// the main screen when it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT makes a later post with the same request code carry this intent's
		// extras instead of the older ones.
		return builder.setSmallIcon(icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(this, requestCode, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	private void Notify(int notifId, int icon, String text) {
		// The extra tells the opened screen which notification was tapped.
		Intent intent = new Intent(this, TalrevanActivity.class).putExtra("NotifID", notifId);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Auto-cancel removes the notification on tap.
		nm.notify(notifId, NewNotificationBuilder(icon, text, intent, notifId).setAutoCancel(true).build());
	}

	private void ShowPresence(int presence) {
		// Any value other than away, busy and invisible shows as online.
		switch (presence) {
		case ContactItemData.PRESENCE_AWAY:
			setOngingEventNotification(this, R.drawable.status_away, 2, getString(R.string.notification_away));
			break;
		case ContactItemData.PRESENCE_DND:
			setOngingEventNotification(this, R.drawable.status_busy, 1, getString(R.string.notification_busy));
			break;
		case ContactItemData.PRESENCE_INVISIBLE:
			setOngingEventNotification(this, R.drawable.status_offline, 3, getString(R.string.notification_invisible));
			break;
		default:
			setOngingEventNotification(this, R.drawable.status_online, 0, getString(R.string.notification_online));
			break;
		}
	}

	private static String DateTimeString(Date date) {
		// Year, month, day, hour, minute, second, each zero-padded, so these strings sort in time
		// order, which the ReceivedTime DESC ordering of contact requests relies on.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	private void UpdateTabs() {
		if (TalrevanActivity.instance() != null)
			TalrevanActivity.instance().UpdateTabNewMessage();
	}

	/**
	 * Roster entries, each merged with the contact info of the same jid, and the contact infos
	 * that have no roster entry. The lists are refilled in place, since the contact list shows
	 * them directly.
	 */
	private void UpdateContactItems() {
		TalrevanClient client = TalrevanClient.instance();
		roster_items.clear();
		contact_items.clear();
		TalrevanRosterItem[] rosterItems = client.GetAllRosterItems();
		if (rosterItems != null) {
			for (TalrevanRosterItem rosterItem : rosterItems) {
				ContactItemData item = new ContactItemData();
				item.initWithRosterItem(rosterItem);
				TalrevanContactInfo contactInfo = client.FindContactInfo(rosterItem.GetJabberID());
				if (contactInfo != null)
					item.initWithContactInfo(contactInfo);
				roster_items.add(item);
			}
		}
		TalrevanContactInfo[] contactInfos = client.GetAllContactInfoItems();
		if (contactInfos != null) {
			for (TalrevanContactInfo contactInfo : contactInfos) {
				String jid = contactInfo.GetJabberID();
				// A contact info whose jid has a roster entry was merged in the loop above and is
				// skipped; one with a null or empty jid is always kept.
				if (jid != null && jid.length() != 0 && client.GetRosterItem(jid) != null)
					continue;
				ContactItemData item = new ContactItemData();
				item.initWithContactInfo(contactInfo);
				contact_items.add(item);
			}
		}
		// Listeners run only after both lists are complete.
		NotifyContactsListeners();
	}

	private void NotifyContactsListeners() {
		// Iterates a copy so a listener may unregister itself during the callback.
		for (ContactsListener listener : new ArrayList<ContactsListener>(mContactsListeners))
			listener.OnContactItemListChanged();
	}

	private void PostUpdateContactItems() {
		// Each contact event schedules a full rebuild; several events in a row rebuild several
		// times, each from the client's current lists.
		mHandler.post(new Runnable() {
			public void run() {
				UpdateContactItems();
			}
		});
	}

	private void PostMyselfChanged() {
		mHandler.post(new Runnable() {
			public void run() {
				if (MyInfoActivity.instance() != null)
					MyInfoActivity.instance().UpdateMySelfInfo();
				NotifyContactsListeners();
			}
		});
	}

	/**
	 * One ChatHistory row for the message and the peer's ChatList row brought up to date. An
	 * incoming message is new unless its chat is open.
	 */
	private void SaveChatMessage(String partner, String message, boolean incoming) {
		TalrevanClient client = TalrevanClient.instance();
		String username = client.GetUsername();
		String direction = incoming ? "IN" : "OUT";
		ChatActivity chat = ChatActivity.instance();
		// The open chat's peer is compared ignoring case; a match means the message is not new and
		// gets no notification.
		boolean chatOpen = chat != null && partner.equalsIgnoreCase(chat.peerJid());
		boolean isNew = incoming && !chatOpen;
		String now = DateTimeString(new Date());

		ContentValues values = new ContentValues();
		values.put("Username", username);
		values.put("IsNewEvent", isNew);
		values.put("Msg", message);
		values.put("MsgDirection", direction);
		values.put("PeerJID", partner);
		values.put("SentTime", now);
		client.database.insert("ChatHistory", null, values);

		// INSERT OR IGNORE creates the peer's ChatList row with a count of 0 only when it does not
		// conflict with an existing row, then the UPDATE adds 1 or 0, so three new messages in a
		// closed chat leave the count at 3.
		client.database.execSQL("INSERT OR IGNORE INTO ChatList (Username, PeerJID, NewEventCount) VALUES (?, ?, 0)",
				new Object[] { username, partner });
		client.database.execSQL("UPDATE ChatList SET NewEventCount=NewEventCount+?, LastMsg=?, LastUpdatedTime=?, MsgDirection=? WHERE Username=? AND PeerJID=?",
				new Object[] { isNew ? 1 : 0, message, now, direction, username, partner });

		// Each open list requeries its cursor so the new message shows at once.
		if (chatOpen) {
			chat.dataSource().getCursor().requery();
			chat.dataSource().notifyDataSetChanged();
		}
		if (ChatListActivity.instance() != null && ChatListActivity.instance().dataSource() != null) {
			ChatListActivity.instance().dataSource().getCursor().requery();
			ChatListActivity.instance().dataSource().notifyDataSetChanged();
		}
		UpdateTabs();

		// The text uses the roster display name when there is one, else the jid, so an unknown
		// peer saying hi gives the jid followed by ": hi".
		if (isNew) {
			ContactItemData item = new ContactItemData();
			TalrevanRosterItem rosterItem = client.GetRosterItem(partner);
			if (rosterItem != null)
				item.initWithRosterItem(rosterItem);
			String name = item.getDisplay_name();
			Notify(CHAT_NOTIF_ID, R.drawable.notify_message, (name == null || name.length() == 0 ? partner : name) + ": " + message);
		}
	}

	/**
	 * One CallHistory row at the end of a call. An incoming call that never connected is missed,
	 * stays new for the History badge and gets a notification.
	 */
	private void SaveCallHistory() {
		TalrevanClient client = TalrevanClient.instance();
		// Duration is whole seconds since connect: connecting 65.8 seconds before the end gives
		// 65, and a call that never connected gives 0.
		boolean missed = mCallIncoming && mCallConnectedTime == 0;
		long duration = mCallConnectedTime == 0 ? 0 : (SystemClock.elapsedRealtime() - mCallConnectedTime) / 1000;
		String name = (mCallName == null || mCallName.length() == 0) ? mCallNumber : mCallName;

		ContentValues values = new ContentValues();
		values.put("Username", client.GetUsername());
		values.put("StartTime", DateTimeString(mCallStartTime));
		values.put("IsNewEvent", missed);
		values.put("DisplayName", name);
		values.put("CallNumber", mCallNumber);
		values.put("CallDuration", duration);
		// A missed call is stored as MISSED rather than IN.
		values.put("CallDirection", missed ? "MISSED" : (mCallIncoming ? "IN" : "OUT"));
		client.database.insert("CallHistory", null, values);

		if (HistoryActivity.instance() != null && HistoryActivity.instance().dataSource() != null) {
			HistoryActivity.instance().dataSource().getCursor().requery();
			HistoryActivity.instance().dataSource().notifyDataSetChanged();
		}
		if (missed)
			Notify(MISSED_CALL_NOTIF_ID, R.drawable.history_missedcall, "Missed call: " + name);
	}

	private void StartProximitySensor() {
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// A device without a proximity sensor gets no listener.
		if (proximity != null)
			sensorManager.registerListener(mProximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void StopProximitySensor() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(mProximityListener);
	}

	// @TalrevanClientCallback

	@Override
	public void OnConnect() {
		mHandler.post(new Runnable() {
			public void run() {
				if (TalrevanActivity.instance() != null)
					TalrevanActivity.instance().OnConnect();
				else if (SigninActivity.instance() != null)
					SigninActivity.instance().OnConnect();
				// The ongoing notification switches from offline to the client's current presence.
				ShowPresence(TalrevanClient.instance().GetPresence());
			}
		});
	}

	@Override
	public void OnDisconnect(final int streamError) {
		// Finds the ConnectionError with the same code on the calling thread; an unknown code
		// stays CONNNOTCONNECTED.
		ConnectionError error = ConnectionError.CONNNOTCONNECTED;
		for (ConnectionError e : ConnectionError.values())
			if (e.getCode() == streamError)
				error = e;
		final ConnectionError connectionError = error;
		mHandler.post(new Runnable() {
			public void run() {
				// Only a disconnect the user asked for clears the signed-in flag, so
				// CheckReconnect then leaves the user signed out; commit writes it before the
				// screens are told.
				if (connectionError == ConnectionError.CONNUSERDISCONNECTED)
					PreferenceManager.getDefaultSharedPreferences(TalrevanService.this).edit()
							.putString(getString(R.string.pref_signedin_key), "false").commit();
				// Network-level failures make the next sign-in look the servers up again.
				mResetServerList = connectionError == ConnectionError.CONNIOERROR
						|| connectionError == ConnectionError.CONNDNSERROR
						|| connectionError == ConnectionError.CONNCONNECTIONREFUSED
						|| connectionError == ConnectionError.CONNCONNECTIONTIMEOUT;

				if (TalrevanActivity.instance() != null)
					TalrevanActivity.instance().OnDisconnect(connectionError);
				else if (SigninActivity.instance() != null)
					SigninActivity.instance().OnDisconnect(connectionError);
				setOngingEventNotification(TalrevanService.this, R.drawable.status_offline, 3,
						ContactItemData.GetPresenceString(ContactItemData.PRESENCE_UNAVAILABLE));
			}
		});
	}

	@Override
	public void OnCheckVersionResult(String url, final String minVersion, final String latestVersion) {
		mHandler.post(new Runnable() {
			public void run() {
				// currVersion stays empty when the package info cannot be read; only the sign-in
				// screen gets the result.
				String currVersion = "";
				try {
					currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "cannot get version name", e);
				}
				if (SigninActivity.instance() != null)
					SigninActivity.instance().OnCheckVersionResult(currVersion, minVersion, latestVersion);
			}
		});
	}

	@Override
	public void OnAccountCreateResult(final String errorReason, final boolean creationResult) {
		mHandler.post(new Runnable() {
			public void run() {
				if (CreateAccountActivity.instance() != null)
					CreateAccountActivity.instance().OnAccountCreateResult(creationResult, errorReason);
			}
		});
	}

	@Override
	public void OnUserSearchResult(final ArrayList<String>[] entries) {
		mHandler.post(new Runnable() {
			public void run() {
				if (ContactRequestActivity.instance() != null)
					ContactRequestActivity.instance().OnUserSearchResult(entries);
			}
		});
	}

	@Override
	public void OnContactRequest(final String partner, final String reason) {
		mHandler.post(new Runnable() {
			public void run() {
				ContentValues values = new ContentValues();
				values.put("Username", TalrevanClient.instance().GetUsername());
				values.put("Msg", reason);
				values.put("PeerJID", partner);
				values.put("ReceivedTime", DateTimeString(new Date()));
				// CONFLICT_REPLACE makes an insert that conflicts with an earlier row replace it,
				// with the new message and time, instead of failing.
				TalrevanClient.instance().database.insertWithOnConflict("ContactRequests", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				UpdateTabs();
			}
		});
	}

	@Override
	public void OnChatMessageReceived(final String partner, final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				SaveChatMessage(partner, message, true);
			}
		});
	}

	@Override
	public void OnChatMessageSent(final String partner, final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				SaveChatMessage(partner, message, false);
			}
		});
	}

	/**
	 * Zip files are ignored.
	 */
	@Override
	public void OnZipFile(String filename, String base64EncodedZip) {
	}

	@Override
	public void OnAddContactInfo(TalrevanContactInfo contactInfo) {
		PostUpdateContactItems();
	}

	@Override
	public void OnUpdateContactInfo(TalrevanContactInfo contactInfo) {
		PostUpdateContactItems();
	}

	@Override
	public void OnRemoveContactInfo(TalrevanContactInfo contactInfo) {
		PostUpdateContactItems();
	}

	@Override
	public void OnUpdateRosterItem(TalrevanRosterItem rosterItem) {
		PostUpdateContactItems();
	}

	@Override
	public void OnAddRosterItem(TalrevanRosterItem rosterItem) {
		PostUpdateContactItems();
	}

	@Override
	public void OnRemoveRosterItem(String id) {
		PostUpdateContactItems();
	}

	@Override
	public void OnAllRosterItem(TalrevanRosterItem[] rosterItems) {
		PostUpdateContactItems();
	}

	@Override
	public void OnAllContactInfoItem(TalrevanContactInfo[] contactInfoItems) {
		PostUpdateContactItems();
	}

	@Override
	public void OnVCardChanged(String jid, TalrevanVCardData talrevanVCardData) {
		PostMyselfChanged();
	}

	@Override
	public void OnMyselfChanged() {
		PostMyselfChanged();
	}

	@Override
	public void OnVCardSaved(String jid, boolean success) {
	}

	@Override
	public void OnUpdateAccountBalanceResult(final String balance) {
		mHandler.post(new Runnable() {
			public void run() {
				mAccountBalance = balance;
				if (MyInfoActivity.instance() != null)
					MyInfoActivity.instance().Refresh();
				UpdateTabs();
			}
		});
	}

	// @Phone

	@Override
	public void OnPhoneInitCall(final String number, final String name, boolean bUseHardware) {
		// Direction is read from the session state before posting, so it reflects the state when
		// the event arrived.
		final boolean incoming = TalrevanClient.instance().GetSessionState() == SessionState.STATE_INCOMING;
		mHandler.post(new Runnable() {
			public void run() {
				mCallNumber = number;
				mCallName = name;
				mCallIncoming = incoming;
				mCallStartTime = new Date();
				mCallConnectedTime = 0;
				// Only outgoing calls are saved as the last call number and name.
				if (!incoming)
					getSharedPreferences((String) null, MODE_PRIVATE).edit()
							.putString("lastCallNumber", number)
							.putString("lastCallDisplayName", name).commit();

				// With the main screen open it switches to call mode; otherwise the main screen is
				// started in a new task and the call is handed over later.
				if (TalrevanActivity.instance() != null)
					TalrevanActivity.instance().setInCallMode(true);
				else {
					startActivity(new Intent(TalrevanService.this, TalrevanActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					// The call screen comes later with the new main screen: hand it the call once it has started
					getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
						public void onActivityStarted(Activity activity) {
							// Other activities are ignored; the callback removes itself at the
							// first call screen started, so it fires once.
							if (!(activity instanceof ActiveCallActivity)) return;
							getApplication().unregisterActivityLifecycleCallbacks(this);
							((ActiveCallActivity) activity).OnPhoneInitCall(name, number, incoming);
						}
						public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
						public void onActivityResumed(Activity activity) {}
						public void onActivityPaused(Activity activity) {}
						public void onActivityStopped(Activity activity) {}
						public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
						public void onActivityDestroyed(Activity activity) {}
					});
				}
				if (ActiveCallActivity.instance() != null)
					ActiveCallActivity.instance().OnPhoneInitCall(name, number, incoming);
				// Only incoming calls ring here; an outgoing call hears ringback from
				// OnPhoneCalleeRinging.
				if (incoming)
					TalrevanClient.instance().startRinging();
				StartProximitySensor();
			}
		});
	}

	@Override
	public void OnPhoneCalleeRinging(final String number, final String name, final boolean bUseHardware) {
		mHandler.post(new Runnable() {
			public void run() {
				TalrevanClient.instance().startRingback();
				if (ActiveCallActivity.instance() != null)
					ActiveCallActivity.instance().OnPhoneCalleeRinging(name, number, bUseHardware);
			}
		});
	}

	@Override
	public void OnPhoneConnecting(final String number, final String name) {
		mHandler.post(new Runnable() {
			public void run() {
				if (ActiveCallActivity.instance() != null)
					ActiveCallActivity.instance().OnPhoneConnecting(name, number);
			}
		});
	}

	@Override
	public void OnPhoneConnected(final String number, final String name) {
		mHandler.post(new Runnable() {
			public void run() {
				// Stamps the connect time that SaveCallHistory uses for duration and for telling a
				// missed call apart.
				mCallConnectedTime = SystemClock.elapsedRealtime();
				TalrevanClient.instance().stopRinging(true);
				TalrevanClient.instance().stopRingback();
				if (ActiveCallActivity.instance() != null)
					ActiveCallActivity.instance().OnPhoneConnected(name, number);
			}
		});
	}

	@Override
	public void OnPhoneDisconnecting(final String number, final String name) {
		mHandler.post(new Runnable() {
			public void run() {
				// Ringing and ringback are both stopped because either may be playing, depending
				// on the call's direction.
				TalrevanClient.instance().stopRinging(false);
				TalrevanClient.instance().stopRingback();
				if (ActiveCallActivity.instance() != null)
					ActiveCallActivity.instance().OnPhoneDisconnecting(name, number);
			}
		});
	}

	@Override
	public void OnPhoneDisconnectedReason(final String number, final String name, final String reason) {
		mHandler.post(new Runnable() {
			public void run() {
				if (ActiveCallActivity.instance() != null)
					ActiveCallActivity.instance().OnPhoneDisconnectedReason(name, number, reason);
			}
		});
	}

	@Override
	public void OnPhoneDisconnected(final String number, final String name) {
		mHandler.post(new Runnable() {
			public void run() {
				// The sensor stops first; the history is saved from the call fields before the
				// main screen is shown again, and the tabs update last so the new row is counted.
				StopProximitySensor();
				if (ActiveCallActivity.instance() != null)
					ActiveCallActivity.instance().OnPhoneDisconnected(name, number);
				SaveCallHistory();
				if (TalrevanActivity.instance() != null) {
					TalrevanActivity.instance().hideScreen(false);
					TalrevanActivity.instance().setInCallMode(false);
				}
				UpdateTabs();
			}
		});
	}

	@Override
	public void OnPhoneHistory(final String timestamp, final String number, final String name,
			final String description, final int type, final boolean bProceed) {
		mHandler.post(new Runnable() {
			public void run() {
				// Only the call screen gets history events.
				if (ActiveCallActivity.instance() != null)
					ActiveCallActivity.instance().OnPhoneHistory(timestamp, number, name, description, type, bProceed);
			}
		});
	}
}
