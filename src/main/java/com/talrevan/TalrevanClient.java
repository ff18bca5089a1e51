/*
 * Wraps a native voice-and-messaging client behind one process-wide Java object. It adds the
 * Android-side pieces the native calls do not cover: ringtone, ringback and one-shot sound
 * playback, vibration, speakerphone routing, a proximity check and device orientation tracking.
 * CreateAndStart builds the single instance, sets native debug logging and then initializes the
 * native client with the callback that receives its events. Destroy tears the native side down and
 * clears the instance so it can be created again. Nearly every public method is a synchronized
 * pass-through to a private native method, so native calls from different threads are serialized
 * on the instance. The three sound methods share one MediaPlayer field, and none of them starts
 * while another's player is still alive.
 */
package com.talrevan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.OrientationEventListener;

import androidx.core.app.ActivityCompat;

import java.io.IOException;

public class TalrevanClient {

	/**
	 * Set by InitTalrevanClient rather than the constructor. playSound, startRinging and
	 * startRingback read resources and the default ringtone through it, so they rely on
	 * initialization having run first.
	 */
	private Context mContext;

	// this determines what orientation the phone is
	private int mPhoneOrientation;

	/**
	 * The single player shared by playSound, startRinging and startRingback. Non-null means a
	 * sound owns it, and every stop or completion path releases it and resets it to null so the
	 * next sound can start.
	 */
	private MediaPlayer mRingerPlayer;

	private OrientationEventListener mOrientationEventListener;

	/**
	 * Written only by CreateAndStart and Destroy, which both lock the class, so at most one client
	 * exists at a time.
	 */
	private static TalrevanClient instance = null;

	private AudioManager mAudioManager;
	private Vibrator mVibrator;
	private PowerManager mPowerManager;
	private Resources mR;

	private final String ringSoundFile;

	private final String ringbackSoundFile;

	/**
	 * Opened writable in the constructor, closed by Destroy and used directly by callers in
	 * between.
	 */
	public SQLiteDatabase database;

	public static final String TAG = "Talrevan Client";

	/**
	 * If an instance is already alive it is returned unchanged, and every argument, including the
	 * callback, is ignored. Otherwise the order is fixed: construct, set native debug logging,
	 * then initialize the native client with the callback and credentials.
	 */
	public static final synchronized TalrevanClient CreateAndStart(
			TalrevanClientCallback callback, Context context,
			String billingServer, String username, String password, String resource, boolean NDKLogEnable) {
		if (instance != null) {
			return instance;
		}

		instance = new TalrevanClient(context);

		instance.EnableDebugLogging(NDKLogEnable);

		instance.InitTalrevanClient(callback, context, billingServer, username, password,
				resource);

		return instance;
	}

	/**
	 * Returns null before the first CreateAndStart and after Destroy.
	 */
	public static final TalrevanClient instance() {
		return instance;
	}

	/**
	 * The orientation listener, the database and the instance are released in finally, so a later
	 * CreateAndStart builds a fresh client even if native teardown throws. The context argument is
	 * not used.
	 */
	public static synchronized void Destroy(Context context) {
		if (instance == null) {
			return;
		}

		try {
			instance.DestroyClientNative();
		} finally {
			instance.mOrientationEventListener.disable();
			instance.database.close();
			instance = null;
		}
	}

	/**
	 * Private, so the only way to get an instance is CreateAndStart. The writable database is
	 * opened once here and kept for the life of the instance, until Destroy.
	 */
	private TalrevanClient(Context context) {
		database = new DatabaseHelper(context).getWritableDatabase();
		ringSoundFile = context.getFilesDir().getAbsolutePath()
				+ "/oldphone_mono.wav";

		ringbackSoundFile = context.getFilesDir().getAbsolutePath()
				+ "/ringback.wav";

		mAudioManager = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
		mVibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		mPowerManager = ((PowerManager) context
				.getSystemService(Context.POWER_SERVICE));
		mR = context.getResources();

		// Keeps mPhoneOrientation at the last quarter-turn seen. The listener is enabled here and
		// disabled only in Destroy.
		mOrientationEventListener = new OrientationEventListener(
				context) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}

