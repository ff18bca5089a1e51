/*
 * Checks the database the app opens at launch, both on a new install and when it finds an older
 * file. Each test starts the app through TalrevanHost, so the app's own startup code opens the
 * database, and then inspects TalrevanClient.instance().database with sqlite_master queries and
 * row counts. Each upgrade test first writes a file at the app's database path with oldInstall,
 * sets its user_version and closes it, so that the launch finds a version 8 or version 7 database
 * to upgrade to version 9.
 */
package com.talrevan;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's database as the app opens it at start: a new install, and upgrades of older files. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest extends TalrevanTestBase {

	@Test
	public void newInstallCreatesAllTablesAndFillsTheCountryTables() {
		host = TalrevanHost.launch();
		SQLiteDatabase db = TalrevanClient.instance().database;
		// A version 9 database is expected whether the file was just created or upgraded.
		assertEquals(9, db.getVersion());
		// sqlite_sequence exists because the tables use AUTOINCREMENT, and android_metadata is
		// Android's own locale table. Leaving both out and sorting by name makes the joined list
		// deterministic.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'sqlite_sequence'"
				+ " AND name<>'android_metadata' ORDER BY name", null);
		StringBuilder tables = new StringBuilder();
		while (c.moveToNext()) tables.append(c.getString(0)).append(' ');
		c.close();
		// Six app tables are expected. The trailing space comes from the loop appending one after
		// every name.
		assertEquals("CallHistory ChatHistory ChatList ContactRequests CountryInfo PhoneNumber2CountryCode ", tables.toString());

		CountryInfoHelper countries = new CountryInfoHelper();
		// CountryInfo holds exactly one row per entry of g_arCountryPrefix.
		assertEquals(countries.g_arCountryPrefix.length, rows(db, "CountryInfo"));
		// The expected count is the number of distinct prefix and code pairs, so a pair that
		// appears twice in the array counts once.
		Set<String> prefixes = new HashSet<>();
		for (CountryInfoHelper.PhonePrefixInfo p : countries.g_arCountryRecognizePrefix) prefixes.add(p.strPhonePrefix + " " + p.strCountryCode);
		assertEquals(prefixes.size(), rows(db, "PhoneNumber2CountryCode"));
		// Concatenating three columns checks the name, prefix and number example of the GB row in
		// a single query.
		assertEquals("United Kingdom 44 020 555 XXXX", DatabaseUtils.stringForQuery(db,
				"SELECT CountryName || ' ' || PhonePrefix || ' ' || PhoneNumberExample FROM CountryInfo WHERE CountryCode=?", new String[] { "GB" }));
	}

	@Test
	public void upgradeFromVersion8KeepsHistoriesAndCountriesAndEmptiesChatListAndRequests() {
		oldInstall(8);
		host = TalrevanHost.launch();
		SQLiteDatabase db = TalrevanClient.instance().database;
		assertEquals(9, db.getVersion());
		// A version 8 file keeps its call and chat history rows, but its ChatList and
		// ContactRequests rows are gone.
		assertEquals(1, rows(db, "CallHistory"));
		assertEquals(1, rows(db, "ChatHistory"));
		assertEquals(0, rows(db, "ChatList"));
		assertEquals(0, rows(db, "ContactRequests"));
		// CountryInfo still has only the one stale row, so it is not refilled when upgrading from
		// 8.
		assertEquals(1, rows(db, "CountryInfo"));
		// The kept call row is the one oldInstall wrote, not a new one.
		assertEquals("+15551230000", DatabaseUtils.stringForQuery(db, "SELECT CallNumber FROM CallHistory", null));
	}

	@Test
	public void upgradeFromVersion7RefillsCountryInfo() {
		oldInstall(7);
		host = TalrevanHost.launch();
		SQLiteDatabase db = TalrevanClient.instance().database;
		// The count is exactly the array length, so the stale row from version 7 is not kept next
		// to the new list.
		assertEquals(new CountryInfoHelper().g_arCountryPrefix.length, rows(db, "CountryInfo"));
		assertEquals(1, rows(db, "CallHistory"));
		assertEquals(1, rows(db, "ChatHistory"));
		assertEquals(0, rows(db, "ChatList"));
	}

	/** An older install's database: one row in each table, CountryInfo holding one stale country. */
	private static void oldInstall(int version) {
		// The directory may not exist before the app has run, so it is created before the file is
		// opened.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("TalrevanDB");
		file.getParentFile().mkdirs();
		// Opening the file directly, without the app's helper, means no create or upgrade step
		// runs here.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE CallHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, StartTime DATE, IsNewEvent BOOLEAN, DisplayName VARCHAR, CallNumber VARCHAR, CallDuration INTEGER, CallDirection VARCHAR)");
		db.execSQL("CREATE TABLE ChatList (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, NewEventCount INTEGER, LastMsg VARCHAR, LastUpdatedTime DATE, MsgDirection VARCHAR, PeerJID VARCHAR collate nocase)");
		db.execSQL("CREATE TABLE ChatHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, IsNewEvent BOOLEAN, Msg VARCHAR, MsgDirection VARCHAR, PeerJID VARCHAR collate nocase, SentTime DATE)");
		db.execSQL("CREATE TABLE ContactRequests (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR collate nocase, Msg VARCHAR, PeerJID VARCHAR collate nocase, ReceivedTime DATE)");
		db.execSQL("CREATE TABLE CountryInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, CountryName VARCHAR, CountryCode VARCHAR, PhonePrefix VARCHAR, PhoneNumberExample VARCHAR)");
		insert(db, "CallHistory", "Username", "alice", "StartTime", "2020-01-02 10:00:00", "DisplayName", "Bob", "CallNumber", "+15551230000", "CallDirection", "OUT");
		insert(db, "ChatHistory", "Username", "alice", "Msg", "hi", "MsgDirection", "IN", "PeerJID", "bob@localhost");
		insert(db, "ChatList", "Username", "alice", "LastMsg", "hi", "PeerJID", "bob@localhost");
		insert(db, "ContactRequests", "Username", "alice", "Msg", "add me", "PeerJID", "carol@localhost");
		insert(db, "CountryInfo", "CountryName", "Old Country", "CountryCode", "GB", "PhonePrefix", "44");
		// The app compares this user_version with its own version. The file is closed so the
		// launch opens it fresh.
		db.setVersion(version);
		db.close();
	}

	/**
	 * The arguments alternate column and value: ("A", "1", "B", "2") puts A=1 and B=2. An odd
	 * count fails at pairs[i + 1]. Every value is stored as a string, and columns that are not
	 * named stay null.
	 */
	private static void insert(SQLiteDatabase db, String table, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
		db.insert(table, null, values);
	}

	private static long rows(SQLiteDatabase db, String table) {
		return DatabaseUtils.queryNumEntries(db, table);
	}
}
