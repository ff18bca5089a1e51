package com.talrevan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.talrevan.TalrevanClient;

/**
 * A keypad key; the first char of its text is the key. In the dialer it types that char into the
 * number field, at the cursor while the field has focus and at the end otherwise. On the call
 * screen keypad, where no field is set, it is sent as DTMF.
 */
public class Digit extends Button implements AddressAware
{
	private TextView mAddress;

	public Digit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAddressWidget(TextView w)
	{
		mAddress = w;
	}

	@Override
	public boolean performClick()
	{
		boolean handled = super.performClick();
		CharSequence text = getText();
		if (text == null || text.length() == 0)
			return handled;
		char c = text.charAt(0);

		if (mAddress == null) {
			TalrevanClient.instance().SendKeyDTMF(c);
			return handled;
		}

		int start = mAddress.getSelectionStart();
		int end = mAddress.getSelectionEnd();
		// getEditableText is null for a TextView that is not editable; then the char is appended.
		if (mAddress.isFocused() && mAddress.getEditableText() != null && start >= 0 && end >= 0)
			mAddress.getEditableText().replace(Math.min(start, end), Math.max(start, end), String.valueOf(c));
		else
			mAddress.append(String.valueOf(c));
		return handled;
	}
}
