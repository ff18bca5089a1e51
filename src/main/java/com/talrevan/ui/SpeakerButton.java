/*
 * A toggle image button that moves call audio between the loudspeaker and the receiver each time
 * it is tapped.
 */
package com.talrevan.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.talrevan.TalrevanClient;

/**
 * Checked means the call audio goes to the loudspeaker.
 */
public class SpeakerButton extends ToggleImageButton
{
	public SpeakerButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Reads the button's own state, so a setChecked call changes the answer without rerouting any
	 * audio.
	 */
	public boolean isSpeakerOn()
	{
		return isChecked();
	}

	@Override
	protected void onCheckedChanged(boolean checked)
	{
		if (checked)
			TalrevanClient.instance().routeAudioToSpeaker();
		else
			TalrevanClient.instance().routeAudioToReceiver();
	}
}
