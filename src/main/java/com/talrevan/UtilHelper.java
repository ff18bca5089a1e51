package com.talrevan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import java.lang.reflect.Field;

public class UtilHelper
{
	/**
	 * Large screens may rotate with the user; other screens keep the orientation the manifest
	 * gives.
	 */
	public static void setOrientation(Activity a)
	{
		if ((a.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * The value of the static int field named name in c, such as a drawable id of R.drawable.class;
	 * 0 when c has no such field.
	 */
	public static int getResId(String name, Context context, Class<?> c)
	{
		try {
			Field field = c.getField(name);
			return field.getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
