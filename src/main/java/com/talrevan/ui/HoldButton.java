package com.talrevan.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.talrevan.TalrevanClient;

/**
 * Checked means the call is on hold: both the microphone and the speaker are muted.
 */
public class HoldButton extends ToggleImageButton
{
	public HoldButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onCheckedChanged(boolean checked)
	{
		TalrevanClient.instance().MuteMic(checked);
		TalrevanClient.instance().MuteSpeaker(checked);
	}
}