				// We keep in degrees, and only deal with 90 degree increments.
				orientation = (orientation / 90) * 90;

				// Both values are multiples of 90 here, so a difference under 90 means the
				// quarter-turn has not changed. For example, with 0 stored, a reading of 135
				// rounds to 90, the difference is 90, and 90 is stored; a reading of 359 rounds to
				// 270.
				if (Math.abs(mPhoneOrientation - orientation) < 90) {
					return;
				}
				mPhoneOrientation = orientation;
			}
		};
		mOrientationEventListener.enable();
	}

	/**
	 * Stores the context for later sound playback before handing the callback and credentials to
	 * native code. CreateAndStart calls this once, right after construction.
	 */
	public synchronized void InitTalrevanClient(TalrevanClientCallback callback,
			Context context, String billingServer, String username, String password,
			String resource) {
		mContext = context;
		InitMessengerClientNative(callback, context, billingServer, username,
				password, resource);
	}

	public synchronized void CheckConnectivity(String username, String password, long timeout,
			boolean searchSrvRecords) {
		CheckConnectivityNative(username, password, timeout, searchSrvRecords);
	}

	public synchronized void StartMessengerClient() {
		StartMessengerClientNative();
	}

	public synchronized void StopMessengerClient() {
		StopMessengerClientNative();
	}

	/**
	 * Chooses between dialing directly and handing the number to the dialer screen. It returns
	 * true only when the native dial itself returns true; every other path returns false.
	 */
	public synchronized boolean DialNumber(String number, String displayName) {
		// Direct dialing applies to numbers that start with a letter or '+', start with '1' and
		// have at least 10 characters, or start with "00" or "011". For example "+4915..." and
		// "18005550100" qualify, while "5551234" and "12345" fall through to the dialer branch
		// below.
		if (((number.length() >= 1)
				&& (((number.charAt(0) >= 'a') && (number.charAt(0) <= 'z')) || ((number
						.charAt(0) >= 'A') && (number.charAt(0) <= 'Z'))))
				|| ((number.length() >= 1) && (number.charAt(0) == '+'))
				|| ((number.length() >= 10) && (number.charAt(0) == '1'))
				|| ((number.length() >= 2) && (number.charAt(0) == '0') && (number.charAt(1) == '0'))
				|| ((number.length() >= 3) && (number.charAt(0) == '0') && (number.charAt(1) == '1') && (number.charAt(2) == '1'))) {
			if (0 == number.length()) {
				return false;
			}
			// emergency numbers are not dialed from here
			if ("911".equals(number) || "E911".equals(number) || "e911".equals(number) || "110".equals(number) || "112".equals(number) || "119".equals(number) || "999".equals(number)) {
				return false;
			}

			// Needs both the microphone permission and a successful native phone initialization.
			// Because && short-circuits, initialization is tried only once the permission is
			// granted, and a failed initialization also falls into the permission request below.
			if (ActivityCompat.checkSelfPermission(TalrevanService.instance(),
					Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
					&& TryInitPhoneClient()) {
				return DialNumberNative(number, displayName);
			}
			// ask for the microphone permission before calling
			if (TalrevanActivity.instance() != null) {
				TalrevanActivity.instance()
						.checkPermissionAndCallNumber(number, displayName);
			} else {
				Intent activityIntent = new Intent(TalrevanService.instance(),
						TalrevanActivity.class);
				activityIntent.putExtra("CheckCallPermission", true);
				activityIntent.putExtra("Number", number);
				activityIntent.putExtra("Name", displayName);
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
				// service's context, not from an activity.
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TalrevanService.instance().startActivity(activityIntent);
			}
			return false;
		}
		// Numbers that do not qualify for direct dialing are shown in the dialer. This happens
		// through the running activity, or through a new task carrying the
		// "GoToDialerAndShowNumber" extra.
		if (TalrevanActivity.instance() != null) {
			TalrevanActivity.instance()
					.setCallNumberAndGoToDialer(number, displayName);
		} else {
			Intent activityIntent = new Intent(TalrevanService.instance(),
					TalrevanActivity.class);
			activityIntent.putExtra("GoToDialerAndShowNumber", true);
			activityIntent.putExtra("Number", number);
			activityIntent.putExtra("Name", displayName);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			TalrevanService.instance().startActivity(activityIntent);
		}
		return false;
	}

	public synchronized boolean TryInitPhoneClient() {
		return TryInitPhoneClientNative();
	}

	public synchronized void HangupCall() {
		HangupCallNative();
	}

	public synchronized void AcceptCall() {
		AcceptCallNative();
	}

	public synchronized void SendKeyDTMF(char dtmfKey) {
		SendKeyDTMFNative(dtmfKey);
	}

	public synchronized void MuteMic(boolean mute) {
		MuteMicNative(mute);
	}

	public synchronized void MuteSpeaker(boolean mute) {
		MuteSpeakerNative(mute);
	}

	public synchronized boolean IsMicMute() {
		return IsMicMuteNative();
	}

	public synchronized boolean IsSpeakerMute() {
		return IsSpeakerMuteNative();
	}

	public synchronized SessionState GetSessionState() {
		// Native code returns an ordinal that indexes SessionState.values(). A value outside the
		// enum's range throws ArrayIndexOutOfBoundsException, so the native and Java enum orders
		// must match; GetConnectionState and GetStreamError work the same way.
		return SessionState.values()[GetSessionStateNative()];
	}

	public synchronized ConnectionState GetConnectionState() {
		return ConnectionState.values()[GetConnectionStateNative()];
	}

	public synchronized String GetExternalIP() {
		return GetExternalIPNative();
	}

	public synchronized String GetBillingServer() {
		return GetBillingServerNative();
	}

	public synchronized String GetUsername() {
		return GetUsernameNative();
	}

	public synchronized String GetPassword() {
		return GetPasswordNative();
	}

	public synchronized String GetMD5Password() {
		return GetMD5PasswordNative();
	}

	public synchronized StreamError GetStreamError() {
		return StreamError.values()[GetStreamErrorNative()];
	}

	public synchronized void CreateAccount(String username, String email, String password) {
		CreateAccountNative(username, email, password);
	}

	public synchronized TalrevanContactInfo[] GetAllContactInfoItems() {
		return GetAllContactInfoItemsNative();
	}

	public synchronized TalrevanRosterItem[] GetAllRosterItems() {
		return GetAllRosterItemsNative();
	}

	public synchronized TalrevanRosterItem GetRosterItem(String jid) {
		// A null jid returns null without reaching native code. GetContactInfo, FindContactInfo
		// and GetVCardData have the same guard.
		if (jid == null) {
			return null;
		}
		return GetRosterItemNative(jid);
	}

	public synchronized TalrevanContactInfo GetContactInfo(String contactInfoID) {
		if (contactInfoID == null) {
			return null;
		}
		return GetContactInfoNative(contactInfoID);
	}

	public synchronized TalrevanContactInfo FindContactInfo(String jid) {
		if (jid == null) {
			return null;
		}
		return FindContactInfoNative(jid);
	}

	public synchronized String GenerateNewContactInfoID() {
		return GenerateNewContactInfoIDNative();
	}

	public synchronized void AddContactInfo(TalrevanContactInfo contactInfo) {
		// Only the wrapper's native pointer crosses into native code, so the wrapper must still
		// hold a live native record when this is called; UpdateContactInfo passes it the same way.
		AddContactInfoNative(contactInfo.nativePtr);
	}

	public synchronized void UpdateContactInfo(TalrevanContactInfo contactInfo) {
		UpdateContactInfoNative(contactInfo.nativePtr);
	}

	public synchronized void DeleteContactInfo(String contactInfoID) {
		DeleteContactInfoNative(contactInfoID);
	}

	public synchronized void UpdateAccountBalance() {
		UpdateAccountBalanceNative();
	}

	public synchronized void XmppPingServer() {
		XmppPingServerNative();
	}

	// @EnvSetup
	public synchronized String GetBuildTime() {
		return GetBuildTimeNative();
	}

	public synchronized void EnableDebugLogging(boolean enable) {
		EnableDebugLoggingNative(enable);
	}

	public synchronized void UploadEmailData(String emailData) {
		UploadEmailDataNative(emailData);
	}

	public synchronized TalrevanVCardData GetVCardData(String jid) {
		if (jid == null) {
			return null;
		}

		return GetVCardDataNative(jid);
	}

	// @Buddies
	public synchronized void RemoveRosterItem(String jid) {
		// A null jid is dropped silently here and in SubscribeRosterItem.
		if (jid == null) {
			return;
		}
		RemoveRosterItemNative(jid);
	}

	public synchronized void SubscribeRosterItem(String jid, String name) {
		if (jid == null) {
			return;
		}
		SubscribeRosterItemNative(jid, name);
	}

	// @MyInfo
	public synchronized String GetJID() {
		return GetJIDNative();
	}

	public synchronized String GetNickname() {
		return GetNicknameNative();
	}

	public synchronized void SetNickname(String nickname) {
		SetNicknameNative(nickname);
	}

	public synchronized String GetStatusMessage() {
		return GetStatusMessageNative();
	}

	public synchronized void SetStatusMessage(String statusMessage) {
		SetStatusMessageNative(statusMessage);
	}

	public synchronized int GetPresence() {
		return GetPresenceNative();
	}

	public synchronized void SetPresence(int presence) {
		SetPresenceNative(presence);
	}

	public synchronized void SetAvatarImage(byte[] image) {
		SetAvatarImageNative(image);
	}

	// @Chat
	public synchronized void SendChatMessage(String jid, String chatMessage) {
		SendChatMessageNative(jid, chatMessage);
	}

	public synchronized void CloseChat(String jid) {
		CloseChatNative(jid);
	}

	// @ContactAdd
	public synchronized void UserSearch(String query) {
		UserSearchNative(query);
	}

	/**
	 * Flips the audio manager's speakerphone flag, which isAudioRoutedToSpeaker reads back.
	 * routeAudioToSpeaker and routeAudioToReceiver are the public entry points.
	 */
	private int SetPlayoutSpeaker(boolean loudspeakerOn) {
		mAudioManager.setSpeakerphoneOn(loudspeakerOn);
		return 0;
	}

	public boolean isAudioRoutedToSpeaker() {
		return mAudioManager.isSpeakerphoneOn();
	}

	public void routeAudioToSpeaker() {
		SetPlayoutSpeaker(true);
	}

	public void routeAudioToReceiver() {
		SetPlayoutSpeaker(false);
	}

	/**
	 * Reports near when the reading is below about 4 cm. If the sensor's maximum range is 4 cm or
	 * less, the reading must instead be below that maximum range.
	 */
	public static Boolean isProximitySensorNearby(final SensorEvent event) {
		float threshold = 4.001f; // <= 4 cm is near

		final float distanceInCm = event.values[0];
		final float maxDistance = event.sensor.getMaximumRange();
		Log.d(TAG, "Proximity sensor report [" + distanceInCm
				+ "] , for max range [" + maxDistance + "]");

		if (distanceInCm < 0) {
			Log.d(TAG,
					"Range is negative, ignore proximity sensor event");
			return false;
		}

		// Example: a sensor with maximum range 1 that reports only 0 or 1 gets threshold 1, so 0
		// is near and 1 is far. A sensor with range 5 keeps 4.001, so a reading of 3 is near and 5
		// is far.
		if (maxDistance <= threshold) {
			// a sensor with a short range uses its maximum range as the threshold
			threshold = maxDistance;
		}

		return distanceInCm < threshold;
	}

	/**
	 * Plays a raw resource once on the ring stream, vibrating once if the ringer mode calls for
	 * it. The completion listener releases the player and cancels vibration, so no stop call is
	 * needed.
	 */
	public synchronized void playSound(int resourceId) {
		try {
			{
				if (mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)
						&& (mVibrator != null)) {
					// Pattern {0, 1000, 1000} means no delay, vibrate 1000 ms, then pause 1000 ms.
					// Repeat index -1 plays the pattern once.
					long[] pattern = { 0, 1000, 1000 };
					mVibrator.vibrate(pattern, -1);
				}
			}

			// If another sound still owns the player, nothing new plays, though the vibration
			// above has already started.
			if (mRingerPlayer == null) {
				mRingerPlayer = new MediaPlayer();
				mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

				Resources resources = mContext.getResources();
				AssetFileDescriptor assetFileDescriptor = resources
						.openRawResourceFd(resourceId);
				try {
					mRingerPlayer.setDataSource(
							assetFileDescriptor.getFileDescriptor(),
							assetFileDescriptor.getStartOffset(),
							assetFileDescriptor.getDeclaredLength());
				} catch (IOException e) {
					Log.e(TAG, "cannot set ringtone", e);
				} finally {
					// The descriptor is closed whether or not setDataSource succeeded. An
					// IOException is only logged, and execution continues to prepare.
					assetFileDescriptor.close();
				}

				// release the player once the sound has finished
				mRingerPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer player) {
								// The listener runs outside playSound, so it takes the instance
								// lock before clearing the shared field, matching the synchronized
								// start and stop methods.
								synchronized (TalrevanClient.this) {
									if (mRingerPlayer != null) {
										mRingerPlayer.stop();
										mRingerPlayer.release();
										mRingerPlayer = null;
									}
								}
								if (mVibrator != null) {
									mVibrator.cancel();
								}
							}

						});
				mRingerPlayer.prepare();
				mRingerPlayer.setLooping(false);
				mRingerPlayer.start();
			} else {
				Log.w(TAG, "already ringing");
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot handle incoming call", e);
			// a player that could not be set up would block every later sound
			if (mRingerPlayer != null) {
				mRingerPlayer.release();
				mRingerPlayer = null;
			}
		}
	}

	/**
	 * Works like playSound, but loops the default ringtone and repeats the vibration until
	 * stopRinging is called.
	 */
	public synchronized void startRinging() {
		try {
			{
				if (mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)
						&& (mVibrator != null)) {
					long[] pattern = { 0, 1000, 1000 };
					// Repeat index 1 loops from the 1000 ms vibrate step, giving an on 1000 ms,
					// off 1000 ms cycle until stopRinging cancels it.
					mVibrator.vibrate(pattern, 1);
				}
			}

			if (mRingerPlayer == null) {
				mRingerPlayer = new MediaPlayer();
				mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

				Uri alert = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				try {
					// Uses the device's default ringtone URI rather than a bundled resource,
					// unlike the other two sound methods.
					mRingerPlayer.setDataSource(mContext, alert);
				} catch (IOException e) {
					Log.e(TAG, "cannot set ringtone", e);
				}

				// play ringing until stopped
				mRingerPlayer.prepare();
				mRingerPlayer.setLooping(true);
				mRingerPlayer.start();
			} else {
				Log.w(TAG, "already ringing");
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot handle incoming call", e);
			// a player that could not be set up would block every later sound
			if (mRingerPlayer != null) {
				mRingerPlayer.release();
				mRingerPlayer = null;
			}
		}
	}

	/**
	 * Stops whichever sound owns the shared player, not only the ringtone. It always cancels
	 * vibration, which startRinging leaves repeating.
	 */
	public synchronized void stopRinging(boolean normalStream) {
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			if (normalStream) {
				mRingerPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			}
			mRingerPlayer.release();
			mRingerPlayer = null;
		}

		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

	/**
	 * Loops the bundled ringback resource on the voice-call stream instead of the ring stream,
	 * with no vibration. It plays until stopRingback or stopRinging releases the player.
	 */
	public synchronized void startRingback() {
		try {
			if (mRingerPlayer == null) {
				mRingerPlayer = new MediaPlayer();
				mRingerPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

				Resources resources = mContext.getResources();
				AssetFileDescriptor assetFileDescriptor = resources
						.openRawResourceFd(R.raw.ringback);
				try {
					mRingerPlayer.setDataSource(
							assetFileDescriptor.getFileDescriptor(),
							assetFileDescriptor.getStartOffset(),
							assetFileDescriptor.getDeclaredLength());
				} catch (IOException e) {
					Log.e(TAG, "cannot set ringtone", e);
				} finally {
					assetFileDescriptor.close();
				}

				// play ringback until stopped
				mRingerPlayer.prepare();
				mRingerPlayer.setLooping(true);
				mRingerPlayer.start();
			} else {
				Log.w(TAG, "already ringing");
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot handle incoming call", e);
			// a player that could not be set up would block every later sound
			if (mRingerPlayer != null) {
				mRingerPlayer.release();
				mRingerPlayer = null;
			}
		}
	}

	/**
	 * Leaves the vibrator alone, since startRingback never starts it.
	 */
	public synchronized void stopRingback() {
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			mRingerPlayer.release();
			mRingerPlayer = null;
		}
	}

	/**
	 * The native methods below are bound to the library loaded in the static block. Their Java
	 * wrappers above add the locking and null guards.
	 */
	private native void DestroyClientNative();

	private native void InitMessengerClientNative(TalrevanClientCallback callback, Context context,
			String server, String username, String password, String resource);

	private native void CheckConnectivityNative(String username, String password, long waitTime,
			boolean searchSrvRecords);

	private native boolean StartMessengerClientNative();

	private native boolean StopMessengerClientNative();

	private native boolean DialNumberNative(String number, String displayName);

	private native boolean TryInitPhoneClientNative();

	private native void HangupCallNative();

	private native void AcceptCallNative();

	private native void SendKeyDTMFNative(char key);

	private native void MuteMicNative(boolean mute);

	private native void MuteSpeakerNative(boolean mute);

	private native boolean IsMicMuteNative();

	private native boolean IsSpeakerMuteNative();

	private native int GetSessionStateNative();

	private native int GetConnectionStateNative();

	private native String GetExternalIPNative();

	private native String GetBillingServerNative();

	private native String GetUsernameNative();

	private native String GetPasswordNative();

	private native String GetMD5PasswordNative();

	private native int GetStreamErrorNative();

	private native void CreateAccountNative(String username, String email, String password);

	// @ContactInfo
	private native TalrevanContactInfo[] GetAllContactInfoItemsNative();

	private native TalrevanRosterItem[] GetAllRosterItemsNative();

	private native TalrevanRosterItem GetRosterItemNative(String jid);

	private native TalrevanContactInfo GetContactInfoNative(String contactInfoID);

	private native TalrevanContactInfo FindContactInfoNative(String jid);

	private native String GenerateNewContactInfoIDNative();

	/**
	 * Takes the raw pointer held by a contact wrapper, not the Java object;
	 * UpdateContactInfoNative does the same.
	 */
	private native void AddContactInfoNative(long contactInfoNativePtr);

	private native void UpdateContactInfoNative(long contactInfoNativePtr);

	private native void DeleteContactInfoNative(String contactInfoID);

	private native void UpdateAccountBalanceNative();

	private native void XmppPingServerNative();

	// @EnvSetup
	private native String GetBuildTimeNative();

	private native void EnableDebugLoggingNative(boolean enable);

	private native void UploadEmailDataNative(String emailData);

	private native TalrevanVCardData GetVCardDataNative(String jid);

	// @Buddies
	private native void RemoveRosterItemNative(String jid);

	private native void SubscribeRosterItemNative(String jid, String name);

	// @MyInfo
	private native String GetJIDNative();

	private native String GetNicknameNative();

	private native void SetNicknameNative(String nickname);

	private native String GetStatusMessageNative();

	private native void SetStatusMessageNative(String statusMessage);

	private native int GetPresenceNative();

	private native void SetPresenceNative(int presence);

	private native void SetAvatarImageNative(byte[] image);

	// @Chat
	private native void SendChatMessageNative(String jid, String chatMessage);

	private native void CloseChatNative(String jid);

	// @ContactAdd
	private native void UserSearchNative(String query);

	static {
		// Runs when the class is first loaded, before any native method can be called. If the
		// library cannot be found, loading throws UnsatisfiedLinkError and the class is unusable.
		System.loadLibrary("wiztonclient");
	}

}
