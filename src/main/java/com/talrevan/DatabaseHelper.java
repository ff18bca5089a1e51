/*
 * Defines and migrates the app's SQLite schema: call history, chat list, chat history, contact
 * requests, and two country lookup tables filled from CountryInfoHelper. On a fresh database,
 * onCreate builds every table and index and then seeds the country data. onUpgrade drops the
 * tables whose layout changed since the old version. It then replays the whole schema with IF NOT
 * EXISTS, so surviving tables keep their rows. It reseeds the country data only when CountryInfo
 * was dropped. SQLiteOpenHelper chooses which of the two runs by comparing the stored version with
 * DATABASE_VERSION.
 */
package com.talrevan;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "TalrevanDB" SQLite file. Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade
 * on existing installs instead of onCreate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Any schema change must raise this value and add a matching oldVersion branch in onUpgrade;
	 * otherwise existing installs keep their old tables.
	 */
	private static final int DATABASE_VERSION = 9;
	
	public DatabaseHelper(Context context) {
		// A null CursorFactory gives the default SQLite cursors.
		super(context, "TalrevanDB", null, DATABASE_VERSION);
	}
	
	// Called when no database exists in disk and the helper class needs
	// to create a new one.
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Username and PeerJID use the nocase collation, so comparisons and unique indexes on them
		// treat "Alice" and "alice" as the same value.
		db.execSQL("CREATE TABLE IF NOT EXISTS CallHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, StartTime DATE, IsNewEvent BOOLEAN, DisplayName VARCHAR, CallNumber VARCHAR, CallDuration INTEGER, CallDirection VARCHAR)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_username_callhistory ON CallHistory (Username)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_starttime_callhistory ON CallHistory (StartTime)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS ChatList (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, NewEventCount INTEGER, LastMsg VARCHAR, LastUpdatedTime DATE, MsgDirection VARCHAR, PeerJID VARCHAR collate nocase)");
		// Allows one ChatList row per (Username, PeerJID) pair; a second insert for the same pair
		// violates the constraint.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_username_jid_chatlist ON ChatList (Username, PeerJID)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_lastupdatedtime_chatlist ON ChatList (LastUpdatedTime)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS ChatHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, IsNewEvent BOOLEAN, Msg VARCHAR, MsgDirection VARCHAR, PeerJID VARCHAR collate nocase, SentTime DATE)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_username_jid_chatlist ON ChatHistory (Username, PeerJID)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_senttime_chatlist ON ChatHistory (SentTime)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS ContactRequests (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, Msg VARCHAR, PeerJID VARCHAR collate nocase, ReceivedTime DATE)");
		// Allows one pending request per account and peer, with case ignored as in ChatList.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_username_jid_contactrequests ON ContactRequests (Username, PeerJID)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS CountryInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, CountryName VARCHAR, CountryCode VARCHAR, PhonePrefix VARCHAR, PhoneNumberExample VARCHAR)");
		// A unique CountryCode means the dialer's "CountryCode=?" lookup returns at most one row;
		// a seed entry that repeats a code fails to insert.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_CountryCode_CountryInfo ON CountryInfo (CountryCode)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_CountryName_CountryInfo ON CountryInfo (CountryName)");

		db.execSQL("CREATE TABLE IF NOT EXISTS PhoneNumber2CountryCode (_id INTEGER PRIMARY KEY AUTOINCREMENT, PhonePrefix VARCHAR, CountryCode VARCHAR)");
		// The same prefix may map to several countries, but each (prefix, country) pair is stored
		// only once. The plain PhonePrefix index serves lookups by prefix alone.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_phoneprefix_countrycode_contactrequests ON PhoneNumber2CountryCode (PhonePrefix, CountryCode)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_phoneprefix_PhoneNumber2CountryCode ON PhoneNumber2CountryCode (PhonePrefix)");
		
		// SQLiteOpenHelper runs onCreate inside one transaction, so the seed rows commit together
		// with the tables.
		fillCountryInfo(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Installs at version 8 or lower lose ChatList and ContactRequests, including their rows;
		// the CREATE statements below rebuild both with the current columns.
		if (oldVersion <= 8) {
			db.execSQL("DROP INDEX IF EXISTS idx_lastupdatedtime_chatlist");
			db.execSQL("DROP INDEX IF EXISTS idx_username_jid_chatlist");
			db.execSQL("DROP TABLE IF EXISTS ChatList");
			
			db.execSQL("DROP INDEX IF EXISTS idx_username_jid_contactrequests");
			db.execSQL("DROP TABLE IF EXISTS ContactRequests");
		}
		// The thresholds are cumulative: an install at version 7 matches both branches and also
		// loses CountryInfo.
		if (oldVersion <= 7) {
			db.execSQL("DROP TABLE IF EXISTS CountryInfo");
		}
		
		// The full schema repeats onCreate's statements with IF NOT EXISTS. Only dropped or
		// missing objects are created, so any edit to onCreate must be copied here as well.
		db.execSQL("CREATE TABLE IF NOT EXISTS CallHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, StartTime DATE, IsNewEvent BOOLEAN, DisplayName VARCHAR, CallNumber VARCHAR, CallDuration INTEGER, CallDirection VARCHAR)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_username_callhistory ON CallHistory (Username)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_starttime_callhistory ON CallHistory (StartTime)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS ChatList (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, NewEventCount INTEGER, LastMsg VARCHAR, LastUpdatedTime DATE, MsgDirection VARCHAR, PeerJID VARCHAR collate nocase)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_username_jid_chatlist ON ChatList (Username, PeerJID)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_lastupdatedtime_chatlist ON ChatList (LastUpdatedTime)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS ChatHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, IsNewEvent BOOLEAN, Msg VARCHAR, MsgDirection VARCHAR, PeerJID VARCHAR collate nocase, SentTime DATE)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_username_jid_chatlist ON ChatHistory (Username, PeerJID)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_senttime_chatlist ON ChatHistory (SentTime)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS ContactRequests (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, Msg VARCHAR, PeerJID VARCHAR collate nocase, ReceivedTime DATE)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_username_jid_contactrequests ON ContactRequests (Username, PeerJID)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS CountryInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, CountryName VARCHAR, CountryCode VARCHAR, PhonePrefix VARCHAR, PhoneNumberExample VARCHAR)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_CountryCode_CountryInfo ON CountryInfo (CountryCode)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_CountryName_CountryInfo ON CountryInfo (CountryName)");

		db.execSQL("CREATE TABLE IF NOT EXISTS PhoneNumber2CountryCode (_id INTEGER PRIMARY KEY AUTOINCREMENT, PhonePrefix VARCHAR, CountryCode VARCHAR)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_phoneprefix_countrycode_contactrequests ON PhoneNumber2CountryCode (PhonePrefix, CountryCode)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_phoneprefix_PhoneNumber2CountryCode ON PhoneNumber2CountryCode (PhonePrefix)");
		
		// Seeds only when CountryInfo was dropped above. PhoneNumber2CountryCode is never dropped,
		// so its repeated pairs are rejected by the unique index rather than stored twice.
		if (oldVersion <= 7) {
			fillCountryInfo(db);
		}
	}
	
	// fill the CountryInfo and PhoneNumber2CountryCode tables
	private void fillCountryInfo(SQLiteDatabase db) {
		// One ContentValues is reused for every row. clear() runs before each fill so that no
		// column carries over from the previous entry.
		CountryInfoHelper myHelper = new CountryInfoHelper();
		ContentValues values = new ContentValues();
		// Each CountryInfo entry becomes one CountryInfo row, which holds the name, ISO code,
		// dialing prefix and example number.
		for (CountryInfoHelper.CountryInfo c: myHelper.g_arCountryPrefix) {
			values.clear();
			values.put("CountryName", c.strCountryName);
			values.put("CountryCode", c.strCountryCode);
			values.put("PhonePrefix", c.strPhonePrefix);
			values.put("PhoneNumberExample", c.strExampleNumber);
			
			db.insert("CountryInfo", null, values);
		}
		// These prefix-to-country pairs are what DialerActivity matches against a typed number to
		// choose a flag.
		for (CountryInfoHelper.PhonePrefixInfo c: myHelper.g_arCountryRecognizePrefix) {
			values.clear();
			values.put("CountryCode", c.strCountryCode);
			values.put("PhonePrefix", c.strPhonePrefix);
			
			db.insert("PhoneNumber2CountryCode", null, values);
		}
	}
}
