/*
 * A toggle image button that keeps the client's microphone mute in step with its own checked
 * state.
 */
package com.talrevan.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.talrevan.TalrevanClient;

/**
 * Checked means the microphone is muted.
 */
public class MuteMicButton extends ToggleImageButton
{
	public MuteMicButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onCheckedChanged(boolean checked)
	{
		// Reached only from a tap, through performClick; setChecked alone never mutes or unmutes.
		TalrevanClient.instance().MuteMic(checked);
	}
}
