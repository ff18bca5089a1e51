/*
 * Drives a dial-pad screen. It keeps a home country (ISO code, dialing prefix, example number) in
 * default shared preferences and shows that country's flag. Each edit of the number field looks up
 * the longest matching prefix in PhoneNumber2CountryCode and shows that country's flag. Call turns
 * the number into international form with the home prefix and passes it to
 * TalrevanClient.DialNumber, but only while the session is idle. The flag button lists CountryInfo
 * rows through CountryFlagAdapter in a dialog; a pick goes to setCountryInfo, which saves it and
 * redraws. A static instance, set at the end of onCreate and cleared in onDestroy, links the
 * dialog back to the activity.
 */
package com.talrevan;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.talrevan.ui.AddressAware;

import java.util.ArrayList;
import java.util.Collection;

public class DialerActivity extends AppCompatActivity implements
								ActivityCompat.OnRequestPermissionsResultCallback,
								View.OnClickListener, TextWatcher {

	/**
	 * Serves both as the READ_CONTACTS permission request code and as the contact picker's
	 * activity request code.
	 */
	private static final int RESULT_PICK_CONTACT = 2;
	/**
	 * Bundle key under which the typed number survives activity recreation.
	 */
	private static final String CURRENT_NUMBER = "com.talrevan.current-number";

	/**
	 * Non-null only between the end of onCreate and onDestroy. The country dialog's click handler
	 * reaches setCountryInfo through it.
	 */
	private static DialerActivity instance = null;
	public static DialerActivity instance() {
		return instance;
	}

	private TextView mNumber;
	/**
	 * Home country state, written only by setCountryInfo. mPhonePrefix is prepended to local
	 * numbers, both for flag matching and for dialing.
	 */
	private String mCountryCode;
	private String mPhonePrefix;
	private String mPhoneNumberExample;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_activity);
		getSupportActionBar().hide();

		mNumber = (TextView) findViewById(R.id.Number);
		findViewById(R.id.Addressbook).setOnClickListener(this);
		findViewById(R.id.AddContact).setOnClickListener(this);
		findViewById(R.id.Call).setOnClickListener(this);
		findViewById(R.id.CountryFlag).setOnClickListener(this);

		// Hands the number field to every AddressAware view under R.id.Dialer so those views can
		// write into it.
		setAddressWidget(mNumber);

		mNumber.addTextChangedListener(this);

		// Must run after mNumber is found, because setCountryInfo sets the field's hint and the
		// flag image.
		initCountryInfo();

		instance = this;
	}

	/**
	 * Resolves the home country in order. A saved country code is used together with its saved
	 * prefix and example. Without one, the network country ISO is tried, then "US" with prefix
	 * "1". In either case, a matching CountryInfo row replaces the prefix and example.
	 */
	protected void initCountryInfo() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String strCountryCode = pref.getString(getString(R.string.pref_countrycode_key), "");
		String strPhonePrefix = pref.getString(getString(R.string.pref_phoneprefix_key), "");
		String strPhoneNumberExample = pref.getString(getString(R.string.pref_phonenumberexample_key), "");

		if (strCountryCode.length() == 0) {
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// The network ISO code is upper-cased before the lookup, so "de" becomes "DE".
				strCountryCode = tm.getNetworkCountryIso().toUpperCase();
			}
			if (strCountryCode.length() == 0) {
				// Used when no network country is reported; the CountryInfo query below may still
				// replace this prefix and example.
				strCountryCode = "US";
				strPhonePrefix = "1";
				strPhoneNumberExample = "";
			}

			String[] columns = {"CountryName", "CountryCode", "PhonePrefix", "PhoneNumberExample", "_id"};
			// query CountryInfo and get (country code ==> country info)
			Cursor cur = TalrevanClient.instance().database.query(false,
					"CountryInfo",
					columns,
					"CountryCode=?",
					new String[] { strCountryCode },
					null, // Group by
					null, // Have
					null, // Order By
					null // Limit
			);
			// With no matching row, the earlier values stay. A network code with no row keeps the
			// empty prefix read from preferences.
			if (cur.moveToFirst()) {
				strPhonePrefix = cur.getString(cur.getColumnIndex("PhonePrefix"));
				strPhoneNumberExample = cur.getString(cur.getColumnIndex("PhoneNumberExample"));
			}
			cur.close();
		}
		// Always runs, so the resolved values are saved and the next launch finds a stored country
		// code and skips the lookup.
		setCountryInfo(strCountryCode, strPhonePrefix, strPhoneNumberExample);
	}

	public void setCountryInfo(String strCountryCode,
			String strPhonePrefix, String strPhoneNumberExample)
	{
		mCountryCode = strCountryCode;
		mPhonePrefix = strPhonePrefix;
		mPhoneNumberExample = strPhoneNumberExample;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit().putString(getString(R.string.pref_countrycode_key), mCountryCode).commit();
		pref.edit().putString(getString(R.string.pref_phoneprefix_key), strPhonePrefix).commit();
		pref.edit().putString(getString(R.string.pref_phonenumberexample_key), mPhoneNumberExample).commit();

		// Flag drawables are found by name: country code "US" gives "large_flag_us".
		String strFlagId = "large_flag_" + mCountryCode.toLowerCase();
		int resId = UtilHelper.getResId(strFlagId,
				this, R.drawable.class);
		ImageView flagImg = (ImageView) findViewById(R.id.CountryFlag);
		flagImg.setImageResource(resId);

		// The example number appears as the hint while the field is empty.
		mNumber.setHint(mPhoneNumberExample);
	}

	// update the country flag to match the number being typed
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		String strNumber = mNumber.getText().toString();
		strNumber = strNumber.trim();

		// Strips an international marker ("+", "00" or "011") and flags the number as
		// international. The length checks require at least one character after the marker, so
		// "+4930" becomes "4930".
		boolean bPhonePrefix = false;
		if (strNumber.length() > 1 && strNumber.charAt(0) == '+') {
			strNumber = strNumber.substring(1);
			bPhonePrefix = true;
		}
		else if (strNumber.length() > 2 && strNumber.charAt(0) == '0' && strNumber.charAt(1) == '0') {
			strNumber = strNumber.substring(2);
			bPhonePrefix = true;
		}
		else if (strNumber.length() > 3 && strNumber.charAt(0) == '0' && strNumber.charAt(1) == '1' && strNumber.charAt(2) == '1') {
			strNumber = strNumber.substring(3);
			bPhonePrefix = true;
		}

		// Otherwise the number is local and the home prefix is prepended: with prefix "1",
		// "2125550100" becomes "12125550100".
		if (!bPhonePrefix && strNumber.length() > 0)
		{
			strNumber = mPhonePrefix + strNumber;
		}

		// The query keeps rows whose PhonePrefix equals the start of the number, longest first, so
		// the most specific prefix wins: if both "1" and "12" were stored, "125..." picks "12".
		if  (strNumber.length() > 0) {
			// change the country flag
			String[] columns = {"CountryCode", "_id"};
			// query PhoneNumber2CountryCode and get (phone number ==> country info)
			Cursor cur = TalrevanClient.instance().database.query(false,
					"PhoneNumber2CountryCode",
					columns,
					"SUBSTR(?, 1, LENGTH(PhonePrefix)) = PhonePrefix",
					new String[] { strNumber },
					null, // Group by
					null, // Have
					"LENGTH(PhonePrefix) DESC", // Order By
					null // Limit
			);

			// If nothing matches, the flag shown before stays unchanged.
			if (cur.moveToFirst()) {
				String strCountryCodeMatch = cur.getString(cur.getColumnIndex("CountryCode"));
				String strFlagId = "large_flag_" + strCountryCodeMatch.toLowerCase();
				int resId = UtilHelper.getResId(strFlagId,
						this, R.drawable.class);
				ImageView flagImg = (ImageView) findViewById(R.id.CountryFlag);
				flagImg.setImageResource(resId);
			}

			cur.close();
		}
		else {
			// An empty field restores the home country's flag.
			String strFlagId = "large_flag_" + mCountryCode.toLowerCase();
			int resId = UtilHelper.getResId(strFlagId,
					this, R.drawable.class);
			ImageView flagImg = (ImageView) findViewById(R.id.CountryFlag);
			flagImg.setImageResource(resId);
		}
	}

	@Override	public void	afterTextChanged(Editable s) {}

	@Override	public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onClick(View v) {
		// Identifies the clicked view by comparing it with each view looked up by id.
		if (v == findViewById(R.id.Addressbook)) {
			ContactPick();

		} else if (v == findViewById(R.id.AddContact)) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ContactEditActivity.class);
			startActivity(intent);

		} else if (v == findViewById(R.id.Call)) {
			SessionState engineState = TalrevanClient.instance().GetSessionState();
			// Clicks on Call are ignored unless the session is idle.
			if (engineState == SessionState.STATE_IDILE) {
				String strNumber = mNumber.getText().toString();
				strNumber = strNumber.trim();
				// number starts with "+"
				// or "00"
				// or "011"
				if ((strNumber.length() > 1 && strNumber.charAt(0) == '+')
					|| (strNumber.length() > 2 && strNumber.charAt(0) == '0' && strNumber.charAt(1) == '0')
					|| (strNumber.length() > 3 && strNumber.charAt(0) == '0' && strNumber.charAt(1) == '1'
							&& strNumber.charAt(2) == '1')) {
					// International forms are dialed exactly as typed. The field is cleared only
					// when DialNumber returns true, so a failed dial keeps the number for a retry.
					if (strNumber.length() > 0 &&
							TalrevanClient.instance().DialNumber(strNumber, strNumber))
						mNumber.setText("");
				} else {
					// remove local prefix and leading spaces
					while (strNumber.length() > 0 &&
							(strNumber.charAt(0) == '0'
							|| strNumber.charAt(0) == ' '))
						strNumber = strNumber.substring(1);

					if (strNumber.length() > 0) {
						// A number starting with 1–9 or '(' gets "+" and the home prefix: prefix
						// "49" turns "30 1234" into "+4930 1234". Any other first character is
						// dialed unchanged.
						if (strNumber.charAt(0) > '0' && strNumber.charAt(0) <= '9'
						|| strNumber.charAt(0) == '(')
						{
							// add the country code
							strNumber = '+' +
								mPhonePrefix
								+ strNumber;
						}
						if (TalrevanClient.instance().DialNumber(strNumber, strNumber) )
							mNumber.setText("");
					}
					else {
						// If nothing remains after stripping, the field is refilled with the last
						// outgoing number instead of dialing.
						SharedPreferences pref = getSharedPreferences((String) null, MODE_PRIVATE);

						// reset the calling number to last outgoing call
						String strLastNum = pref.getString("lastCallNumber", "");
						// Anything from '@' onward is cut, so "123@host" becomes "123".
						int atPos = strLastNum.indexOf('@');
						if (atPos != -1)
							strLastNum = strLastNum.substring(0, atPos);
						if (strLastNum.length() > 0) {
							pref.getString("lastCallDisplayName", "");
							mNumber.setText(strLastNum);
						}
					}
				}
			}
		} else if (v == findViewById(R.id.CountryFlag)) {

			String[] columns = {"CountryName", "CountryCode", "PhonePrefix", "PhoneNumberExample", "_id"};
			Cursor cur = TalrevanClient.instance().database.query(false,
					"CountryInfo",
					columns,
					null,
					null,
					null, // Group by
					null, // Have
					"CountryName ASC", // Order By
					null // Limit
					);

			// Counts rows until the home country's code matches, giving its position in the
			// name-sorted list for preselection.
			int nChoicePos = 0;
			if (cur.moveToFirst()) {
				do {
					String strCountryCodeMatch = cur.getString(cur.getColumnIndex("CountryCode"));
					if (strCountryCodeMatch.equals(mCountryCode)) {
						break;
					}
					++ nChoicePos;
				} while(cur.moveToNext());
			}

			// The adapter reads this cursor while the dialog is open; the dismiss listener closes
			// it, not the adapter.
			final CountryFlagAdapter adapter = new CountryFlagAdapter(this, cur);

			LayoutInflater inflater = getLayoutInflater();
			View customLayout = inflater.inflate(R.layout.country_info_list, null);

			final CustomViewDialog dialog = new CustomViewDialog(this, customLayout);
			dialog.setTitle("Select country or region");
			ListView listview = (ListView) customLayout.findViewById(android.R.id.list);
			listview.setAdapter(adapter);
			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Marks the home country as checked and scrolls it into view.
			listview.setItemChecked(nChoicePos, true);
			listview.setSelection(nChoicePos);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long idNotUsed)
				{
					// getItem returns the adapter's cursor moved to the clicked row.
					Cursor cur = (Cursor)adapter.getItem(position);

					String strCountryCode = cur.getString(cur.getColumnIndex("CountryCode"));
					String strPhonePrefix = cur.getString(cur.getColumnIndex("PhonePrefix"));
					String strPhoneNumberExample = cur.getString(cur.getColumnIndex("PhoneNumberExample"));

					// setCountryInfo saves the choice to preferences and updates the flag and
					// hint.
					DialerActivity.instance().setCountryInfo(strCountryCode, strPhonePrefix,
							strPhoneNumberExample);
					dialog.dismiss();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					// Closes the query cursor however the dialog ends, by a pick or by cancelling.
					cur.close();
				}
			});
			dialog.show();
		}
	}

	public void ContactPick()
	{
		// The permission check and request go through TalrevanActivity's instance, so the
		// permission result is delivered to that activity. The picker opens only when permission
		// was already granted, so after granting the user taps again.
		if ( ActivityCompat.checkSelfPermission(TalrevanActivity.instance(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			ActivityCompat.requestPermissions(TalrevanActivity.instance(),
					new String[]{Manifest.permission.READ_CONTACTS},
					RESULT_PICK_CONTACT);
		}
		else {
			// Picking from the phone data URI returns a single phone-number row rather than a
			// whole contact.
			Intent subActivity = new Intent(Intent.ACTION_PICK,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(subActivity, RESULT_PICK_CONTACT);
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored.
		if((resultCode == RESULT_OK) && (reqCode == RESULT_PICK_CONTACT)) {
			contactPicked(data);
		}
	}

	private void contactPicked(Intent data) {
		Cursor cursor = null;
		try {
			String phone = null;

			Uri uri = data.getData();
			cursor = getContentResolver().query(uri, null, null, null, null);
			// Any failure here is caught and printed, such as missing data or a column absent from
			// the result. The field stays unchanged and the finally block closes the cursor.
			cursor.moveToFirst();
			int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int dispNameIndex = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

			phone =  cursor.getString(phoneIndex);
			String strDisName;
			strDisName =  cursor.getString(dispNameIndex);

			// setCallNumber puts only the number into the field.
			setCallNumber(phone, strDisName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public void setAddressWidget(TextView w) {
	        for (AddressAware v: retrieveChildren((ViewGroup)findViewById(R.id.Dialer)))
	                v.setAddressWidget(w);
	}

	/**
	 * Walks the layout depth-first. A child that is a ViewGroup is searched rather than collected,
	 * even if it also implements AddressAware.
	 */
	private Collection<AddressAware> retrieveChildren(ViewGroup layout) {
	        Collection<AddressAware> col = new ArrayList<AddressAware>();
	        for (int i = 0; i < layout.getChildCount(); ++i) {
	                View v = layout.getChildAt(i);
	                if (v instanceof ViewGroup) {
	                        col.addAll(retrieveChildren((ViewGroup)v));
	                } else if (v instanceof AddressAware) {
	                        col.add((AddressAware)v);
	                }
	        }
	        return col;
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
	        super.onSaveInstanceState(b);
	        b.putCharSequence(CURRENT_NUMBER, mNumber.getText());
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
	        super.onRestoreInstanceState(state);
	        // A contact pick left in the private preferences under ContactPickName takes
	        // precedence over the saved number. Its keys are blanked first, so it is used only
	        // once.
	        CharSequence num = state.getCharSequence(CURRENT_NUMBER);
		SharedPreferences pref = getSharedPreferences((String) null, MODE_PRIVATE);
		String strPickName = pref.getString("ContactPickName", "");
		String strPickId = pref.getString("ContactPickId", "");

		if (strPickName.length() > 0)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("ContactPickName", "");
			editor.putString("ContactPickId", "");
			editor.commit();

			if (strPickId.length() > 0)	setCallNumber(strPickName, strPickId);
			else mNumber.setText(strPickName);
		}
	        else if (num != null && mNumber != null)
	                mNumber.setText(num);
	}

	@Override
	protected void onDestroy() {
	        super.onDestroy();

		// Clears the static reference so the dialog callback cannot reach a destroyed activity.
		instance = null;
	}

	public void setCallNumber(String strCallNumber, String strDisName)
	{
		mNumber.setText(strCallNumber);
	}

	static class CountryFlagAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		private static final int RESOURCE = R.layout.country_info_row;

		static class ViewHolder {
			TextView countryName;
			ImageView countryFlag;
		}

		public CountryFlagAdapter(Context context, Cursor cur) {
			super(context, cur, 0);
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Fills one row with the country name and the flag drawable named after the lowercased
		 * CountryCode.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cur) {
			TextView label_cname;
			ImageView label_flag;

			label_cname = (TextView) view.findViewById(R.id.CountryName);
			label_flag = (ImageView) view.findViewById(R.id.CountryFlag);

			String strName = cur.getString(cur.getColumnIndex("CountryName"));
			String strFlagId = cur.getString(cur.getColumnIndex("CountryCode")).toLowerCase();

			label_cname.setText(strName);
			label_flag.setImageResource(UtilHelper.getResId("large_flag_" + strFlagId,
					context, R.drawable.class));
		}

		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {
			// Inflates without a parent; the ListView supplies the layout parameters when it adds
			// the row.
			return inflater.inflate(RESOURCE,null);
		}
	}

}
