/*
 * Runs the in-call screen, driven by button clicks and the TalrevanService.PhoneGUIListener
 * callbacks that report each stage of a call. The call start time and the shown number are saved
 * to private SharedPreferences in onPause and read back in onResume, so the elapsed-time display
 * survives the activity being recreated. A java.util.Timer computes elapsed seconds on its own
 * thread and posts the text to the UI thread through the handler. A screen-dim wake lock is taken
 * while a call is live and released on disconnect or destroy.
 */
package com.talrevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevan.ui.SpeakerButton;
import com.talrevan.ui.ToggleImageButton;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveCallActivity extends Activity
                                implements View.OnClickListener,
                                           TalrevanService.PhoneGUIListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no in-call screen exists.
     */
    private static ActiveCallActivity instance;

    /**
     * Built in the constructor on the thread that creates the activity, so runnables posted from
     * the timer thread run where views may be touched.
     */
    private Handler handler;
    /**
     * Seconds since the epoch; static, so the value is shared across instances and is also
     * restored from preferences in onResume.
     */
    private static long mCallStartTime;
    private Timer mTimer = null;

    private TextView elapsedTime;
    private SpeakerButton speakerButton;
    private static final int INCOMING_CALL_DIALOG_ID = 1;
    private Toast toast;
    
    private View numpad, numpadClose, numpadShow;
    private View buttonsZone;
    private View hangupButton, acceptButton;

    /**
     * Wake locks are reference-counted by default, so each acquire and release below is guarded by
     * isHeld to keep one matching pair.
     */
    private android.os.PowerManager.WakeLock mWakeLock;

    public ActiveCallActivity() {
        handler = new Handler();
    }

    public static ActiveCallActivity instance()
    {
        return instance;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activecall_activity);

        numpad = findViewById(R.id.incallDialer);
        buttonsZone = findViewById(R.id.incallButtonsZone);
        numpadClose = findViewById(R.id.incallNumpadClose);
        numpadClose.setOnClickListener(this);
        numpadShow = findViewById(R.id.incallNumpadShow);
        numpadShow.setOnClickListener(this);
        
        hangupButton = findViewById(R.id.HangupCall);
        hangupButton.setOnClickListener(this);
        acceptButton = findViewById(R.id.AcceptCall);
        acceptButton.setOnClickListener(this);
        speakerButton = (SpeakerButton)findViewById(R.id.incallSpeakerButton);
        elapsedTime = (TextView) findViewById(R.id.incallElapsedTime);

        PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
        // ON_AFTER_RELEASE resets the user-activity timer on release, so the screen does not go
        // dark the moment the call ends.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Talrevan");
        // Stays hidden until OnPhoneInitCall reports an incoming call.
        acceptButton.setVisibility(View.GONE);
        instance = this;

        mCallStartTime = (new Date().getTime()) / 1000;
    }

    @Override
    public void onClick(View v) {
        // The two numpad buttons swap between the dialer and the button zone, so exactly one of
        // them is visible after either click.
        if (v == numpadClose) {
            numpad.setVisibility(View.GONE);
            numpadClose.setVisibility(View.GONE);
            buttonsZone.setVisibility(View.VISIBLE);
        } else if (v == numpadShow) {
            buttonsZone.setVisibility(View.GONE);
            numpad.setVisibility(View.VISIBLE);
            numpadClose.setVisibility(View.VISIBLE);
        } 
        else if( v == hangupButton )
        {
            TalrevanClient.instance().HangupCall();
        }
        else if( v == acceptButton )
        {
            // Accept is forwarded only when the session is not idle.
            if( TalrevanClient.instance().GetSessionState() != SessionState.STATE_IDILE )
            {
                TalrevanClient.instance().AcceptCall();
            }
        }
    }

    /**
     * For example, 3725 gives hour 1, min 2 and second 5, so "1 : 02 : 05"; 65 gives "01 : 05",
     * because a zero hour is left out.
     */
    protected String formatTime(long secs)
    {
        long hour = secs / 3600;
        long min = (secs / 60) % 60;
        long second = secs % 60;

        String timeString = String.format("%02d : %02d", min, second);
        if( hour != 0 )
            timeString = "" + hour + " : " + timeString;

        return timeString;
    }

    protected void SetupTimer()
    {
        // Cancels any earlier timer so that two tasks never write to the label.
        if (mTimer != null) mTimer.cancel();

        mTimer = new Timer();

        TimerTask mTask = new TimerTask() {
            public void run() {
               // Runs on the Timer's background thread and reads the static start time, which may
               // have been replaced by a connect or a resume.
               long elapsed = (new Date().getTime())/1000 - mCallStartTime;
               final String txt = formatTime(elapsed);
               // View changes must happen on the UI thread, so the text is handed over through the
               // handler.
               handler.post(new Runnable() {
                   public void run() {
                       elapsedTime.setText(txt);
                   }
               });
            }
        };
        // A delay of 0 shows the elapsed time at once, then updates it every 1000 ms.
        mTimer.scheduleAtFixedRate(mTask, 0, 1000);
    }

    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = this.getSharedPreferences((String) null, MODE_PRIVATE);
        // Reads the values that onPause and OnPhoneInitCall wrote, using the same null preferences
        // name.
        mCallStartTime = prefs.getLong("curCallSartTime", 0);
        TextView tv = (TextView)findViewById(R.id.incallContactName);
        tv.setText(prefs.getString("curCallNumber",""));
        // The timer restarts only while a call is in progress; in other states the status text
        // stays as it is.
        if(TalrevanClient.instance().GetSessionState() == SessionState.STATE_INPROGRESS) {
            SetupTimer();
        }

        if(!mWakeLock.isHeld())
            mWakeLock.acquire();

        // Brings the toggle buttons back in line with the client's state after a resume. Hold is
        // checked when mic and speaker are both muted, and the mute button only when the mic alone
        // is muted.
        if (TalrevanClient.instance().isAudioRoutedToSpeaker()) {
            ((ToggleImageButton) findViewById(R.id.incallSpeakerButton)).setChecked(true);
        }

        // Hold takes precedence
        if(TalrevanClient.instance().IsMicMute() && TalrevanClient.instance().IsSpeakerMute())
            ((ToggleImageButton) findViewById(R.id.incallHoldButton)).setChecked(true);
        else if(TalrevanClient.instance().IsMicMute())
            ((ToggleImageButton) findViewById(R.id.incallMuteMicButton)).setChecked(true);
        
    }

    protected void onPause() {
        super.onPause();

        SharedPreferences prefs = this.getSharedPreferences((String) null, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("curCallSartTime", mCallStartTime);
        prefsEditor.putString("curCallNumber",((TextView)findViewById(R.id.incallContactName)).getText().toString());
        prefsEditor.commit();

        // Stops the ticking while the screen is hidden; onResume restarts it if the call is still
        // in progress.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the dim lock and clears the static reference.
        if( mWakeLock.isHeld() ) mWakeLock.release();
        instance = null;
    }

    @Override
    public boolean onKeyUp(int key_code, KeyEvent key_event)
    {
        // Back opens the home screen instead, and returning true keeps the default back handling
        // from finishing this activity.
        if (key_event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            startActivity(new Intent()
                .setAction("android.intent.action.MAIN")
                .addCategory("android.intent.category.HOME"));
            return true;
        }
        else
            return super.onKeyUp(key_code, key_event);
    }

    @Override
    public void OnPhoneInitCall(String callUUID, String remoteNumber, boolean bIncoming) {
        // Drops any toast left over from the previous call.
        if(toast!= null ) toast.cancel();
        numpad.setVisibility(View.GONE);
        numpadClose.setVisibility(View.GONE);
        buttonsZone.setVisibility(View.VISIBLE);
        ((ToggleImageButton) findViewById(R.id.incallMuteMicButton)).setChecked(TalrevanClient.instance().IsMicMute());
        ((ToggleImageButton) findViewById(R.id.incallSpeakerButton)).setChecked(TalrevanClient.instance().isAudioRoutedToSpeaker());
        ((ToggleImageButton) findViewById(R.id.incallHoldButton)).setChecked(false);
                
        // The extra lock uses ACQUIRE_CAUSES_WAKEUP to turn the screen on for a ringing call. Its
        // 10000 ms timeout releases it by itself, so no reference is kept.
        if (bIncoming) {
            acceptButton.setVisibility(View.VISIBLE);
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Service.POWER_SERVICE);
            android.os.PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "incoming_call");
            wakelock.acquire(10000);
        } else {
            acceptButton.setVisibility(View.GONE);
        }

        // Shows "calling" until the ringing or connected callback replaces it.
        elapsedTime.setText(getString(R.string.calling));

        if(!mWakeLock.isHeld())
            mWakeLock.acquire();

        // The number is saved at once, so onResume can show it even if no onPause has stored it
        // yet.
        SharedPreferences prefs = this.getSharedPreferences((String) null, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("curCallNumber",remoteNumber);
        prefsEditor.commit();
        TextView tv = (TextView)findViewById(R.id.incallContactName);
        tv.setText(remoteNumber);

        // While an incoming call rings, the volume keys control the ring stream; otherwise they
        // control the voice-call stream.
        if (bIncoming) {
            setVolumeControlStream(AudioManager.STREAM_RING);
        } else {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        } 
    }

    @Override
    public void OnPhoneConnecting(String callUUID, String remoteNumber) {
    }

    @Override
    public void OnPhoneConnected(String callUUID, String remoteNumber) {
        // The start time is reset at connect, so the elapsed time leaves out dialing and ringing.
        mCallStartTime = (new Date().getTime())/1000;
        acceptButton.setVisibility(View.GONE);
        SetupTimer();
        if(!mWakeLock.isHeld())
            mWakeLock.acquire();
        
        TextView tv = (TextView)findViewById(R.id.incallContactName);
        tv.setText(remoteNumber);
            
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Applies the speaker toggle's current state to the audio route when the call connects.
        if( speakerButton.isSpeakerOn() )
            TalrevanClient.instance().routeAudioToSpeaker();
        else
            TalrevanClient.instance().routeAudioToReceiver();
    }

    @Override
    public void OnPhoneCalleeRinging(String callUUID, String remoteNumber, boolean bEarlyMedia) {
        elapsedTime.setText(getString(R.string.ringing));
    }

    @Override
    public void OnPhoneDisconnecting(String callUUID, String remoteNumber) {
        if(mWakeLock.isHeld())
            mWakeLock.release();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void OnPhoneDisconnectedReason(String callUUID, String remoteNumber, String reason) {
        if(mWakeLock.isHeld())
            mWakeLock.release();
        // An empty reason skips the toast after the lock is released.
        if( reason.length() == 0 )
            return;
        showToast(R.string.call_ended,reason);
        // An indexOf of 0 means the reason starts with the 402 text. Choosing yes opens
        // TalrevanActivity with the "OpenMyAccount" extra.
        if(reason.indexOf("402 Payment Required") == 0) {
            new AlertDialog.Builder(this).setTitle("Payment Required")
                .setMessage("Your account balance is not enough to make this calls. Do you want to top up your account now?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    Intent commandIntent = new Intent(ActiveCallActivity.instance(), TalrevanActivity.class);
                    commandIntent.putExtra("OpenMyAccount", "");
                    startActivity(commandIntent);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
        }
    }

    @Override
    public void OnPhoneDisconnected(String callUUID, String remoteNumber) {
        try {
            // dismissDialog throws when no dialog with this ID was shown, so any failure here is
            // swallowed.
            dismissDialog(INCOMING_CALL_DIALOG_ID);
        } catch (Throwable t) {
            // ignore
        }
        if(mWakeLock.isHeld())
            mWakeLock.release();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        // Stops the ticking; the label keeps its last elapsed value.
        if (mTimer != null)
            mTimer.cancel();
        mTimer = null;
    }

    @Override
    public void OnPhoneHistory(String action, String number, String date, String duration, int totalCharge, boolean bCharged) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Only one toast shows at a time: the previous one is cancelled, and the string resource is
     * formatted with the reason.
     */
    private void showToast(int id, String reason) {
        if(toast != null ) toast.cancel();
        toast = Toast.makeText(this,String.format(getString(id),reason),Toast.LENGTH_LONG);
        toast.show();
    }
}
