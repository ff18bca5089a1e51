package com.talrevan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A dialog with the Talrevan theme whose content is the view passed in.
 */
public class CustomViewDialog extends Dialog{

	View contentView;
	
	public CustomViewDialog(Context context, View view) 
	{
		super(context, R.style.TalrevanDialogTheme);
		contentView = view;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentView);
	}
	
}
