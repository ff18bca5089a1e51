package com.talrevan.ui;

import android.widget.TextView;

/**
 * A keypad view that types into the dialer's number field once it is given that field.
 */
public interface AddressAware
{
	void setAddressWidget(TextView w);
}
