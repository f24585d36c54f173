package com.pririmex.offlinesurveys.Models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.ViewControllers.MainActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Database Model
 */
public class Database {

	/* Database setup variables */
	protected String dbName;
	/**
	 * Used both to open the SQLite helper and to read, write and delete the private files that
	 * hold encrypted payloads and definitions.
	 */
	protected final Context ctx;
	/**
	 * The connection every query and update goes through; null until open() or a helper callback
	 * assigns it, which is what isOpen() checks.
	 */
	protected DBWrapper DB;
	/**
	 * Kept so close() can release the connection that open() obtained.
	 */
	private DBHelper helper;
	public final static String DATABASE_NAME = "OfflineSurveysDB";
	public final static String DATABASE_TABLE_RESPONSE = "Response";
	public final static String DATABASE_TABLE_SURVEY = "Survey";
	public final static String DATABASE_TABLE_QUSER = "QUser";
	public static final String DATABASE_TABLE_CONTACTS = "Contacts";
	public static final String DATABASE_TABLE_MAILING_LISTS = "MailingLists";
	/**
	 * Schema version given to the helper; raising it makes the helper call onUpgrade with the
	 * stored version, so upgradeDB needs a matching step for the new number.
	 */
	public final static int DATABASE_VERSION = 8;

	/*Flags for getting row count */
	public static final int TABLE_RESPONSE_FLAG 	 = 1;
	/**
	 * Each table gets its own bit so getTotalRowCount can take any combination OR-ed together; for
	 * example TABLE_RESPONSE_FLAG | TABLE_CONTACTS_FLAG is 1 | 8 = 9 and counts those two tables.
	 */
	public static final int TABLE_SURVEY_FLAG 		 = 1 << 1;
	public static final int TABLE_QUSER_FLAG 		 = 1 << 2;
	public static final int TABLE_CONTACTS_FLAG 	 = 1 << 3;
	public static final int TABLE_MAILING_LISTS_FLAG = 1 << 4;
	/**
	 * (1 << 5) - 1 is 31, binary 11111, which sets all five table bits above; a sixth table would
	 * need this shift raised to 6.
	 */
	public static final int TABLE_ALL_FLAG			 = (1 << 5) - 1;

	/* Response variables for database */
	public static final String KEY_ID = "id";
	/**
	 * The date columns hold text produced by Utils.calToFormattedString and are read back with
	 * Utils.convertToCal, so both ends must agree on that format.
	 */
	public static final String KEY_RESPONSE_END_DATE = "endDate";
	public static final String KEY_RESPONSE_EXPIRE_DATE = "expireDate";
	public static final String KEY_RESPONSE_IS_PARTIAL = "isPartial";
	public static final String KEY_RESPONSE_IS_PREVIEW = "isPreview";
	public static final String KEY_RESPONSE_IS_UPLOADED = "isUploaded";
	public static final String KEY_RESPONSE_LATITUDE = "latitude";
	public static final String KEY_RESPONSE_LOCAL_RESPONSE_ID = "localResponseID";
	public static final String KEY_RESPONSE_LONGITUDE = "longitude";
	public static final String KEY_RESPONSE_PAUSE_DATE = "pauseDate";
	public static final String KEY_RESPONSE_PAYLOAD = "payload";
	public static final String KEY_RESPONSE_RESPONSE_ID = "responseID";
	public static final String KEY_RESPONSE_RESPONSE_NAME = "responseName";
	public static final String KEY_RESPONSE_START_DATE = "startDate";
	/**
	 * Same text as KEY_SURVEY_SURVEY_ID; it links each response row to its survey row and is the
	 * filter for the per-survey response queries.
	 */
	public static final String KEY_RESPONSE_SURVEY_ID = "surveyID";

	/*Survey variables */
	public static final String KEY_SURVEY_COMPLETED_UPLOADS = "completedUploads";
	public static final String KEY_SURVEY_DEFINITION = "definition";
	public static final String KEY_SURVEY_FOLDER_ID = "folderID";
	public static final String KEY_SURVEY_IS_ACTIVE = "isActive";
	public static final String KEY_SURVEY_IS_DOWNLOADED = "isDownloaded";
	public static final String KEY_SURVEY_IS_VALID = "isValid";
	public static final String KEY_SURVEY_LAST_MODIFIED = "lastModified";
	public static final String KEY_SURVEY_LAST_RESPONSE = "lastResponse";
	public static final String KEY_SURVEY_LAST_REFRESH = "lastRefresh";
	public static final String KEY_SURVEY_NAME = "name";
	public static final String KEY_SURVEY_OWNER = "owner";
	public static final String KEY_SURVEY_PARTIAL_COUNT = "partialCount";
	public static final String KEY_SURVEY_PENDING_COUNT = "pendingCount";
	public static final String KEY_SURVEY_PREVIEW_COUNT = "previewCount";
	public static final String KEY_SURVEY_SETTINGS = "settings";
	public static final String KEY_SURVEY_SURVEY_ID= "surveyID";
	public static final String KEY_SURVEY_THUMBNAIL_DATA= "thumbnailData";
	public static final String KEY_SURVEY_VALIDATION_ERROR= "validationError";
	/**
	 * Not part of the Survey CREATE statement; addSurveyVersionIDColumn adds it to new and
	 * upgraded databases alike.
	 */
	public static final String KEY_SURVEY_VERSION_ID= "versionID";

	/*QUser variables*/
	public static final String KEY_QUSER_API_TOKEN = "apiToken";
	/**
	 * Holds the ContactType constant's name as text, written by storeQUser and
	 * updateUserContactType and handed back to QUser's constructor by getUser.
	 */
	public static final String KEY_QUSER_CONTACT_TYPE = "contactType";
	public static final String KEY_QUSER_DATACENTER_URL = "datacenterURL";
	public static final String KEY_QUSER_USERNAME = "username";
	public static final String KEY_QUSER_USER_ID = "userID";
	public static final String KEY_QUSER_ACCESS_TOKEN= "accessToken";
	public static final String KEY_QUSER_REFRESH_TOKEN= "refreshToken";
	public static final String KEY_QUSER_TOKEN_TYPE= "tokenType";
	public static final String KEY_QUSER_TOKEN_EXPIRATION= "tokenExpiration";
	/**
	 * Missing from the QUser CREATE statement; addQUserPinColumn adds it by ALTER TABLE on both
	 * new installs and upgrades.
	 */
	public static final String KEY_QUSER_PIN= "pin";
	public static final String KEY_QUSER_ENVIRONMENT= "environment";
	public static final String KEY_QUSER_SSO_ATTRIBUTES = "ssoAttributes";

	/* User variables */
	public static final String KEY_EMAIL = "email";

	/* Contact variables */
	public static final String KEY_FIRST_NAME = "firstName";
	public static final String KEY_LAST_NAME = "lastName";
	public static final String KEY_EMBEDDED_DATA = "embeddedData";
	public static final String KEY_EXTERNAL_DATA_REFERENCE = "externalDataReference";

	/* Mailing Lists variables */
	public static final String KEY_USER_EMAIL = "user_email";
	/**
	 * Shares the text "name" with KEY_SURVEY_NAME but is used only for the mailing-list table.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_MAILING_LIST_ID = "mailingListId";

	/* RC mailing list specific variables */
	public static final String KEY_LIBRARY_ID = "library_id";
	/**
	 * RC layout: updateMailingListsTable makes library_id the leading column and adds category and
	 * folder.
	 */
	public static final String KEY_CATEGORY = "category";

	/* XM mailing list specific variables */
	public static final String KEY_DIRECTORY_ID = "directoryId";
	/**
	 * XM layout: directoryId replaces library_id, and these two dates take the place of category
	 * and folder.
	 */
	public static final String KEY_CREATION_DATE = "creationDate";
	public static final String KEY_LAST_MODIFIED_DATE = "lastModifiedDate";

	// All
	public static final String KEY_HIDDEN = "hidden";
	/**
	 * KEY_HIDDEN is a 0/1 integer on both contacts and mailing lists that the hide and show
	 * methods flip; KEY_FOLDER exists only in the RC mailing-list layout.
	 */
	public static final String KEY_FOLDER = "folder";


	/**
	 * Only records the context and database name; no connection exists until open() is called.
	 */
	public Database(Context ctx) {
		this.ctx = ctx;
		this.dbName = Database.DATABASE_NAME;
	}

	/**
	 * Helper class to open the database
	 *
	 */
	private class DBHelper extends SQLiteOpenHelper {

		/**
		 * Passes a null cursor factory, so the platform default is used, and DATABASE_VERSION,
		 * which decides whether onCreate or onUpgrade runs on first open.
		 */
		public DBHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);

		}

		/**
		 * Called when the database is created for the first time
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			Log.d("Sqlite DB onCreate", "Creating the database...!");

			// onCreate runs inside getWritableDatabase, before open() stores its own wrapper, so
			// DB is pointed at this connection here; without it initializeDB would run its
			// statements against a null or stale field.
			Database.this.DB = new DBWrapper(db);

			// Creates tables for this sdk version
			initializeDB();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Same reason as in onCreate: upgradeDB runs before open() has assigned DB.
			Database.this.DB = new DBWrapper(db);

			upgradeDB(oldVersion);
		}
	}

	/**
	 * Creates Survey, Response and QUser, then runs the same column-adding steps the upgrades use,
	 * so a new install ends with the same schema as an upgraded one. Contacts comes from
	 * createMailingListsAndContacts; MailingLists is not created here but by
	 * updateMailingListsTable when a user is stored.
	 */
	void initializeDB() {
		Log.d("Sqlite DB onCreate", "Creating the database...!");
		DB.execSQL("CREATE TABLE " + DATABASE_TABLE_SURVEY + " (" +
				KEY_SURVEY_COMPLETED_UPLOADS + " INTEGER, " +
				KEY_SURVEY_DEFINITION + " TEXT, " +
				KEY_SURVEY_FOLDER_ID + " TEXT, " +
				KEY_SURVEY_IS_ACTIVE + " INTEGER, " +
				KEY_SURVEY_IS_DOWNLOADED + " INTEGER, " +
				KEY_SURVEY_IS_VALID + " INTEGER, " +
				KEY_SURVEY_LAST_MODIFIED + " TEXT, " +
				KEY_SURVEY_LAST_RESPONSE + " TEXT, " +
				KEY_SURVEY_LAST_REFRESH + " TEXT, " +
				KEY_SURVEY_NAME + " TEXT, " +
				KEY_SURVEY_OWNER + " TEXT, " +
				KEY_SURVEY_PARTIAL_COUNT + " INTEGER, " +
				KEY_SURVEY_PENDING_COUNT + " INTEGER, " +
				KEY_SURVEY_PREVIEW_COUNT + " INTEGER, " +
				KEY_SURVEY_SETTINGS + " TEXT, " +
				KEY_SURVEY_SURVEY_ID + " TEXT, " +
				KEY_SURVEY_THUMBNAIL_DATA + " BLOB, " +
				KEY_SURVEY_VALIDATION_ERROR + " TEXT)");

		DB.execSQL("CREATE TABLE " + DATABASE_TABLE_RESPONSE + " (" +
				KEY_RESPONSE_END_DATE + " TEXT, " +
				KEY_RESPONSE_IS_PARTIAL + " INTEGER, " +
				KEY_RESPONSE_IS_PREVIEW + " INTEGER, " +
				KEY_RESPONSE_IS_UPLOADED + " INTEGER, " +
				KEY_RESPONSE_LATITUDE + " REAL, " +
				KEY_RESPONSE_LOCAL_RESPONSE_ID + " TEXT, " +
				KEY_RESPONSE_LONGITUDE + " REAL, " +
				KEY_RESPONSE_PAUSE_DATE + " TEXT, " +
				KEY_RESPONSE_PAYLOAD + " BLOB, " +
				KEY_RESPONSE_RESPONSE_ID + " TEXT, " +
				KEY_RESPONSE_RESPONSE_NAME + " TEXT, " +
				KEY_RESPONSE_START_DATE + " TEXT, " +
				KEY_RESPONSE_SURVEY_ID + " TEXT)");

		DB.execSQL("CREATE TABLE " + DATABASE_TABLE_QUSER + " (" +
				KEY_QUSER_API_TOKEN + " TEXT, " +
				KEY_QUSER_DATACENTER_URL + " TEXT, " +
				KEY_QUSER_USER_ID + " TEXT, " +
				KEY_QUSER_USERNAME + " TEXT, " +
				KEY_QUSER_CONTACT_TYPE + " TEXT, " +

				KEY_QUSER_ACCESS_TOKEN + " TEXT, " +
				KEY_QUSER_REFRESH_TOKEN+ " TEXT, " +
				KEY_QUSER_TOKEN_TYPE + " TEXT, " +
				KEY_QUSER_TOKEN_EXPIRATION + " TEXT, " +
				KEY_QUSER_ENVIRONMENT + " TEXT," +
				KEY_QUSER_SSO_ATTRIBUTES + " TEXT)");
		// The QUser CREATE already lists contactType, environment and the token columns, so those
		// checks find them and do nothing; pin is absent, so addQUserPinColumn adds it with ALTER
		// TABLE, as do the Response expireDate and Survey versionID steps.
		addContactTypeColumn();

		createMailingListsAndContacts();
		addQUserPinColumn();
		addQUserOAuthColumns();
		addResponseExpireDateColumn();
		addSurveyVersionIDColumn();
		addQUserEnvironmentColumn();
	}

	/**
	 * Each step runs when the stored version is below the version that introduced it, so going
	 * from 2 to 8 runs every block in order. Steps listed for two versions (contact type for 4 and
	 * 6, environment for 7 and 8) cost only a lookup the second time, because each add method
	 * checks the table's CREATE text before altering it.
	 */
	void upgradeDB(int oldVersion) {
		if (oldVersion < 3) {
			// Drops and recreates Contacts, so contacts already stored are gone after this step.
			createMailingListsAndContacts();
		}
		if (oldVersion < 4) {
			addContactTypeColumn();
		}
		if (oldVersion < 5) {
			addQUserPinColumn();
		}
		if (oldVersion < 6) {
			addContactTypeColumn();
		}
		if (oldVersion < 7) {
			addQUserOAuthColumns();
			addResponseExpireDateColumn();
			addSurveyVersionIDColumn();
			addQUserEnvironmentColumn();
		}
		if (oldVersion < 8) {
			addQUserEnvironmentColumn();
		}
	}

	/**
	 * Contacts uses id as primary key, which is what lets storeContact replace a contact stored
	 * again with the same id. Dropping first means a call on an existing database starts from an
	 * empty table.
	 */
	void createMailingListsAndContacts() {
		DB.execSQL("DROP TABLE IF EXISTS '" + DATABASE_TABLE_CONTACTS + "'");
		DB.execSQL("CREATE TABLE " + DATABASE_TABLE_CONTACTS + " (" +
				KEY_ID + " TEXT PRIMARY KEY, " +
				KEY_HIDDEN + " INTEGER, " +
				KEY_FIRST_NAME + " TEXT, " +
				KEY_LAST_NAME + " TEXT, " +
				KEY_EMAIL + " TEXT, " +
				KEY_MAILING_LIST_ID + " TEXT," +
				KEY_EXTERNAL_DATA_REFERENCE + " TEXT," +
				KEY_EMBEDDED_DATA + " TEXT)");

	}

	/**
	 * Reads the QUser entry of sqlite_master and searches its CREATE statement for the column name
	 * with a plain substring test, adding the column only when the text is absent, so calling it
	 * again does nothing.
	 */
	void addContactTypeColumn(){
		Log.d("addContactTypeColumn", "Seeing if we need to alter the table...");
		Cursor cursor = DB.query("sqlite_master", null, "type='table' AND name='" + DATABASE_TABLE_QUSER + "';", null, null, null, null);
		int sqlColIndex = cursor.getColumnIndex("sql");
		Log.d("addContactTypeColumn", "sql column index = " + sqlColIndex);

		// The query yields one row when the QUser table exists; moveToFirst positions on it so
		// getString can read its sql text.
		cursor.moveToFirst();

		if (!cursor.getString(sqlColIndex).contains(KEY_QUSER_CONTACT_TYPE)){
			DB.execSQL("ALTER TABLE " + DATABASE_TABLE_QUSER + " ADD COLUMN " + KEY_QUSER_CONTACT_TYPE + " TEXT;");

			Log.d("addContactTypeColumn", "Altered table to add Contact Type column");
		}
		cursor.close();
	}

	/**
	 * Same sqlite_master text check as addContactTypeColumn, here for pin; no other QUser column
	 * name contains "pin", so the column is added once and every later call finds it.
	 */
	void addQUserPinColumn(){
		Log.d("addQUserPinColumn", "Seeing if we need to alter the table...");
		Cursor cursor = DB.query("sqlite_master", null, "type='table' AND name='" + DATABASE_TABLE_QUSER + "';", null, null, null, null);
		int sqlColIndex = cursor.getColumnIndex("sql");
		Log.d("addQUserPinColumn", "sql column index = " + sqlColIndex);

		cursor.moveToFirst();

		if (!cursor.getString(sqlColIndex).contains(KEY_QUSER_PIN)){
			DB.execSQL("ALTER TABLE " + DATABASE_TABLE_QUSER + " ADD COLUMN " + KEY_QUSER_PIN + " TEXT;");

			Log.d("addQUserPinColumn", "Altered table to add Pin column");
		}
		cursor.close();
	}

	/**
	 * Called from initializeDB and from both the version 7 and 8 upgrade steps; the CREATE text
	 * check makes the later calls do nothing once environment exists.
	 */
	void addQUserEnvironmentColumn() {
		Log.d("addQUserEnvColumn", "Seeing if we need to alter the table...");
		Cursor cursor = DB.query("sqlite_master", null, "type='table' AND name='" + DATABASE_TABLE_QUSER + "';", null, null, null, null);
		int sqlColIndex = cursor.getColumnIndex("sql");
		Log.d("addQUserEnvColumn", "sql column index = " + sqlColIndex);

		cursor.moveToFirst();

		if (!cursor.getString(sqlColIndex).contains(KEY_QUSER_ENVIRONMENT)) {
			DB.execSQL("ALTER TABLE " + DATABASE_TABLE_QUSER + " ADD COLUMN " + KEY_QUSER_ENVIRONMENT + " TEXT;");

			Log.d("addQUserEnvColumn", "Altered table to add Environment column");
		}
		cursor.close();
	}

	/**
	 * Tests each of the five token and SSO column names against the QUser CREATE text and adds
	 * only the missing ones, so a table that already has some of them gets the rest.
	 */
	void addQUserOAuthColumns(){
		Log.d("addQUserOAuthColumns", "Seeing if we need to alter the table...");
		Cursor cursor = DB.query("sqlite_master", null, "type='table' AND name='" + DATABASE_TABLE_QUSER + "';", null, null, null, null);
		int sqlColIndex = cursor.getColumnIndex("sql");
		Log.d("addQUserOAuthColumns", "sql column index = " + sqlColIndex);

		cursor.moveToFirst();

		List<String> columns = new ArrayList<>();
		columns.add(KEY_QUSER_ACCESS_TOKEN);
		columns.add(KEY_QUSER_REFRESH_TOKEN);
		columns.add(KEY_QUSER_TOKEN_TYPE);
		columns.add(KEY_QUSER_TOKEN_EXPIRATION);
		columns.add(KEY_QUSER_SSO_ATTRIBUTES);

		for (String column : columns){
			if (!cursor.getString(sqlColIndex).contains(column)){
				DB.execSQL("ALTER TABLE " + DATABASE_TABLE_QUSER + " ADD COLUMN " + column + " TEXT;");
				Log.d("addQUserOAuthColumns", "Altered table to add " + column + " column");
			}
		}
		cursor.close();
	}

	/**
	 * Checks the Response table rather than QUser; expireDate is the column
	 * processExpiredResponsesForSurvey compares with the current time.
	 */
	void addResponseExpireDateColumn(){
		Log.d("addExpireDateColumn", "Seeing if we need to alter the table...");
		Cursor cursor = DB.query("sqlite_master", null, "type='table' AND name='" + DATABASE_TABLE_RESPONSE + "';", null, null, null, null);
		int sqlColIndex = cursor.getColumnIndex("sql");
		Log.d("addExpireDateColumn", "sql column index = " + sqlColIndex);

		cursor.moveToFirst();

		if (!cursor.getString(sqlColIndex).contains(KEY_RESPONSE_EXPIRE_DATE)){
			DB.execSQL("ALTER TABLE " + DATABASE_TABLE_RESPONSE + " ADD COLUMN " + KEY_RESPONSE_EXPIRE_DATE + " TEXT;");

			Log.d("addExpireDateColumn", "Altered table to add ExpireDate column");
		}
		cursor.close();
	}

	/**
	 * Checks the Survey table; versionID is then read by getSurveys and getSurvey and written by
	 * both survey store paths.
	 */
	void addSurveyVersionIDColumn(){
		Log.d("addSurveyVersionID", "Seeing if we need to alter the table...");
		Cursor cursor = DB.query("sqlite_master", null, "type='table' AND name='"+ DATABASE_TABLE_SURVEY +"';", null, null, null, null);
		int sqlColIndex = cursor.getColumnIndex("sql");
		Log.d("addSurveyVersionID", "sql column index = "+sqlColIndex);

		cursor.moveToFirst();

		if (!cursor.getString(sqlColIndex).contains(KEY_SURVEY_VERSION_ID)){
			DB.execSQL("ALTER TABLE " + DATABASE_TABLE_SURVEY + " ADD COLUMN " + KEY_SURVEY_VERSION_ID +" TEXT;");

			Log.d("addSurveyVersionID", "Altered table to add SurveyVersionID column");
		}
		cursor.close();
	}

	/** Method for migrating between RC and XM mailing list tables
	 * @param contactType enum of current type if known
	 */
	public void updateMailingListsTable(QUser.ContactType contactType) {
		// Always drops the table first, so every stored mailing list is discarded and the table is
		// rebuilt empty in the layout for the given type; deleteMailingLists relies on this to
		// clear the lists. UNKNOWN only logs here and then gets the RC layout below.
		if (contactType == QUser.ContactType.UNKNOWN){
			Log.d("updateMailingListsTable", "Unknown type, using default table");
		}

		// The CREATE below has no IF NOT EXISTS, so it would fail on an existing table without
		// this drop.
		DB.execSQL("DROP TABLE IF EXISTS '" + DATABASE_TABLE_MAILING_LISTS + "'");
		String libraryKey = "";
		String categoryText = "" ;

		if (contactType == QUser.ContactType.RC || contactType == QUser.ContactType.UNKNOWN){
			Log.d("updateMailingListsTable", "Creating the RC Mailing List Table...");

			libraryKey = KEY_LIBRARY_ID;
			// The trailing ", " lets categoryText sit between name and user_email in the CREATE
			// statement; for RC it yields the columns category and folder.
			categoryText = KEY_CATEGORY + " TEXT, " + KEY_FOLDER + " TEXT, ";

		} else if (contactType == QUser.ContactType.XM){
			Log.d("updateMailingListsTable", "Creating the XM Mailing List Table...");

			libraryKey = KEY_DIRECTORY_ID;
			// For XM the full column list becomes directoryId, id, hidden, name, creationDate,
			// lastModifiedDate, user_email.
			categoryText = KEY_CREATION_DATE + " TEXT, " + KEY_LAST_MODIFIED_DATE + " TEXT, ";
		}

		// id is the primary key in both layouts, so storeMailingList's replace-on-conflict
		// overwrites a list stored again with the same id.
		DB.execSQL("CREATE TABLE " + DATABASE_TABLE_MAILING_LISTS + " (" +
				libraryKey + " TEXT, " +
				KEY_ID + " TEXT PRIMARY KEY, " +
				KEY_HIDDEN + " INTEGER, " +
				KEY_NAME + " TEXT, " +
				categoryText +
				KEY_USER_EMAIL + " TEXT)");
	}

	/**
	 * Creates Database instance
	 * @return this
	 */
	public Database open() {
		// Creating the helper and asking for a writable database is what triggers onCreate or
		// onUpgrade; DB is then reassigned to a wrapper over the returned connection. Returning
		// this lets construction and opening be chained.
		this.helper = new DBHelper(ctx, dbName);
		this.DB = new DBWrapper(helper.getWritableDatabase());

		return this;
	}

	/**
	 * Closes database connection
	 */
	public void close() {
		// Releases the connection obtained by open(); needs a prior open(), since helper is only
		// assigned there.
		helper.close();
	}

	/**
	 * 
	 * @param response
	 * @throws Exception 
	 */
	public synchronized void storeResponse(Response response) throws Exception {
		//Insertion into database.
		ContentValues values = new ContentValues();
		// Each Calendar becomes text through Utils.calToFormattedString so the date columns match
		// what convertToCal reads back; booleans are stored as SQLite integers 1 and 0, which
		// readers turn back through Utils.boolVal.
		values.put(KEY_RESPONSE_END_DATE, Utils.calToFormattedString(response.getEndDate()));
		values.put(KEY_RESPONSE_IS_PARTIAL, response.isPartial());
		values.put(KEY_RESPONSE_IS_PREVIEW, response.isPreview());
		values.put(KEY_RESPONSE_IS_UPLOADED, response.isUploaded());
		values.put(KEY_RESPONSE_LATITUDE, response.getLatitude());
		values.put(KEY_RESPONSE_LOCAL_RESPONSE_ID, response.getLocalResponseID());
		values.put(KEY_RESPONSE_LONGITUDE, response.getLongitude());
		values.put(KEY_RESPONSE_PAUSE_DATE, Utils.calToFormattedString(response.getPauseDate()));
		String encryptedPayload = CryptionTools.encrypt(new String(response.getPayload()));
		values.put(KEY_RESPONSE_PAYLOAD, storeResponsePayload(response.getLocalResponseID(), encryptedPayload.getBytes()));
		values.put(KEY_RESPONSE_RESPONSE_ID, response.getResponseID());
		values.put(KEY_RESPONSE_RESPONSE_NAME, response.getResponseName());
		values.put(KEY_RESPONSE_START_DATE, Utils.calToFormattedString(response.getStartDate()));
		values.put(KEY_RESPONSE_SURVEY_ID, response.getSurveyID());
		values.put(KEY_RESPONSE_EXPIRE_DATE, Utils.calToFormattedString(response.getExpireDate()));
		// Plain insert: the Response table has no key, so storing the same localResponseID again
		// adds a second row; updateResponse changes existing rows in place by localResponseID.
		DB.insert(DATABASE_TABLE_RESPONSE, null, values);
	}

	/**
	 * Insert method for Survey objects
	 * @param survey
	 * @param fetchSurveyDef
	 */
	public synchronized void storeNewSurvey(Survey survey, boolean fetchSurveyDef) {
		// Copies every survey field except the definition into a new row; the definition column is
		// set only when the caller asks for it and the survey carries a file path, otherwise it
		// stays null until updateSurveyDefinition writes it.
		ContentValues values = new ContentValues();
		values.put(KEY_SURVEY_COMPLETED_UPLOADS, survey.getCompletedUploads());
		values.put(KEY_SURVEY_FOLDER_ID, survey.getFolderID());
		values.put(KEY_SURVEY_IS_ACTIVE, survey.isActive());
		values.put(KEY_SURVEY_IS_DOWNLOADED, survey.isDownloaded());
		values.put(KEY_SURVEY_IS_VALID, survey.isValid());
		values.put(KEY_SURVEY_LAST_MODIFIED, Utils.calToFormattedString(survey.getLastModified()));
		values.put(KEY_SURVEY_LAST_RESPONSE, Utils.calToFormattedString(survey.getLastResponse()));
		values.put(KEY_SURVEY_LAST_REFRESH, Utils.calToFormattedString(survey.getLastRefreshed()));
		values.put(KEY_SURVEY_NAME, survey.getName());
		values.put(KEY_SURVEY_OWNER, survey.getOwner());
		values.put(KEY_SURVEY_PARTIAL_COUNT, survey.getPartialCount());
		values.put(KEY_SURVEY_PENDING_COUNT, survey.getPendingCount());
		values.put(KEY_SURVEY_PREVIEW_COUNT, survey.getPreviewCount());
		values.put(KEY_SURVEY_SETTINGS, survey.getSettings());
		values.put(KEY_SURVEY_SURVEY_ID, survey.getSurveyID());
		values.put(KEY_SURVEY_THUMBNAIL_DATA, survey.getThumbnailData());
		values.put(KEY_SURVEY_VALIDATION_ERROR, survey.getValidationError());
		if (fetchSurveyDef && survey.getFilepath() != null){
			values.put(KEY_SURVEY_DEFINITION, survey.getFilepath());
		}
		values.put(KEY_SURVEY_VERSION_ID, survey.getVersionID());
		// Plain insert; Survey has no key, so a surveyID already present gets a duplicate row, and
		// getSurvey then returns whichever matching row the cursor yields last.
		DB.insert(DATABASE_TABLE_SURVEY, null, values);
	}

	/**
	 * Insert method for QUser objects
	 * @param user
	 */
	public synchronized void storeQUser(QUser user) {
		// Writes the user row, then sets its contact type from user.updateAndGetContactType() and
		// rebuilds the mailing-list table for the user's contact type; since
		// updateMailingListsTable always runs last, storing a user always leaves MailingLists
		// empty.
		ContentValues values = new ContentValues();
		values.put(KEY_QUSER_API_TOKEN, user.getApiToken());
		values.put(KEY_QUSER_DATACENTER_URL, user.getDatacenterURL());
		values.put(KEY_QUSER_USER_ID, user.getUserID());
		values.put(KEY_QUSER_USERNAME, user.getUsername());
		// Stored by constant name so getUser can pass the text back to QUser's constructor.
		values.put(KEY_QUSER_CONTACT_TYPE, user.getContactType().name());
		values.put(KEY_QUSER_PIN, user.getPin());
		values.put(KEY_QUSER_ACCESS_TOKEN, user.getAccessToken());
		values.put(KEY_QUSER_REFRESH_TOKEN, user.getRefreshToken());
		values.put(KEY_QUSER_TOKEN_TYPE, user.getTokenType());
		// Stored in the same formatted text as the other dates, which getUser turns back into a
		// Calendar.
		values.put(KEY_QUSER_TOKEN_EXPIRATION, Utils.calToFormattedString(user.getTokenExpiration()));
		values.put(KEY_QUSER_ENVIRONMENT, user.getEnvironment());
		values.put(KEY_QUSER_SSO_ATTRIBUTES, user.getSSOAttributes());

		DB.insertWithOnConflict(DATABASE_TABLE_QUSER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// Runs after the insert because updateUserContactType updates by username and needs the
		// row to exist.
		updateUserContactType(user.getUsername(), user.updateAndGetContactType());
		// Runs even when updateUserContactType has already rebuilt the table for XM, so in that
		// case MailingLists is dropped and created twice.
		updateMailingListsTable(user.getContactType());
	}

	/**
	 * Insert method for MailingList objects
	 * @param mailingList
	 */
	public synchronized void storeMailingList(MailingList mailingList) {
		// Insertion into database.
		ContentValues values = mailingList.getContentValues(getUser().getUsername());
		// The values carry the stored user's username in user_email, which the list queries filter
		// on; this needs a QUser row, since getUser returns null on an empty table.
		// Replace-on-conflict on the id primary key overwrites an existing list with the same id.
		long rowId = DB.insertWithOnConflict(DATABASE_TABLE_MAILING_LISTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		Log.d("Database", "storeMailingList: " + rowId);
	}

	/**
	 * @param mailingListId
	 * @return Cursor of the mailing list row from the database
	 */
	public synchronized Cursor getDirectoryIdOfMailingList(String mailingListId) {
		// Returns the whole row for one id in whichever layout the table currently has, so
		// directoryId exists only after an XM rebuild; the caller must close the cursor.
		return DB.query(DATABASE_TABLE_MAILING_LISTS, null,
				KEY_ID + "=?", new String[]{mailingListId}, null, null, null);

	}

	/**
	 * @return Cursor of mailing lists belonging to the current user
	 */
	public synchronized Cursor getMailingLists() {
		// Visible lists for the stored user only: hidden=0 and user_email equal to the username,
		// matching how storeMailingList tags rows.
		return DB.query(DATABASE_TABLE_MAILING_LISTS, null,
				KEY_HIDDEN + "=0 AND " + KEY_USER_EMAIL + "=?", new String[]{getUser().getUsername()}, null, null, null);
	}


	public synchronized Cursor getMailingListsWithSearch(String searchText) {
		// Null or empty search text falls back to the same query as getMailingLists.
		if (searchText == null || searchText.length() == 0) {
			return DB.query(DATABASE_TABLE_MAILING_LISTS, null,
					KEY_HIDDEN + "=0" +" AND " + KEY_USER_EMAIL + "=?", new String[]{getUser().getUsername()}, null, null, null);
		}

		// Wraps the text for a substring LIKE match: "sales" becomes "%sales%" and matches a name
		// such as "West sales team", with ASCII case ignored by SQLite's LIKE; a % or _ in the
		// text acts as a wildcard. The value is bound as an argument, not spliced into the SQL.
		searchText = "%" + searchText + "%";
		return DB.query(DATABASE_TABLE_MAILING_LISTS, null,
				KEY_HIDDEN + "=0" +" AND " + KEY_NAME + " LIKE ?" + " AND " + KEY_USER_EMAIL + "=?", new String[]{searchText, getUser().getUsername()}, null, null, null);
	}

	/**
	 * Retrieves a cursor of mailing lists that have been hidden by the user
	 * @return Cursor of hidden mailing lists
	 */
	public synchronized Cursor getHiddenMailingLists() {
		// Same user filter as getMailingLists but with hidden=1.
		return DB.query(DATABASE_TABLE_MAILING_LISTS, null,
				KEY_HIDDEN + "=1 AND " + KEY_USER_EMAIL + "=?", new String[]{getUser().getUsername()}, null, null, null);
	}

	/**
	 * Allows user to hide a mailing list
	 * @param mailingListId
	 */
	public synchronized int hideMailinglist(String mailingListId) {
		// Insertion into database.
		ContentValues values = new ContentValues();
		// Returns the number of rows changed, 0 when no list has that id.
		values.put(KEY_HIDDEN, 1);

		return DB.update(DATABASE_TABLE_MAILING_LISTS, values,
				KEY_ID + "=?", new String[]{mailingListId});
	}

	public synchronized int showMailingList(String mailingListId) {
		// Insertion into database.
		ContentValues values = new ContentValues();
		// Counterpart of hideMailinglist: sets hidden back to 0 and returns the rows changed.
		values.put(KEY_HIDDEN, 0);

		return DB.update(DATABASE_TABLE_MAILING_LISTS, values,
				KEY_ID + "=?", new String[]{mailingListId});
	}

	public synchronized void deleteMailingLists() {
		// Clears the lists by rebuilding the table for the stored user's contact type, so it needs
		// a stored user.
		updateMailingListsTable(getUser().getContactType());
	}

	public Cursor getMailingListCursor(){
		// Every row of every user, ordered by id, with no hidden filter; the caller closes the
		// cursor.
		return DB.query(DATABASE_TABLE_MAILING_LISTS, null, null, null, null, null, KEY_ID);
	}

	public synchronized long countMailingLists() {
		// Counts the user's lists including hidden ones, unlike getMailingLists.
		return DB.queryNumEntries(DATABASE_TABLE_MAILING_LISTS, KEY_USER_EMAIL + "= ?", new String[]{getUser().getUsername()});
	}

	public synchronized long countContacts(String mailingListID) {
		// Counts hidden contacts too, while getContactsForMailingList returns only visible ones.
		return DB.queryNumEntries(DATABASE_TABLE_CONTACTS, KEY_MAILING_LIST_ID + " = ?", new String[]{mailingListID});
	}

	/**
	 * @param mailingListID The Mailing List's ID.
	 * @return All Contacts in the mailing list.
	 */
	public synchronized Cursor getContactsForMailingList(String mailingListID) {
		return DB.query(DATABASE_TABLE_CONTACTS, null, KEY_HIDDEN + "=0 AND " +
				KEY_MAILING_LIST_ID + " = ?", new String[]{mailingListID}, null, null, null);
	}

	/**
	 *
	 * @return a cursor for contacts contained in all mailing lists.
	 */
	public Cursor getContactCursor(){
		// All contacts of all lists, hidden or not, ordered by id; the caller closes the cursor.
		return DB.query(DATABASE_TABLE_CONTACTS, null, null, null, null, null, KEY_ID);
	}

	/**
	 * @param mailingListID The Mailling List's ID.
	 * @param searchText the search string
	 * @return All Contacts in the Mailing List matching the search string.
	 */
	public synchronized Cursor getContactsForMailingListWithSearch(String mailingListID, String searchText) {
		if (searchText == null || searchText.length() == 0) {
			// Empty or null text returns the plain visible list for the mailing list.
			return getContactsForMailingList(mailingListID);
		}
		// The same "%text%" pattern is bound three times so a match in first name, last name or
		// email is enough; the parentheses keep the OR inside the hidden and list conditions. For
		// "ann" a contact with last name "Hanna" matches.
		searchText = "%" + searchText + "%";
		return DB.query(DATABASE_TABLE_CONTACTS, null, KEY_HIDDEN + "=0 AND " +
				KEY_MAILING_LIST_ID + " = ? AND ( " + KEY_FIRST_NAME + " LIKE ? OR " +
				KEY_LAST_NAME + " LIKE ? OR " + KEY_EMAIL + " LIKE ? )", new
				String[]{mailingListID, searchText, searchText, searchText}, null, null, null);
	}

	public synchronized Contact getContact(String id) {
		Cursor cursor = DB.query(DATABASE_TABLE_CONTACTS, null, KEY_ID + " = ?",
				new String[]{id}, null, null, null);

		// Null when no contact has the id; the Contact is built while the cursor is positioned,
		// and only then is the cursor closed.
		Contact contact = cursor.moveToFirst() ? new Contact(cursor) : null;
		cursor.close();
		return contact;
	}

	public synchronized Cursor getHiddenContactsForMailingList(String mailingListID) {
		// Counterpart of getContactsForMailingList with hidden=1; the caller closes the cursor.
		return DB.query(DATABASE_TABLE_CONTACTS, null, KEY_HIDDEN + "=1" + " AND " +
				KEY_MAILING_LIST_ID + " = ?", new String[]{mailingListID}, null, null, null);
	}


	/**
	 * Get all the contacts in the whole table that match the given selection.
	 *
	 */
	public synchronized Cursor getContactsWithExclusions(String selection) {
		// The selection is passed as is with no bound arguments, so the caller must supply a
		// complete WHERE clause over Contacts columns; null returns every contact.
		return DB.query(DATABASE_TABLE_CONTACTS, null, selection, null, null, null, null);
	}


	public synchronized void storeBatchContacts(ArrayList<Contact> contacts, String mailingListID) {
		// One transaction around all inserts makes the batch a single commit; storeContact is
		// synchronized on the same object, and Java locks are reentrant, so the nested calls
		// proceed while this method holds the lock.
		DB.beginTransaction();
		for (Contact contact : contacts) {
			storeContact(contact, mailingListID );
		}
		// Marking success before endTransaction is what makes the batch commit; without it
		// endTransaction rolls all the inserts back.
		DB.setTransactionSuccessful();
		DB.endTransaction();
	}

	public synchronized void storeContact(Contact contact, String mailingListID ) {
		// Insertion into database.
		ContentValues values = new ContentValues();
		values.put(KEY_ID, contact.id);
		values.put(KEY_HIDDEN, contact.hidden);
		values.put(KEY_FIRST_NAME, contact.firstName);
		values.put(KEY_LAST_NAME, contact.lastName);
		values.put(KEY_EMAIL, contact.email);
		values.put(KEY_MAILING_LIST_ID, mailingListID );
		values.put(KEY_EXTERNAL_DATA_REFERENCE, contact.externalDataReference);
		values.put(KEY_EMBEDDED_DATA, contact.embeddedData());
		// id is the Contacts primary key, so a contact id already stored is replaced together with
		// its mailingListId: saving it under another list moves it there instead of adding a
		// second row.
		DB.insertWithOnConflict(DATABASE_TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Matches on id alone, so the contact is hidden whatever list it belongs to; returns the rows
	 * changed.
	 */
	public synchronized int hideContact(Contact contact) {
		ContentValues values = new ContentValues();
		values.put(KEY_HIDDEN, 1);

		return DB.update(DATABASE_TABLE_CONTACTS, values,
				KEY_ID + "=?", new String[]{contact.id});
	}

	/**
	 * Hides every contact of the list in one update; showAllContacts below reverses it.
	 */
	public synchronized void hideAllContacts(String mailingListID) {
		ContentValues values = new ContentValues();
		values.put(KEY_HIDDEN, 1);

		DB.update(DATABASE_TABLE_CONTACTS, values,
				KEY_MAILING_LIST_ID + "=?", new String[]{mailingListID});
	}

	public synchronized void showAllContacts(String mailingListID) {
		ContentValues values = new ContentValues();
		values.put(KEY_HIDDEN, 0);

		DB.update(DATABASE_TABLE_CONTACTS, values,
				KEY_MAILING_LIST_ID + "=?", new String[]{mailingListID});
	}


	public synchronized int showContact(String contactId) {
		ContentValues values = new ContentValues();
		values.put(KEY_HIDDEN, 0);

		return DB.update(DATABASE_TABLE_CONTACTS, values,
				KEY_ID + "=?", new String[]{contactId});
	}

	/**
	 * Removes the rows outright, unlike the hide methods, which only flip the flag.
	 */
	public synchronized void deleteContacts(String mailingListId) {
		// Deletes contacts from the contacts table based on the mailingListID
		DB.delete(DATABASE_TABLE_CONTACTS, KEY_MAILING_LIST_ID + " = ?", new String[]{mailingListId});
	}

	/**
	 * Rewrites only the embedded-data column, leaving the hidden flag and names as they are.
	 */
	public synchronized void updateEmbeddedData(Contact contact) {
		ContentValues values = new ContentValues();
		values.put(KEY_EMBEDDED_DATA, contact.embeddedData());
		DB.update(DATABASE_TABLE_CONTACTS, values,
				KEY_ID + "=?", new String[]{contact.id});
	}


	/**
	 * Will update the response with the responseID used to identify the response.
	 * @param response
	 * @throws Exception 
	 */
	public synchronized void updateResponse(Response response) throws Exception {
		// Rewrites every column, re-encrypting the payload and rewriting its file, and matches
		// rows by localResponseID; if no row has that ID nothing in the table changes and no row
		// is added, though the payload file is still written.
		ContentValues values = new ContentValues();
		values.put(KEY_RESPONSE_END_DATE, Utils.calToFormattedString(response.getEndDate()));
		values.put(KEY_RESPONSE_IS_PARTIAL, response.isPartial());
		values.put(KEY_RESPONSE_IS_PREVIEW, response.isPreview());
		values.put(KEY_RESPONSE_IS_UPLOADED, response.isUploaded());
		values.put(KEY_RESPONSE_LATITUDE, response.getLatitude());
		values.put(KEY_RESPONSE_LOCAL_RESPONSE_ID, response.getLocalResponseID());
		values.put(KEY_RESPONSE_LONGITUDE, response.getLongitude());
		values.put(KEY_RESPONSE_PAUSE_DATE, Utils.calToFormattedString(response.getPauseDate()));
		String encryptedPayload = CryptionTools.encrypt(new String(response.getPayload()));
		// The file name is the localResponseID, so this overwrites the file storeResponse wrote
		// for the same response.
		values.put(KEY_RESPONSE_PAYLOAD, storeResponsePayload(response.getLocalResponseID(), encryptedPayload.getBytes()));
		values.put(KEY_RESPONSE_RESPONSE_ID, response.getResponseID());
		values.put(KEY_RESPONSE_RESPONSE_NAME, response.getResponseName());
		values.put(KEY_RESPONSE_START_DATE, Utils.calToFormattedString(response.getStartDate()));
		values.put(KEY_RESPONSE_SURVEY_ID, response.getSurveyID());
		values.put(KEY_RESPONSE_EXPIRE_DATE, Utils.calToFormattedString(response.getExpireDate()));
		DB.update(DATABASE_TABLE_RESPONSE, values, KEY_RESPONSE_LOCAL_RESPONSE_ID + "=?",
				new String[]{response.getLocalResponseID()});
	}

	/**
	 * Will update the survey with the surveyID.
	 * @param survey
	 */
	public synchronized void updateSurvey(Survey survey) {
		// Matches by surveyID and rewrites every column except definition, so a definition stored
		// by updateSurveyDefinition survives a metadata update.
		ContentValues values = new ContentValues();
		values.put(KEY_SURVEY_COMPLETED_UPLOADS, survey.getCompletedUploads());
		values.put(KEY_SURVEY_FOLDER_ID, survey.getFolderID());
		values.put(KEY_SURVEY_IS_ACTIVE, survey.isActive());
		values.put(KEY_SURVEY_IS_DOWNLOADED, survey.isDownloaded());
		values.put(KEY_SURVEY_IS_VALID, survey.isValid());
		values.put(KEY_SURVEY_LAST_MODIFIED, Utils.calToFormattedString(survey.getLastModified()));
		values.put(KEY_SURVEY_LAST_RESPONSE, Utils.calToFormattedString(survey.getLastResponse()));
		values.put(KEY_SURVEY_LAST_REFRESH, Utils.calToFormattedString(survey.getLastRefreshed()));
		values.put(KEY_SURVEY_NAME, survey.getName());
		values.put(KEY_SURVEY_OWNER, survey.getOwner());
		values.put(KEY_SURVEY_PARTIAL_COUNT, survey.getPartialCount());
		values.put(KEY_SURVEY_PENDING_COUNT, survey.getPendingCount());
		values.put(KEY_SURVEY_PREVIEW_COUNT, survey.getPreviewCount());
		values.put(KEY_SURVEY_SETTINGS, survey.getSettings());
		values.put(KEY_SURVEY_SURVEY_ID, survey.getSurveyID());
		values.put(KEY_SURVEY_THUMBNAIL_DATA, survey.getThumbnailData());
		values.put(KEY_SURVEY_VALIDATION_ERROR, survey.getValidationError());
		values.put(KEY_SURVEY_VERSION_ID, survey.getVersionID());
		DB.update(DATABASE_TABLE_SURVEY, values, KEY_SURVEY_SURVEY_ID + "=?",
				new String[]{survey.getSurveyID()});
	}

	/**
	 * Touches only the thumbnail blob of the rows with that surveyID.
	 */
	public synchronized void updateSurveyThumbnailData(Survey survey) {
		ContentValues values = new ContentValues();
		values.put(KEY_SURVEY_THUMBNAIL_DATA, survey.getThumbnailData());
		DB.update(DATABASE_TABLE_SURVEY, values, KEY_SURVEY_SURVEY_ID + "=?",
				new String[]{survey.getSurveyID()});
	}


	public synchronized void updateSurveyDefinition(String surveyID, String definition) throws Exception {
		ContentValues values = new ContentValues();
		if (definition != null) {
			FileOutputStream out = null;
			try {
				out = ctx.openFileOutput(surveyID, Context.MODE_PRIVATE);

				String encryptedDef = CryptionTools.encrypt(definition);
				out.write(encryptedDef.getBytes());

			} catch (Exception e) {
				QLog.debugLog("Error while writing survey definition");
				QLog.printError(e);

				throw e;
			} finally {
				if (out != null) {
					try {
						// Closing in finally releases the file even when encrypting or writing
						// throws; a failure to close is logged but not rethrown, so after a good
						// write the update below still runs.
						out.close();
					} catch (IOException e) {
						QLog.debugLog("IO Error while closing writing survey definition");
						QLog.printError(e);
					}
				}
			}

			values.put(KEY_SURVEY_DEFINITION, "FILEPATH://" + surveyID);
		} else {
			values.put(KEY_SURVEY_DEFINITION, definition);
		}
		DB.update(DATABASE_TABLE_SURVEY, values, KEY_SURVEY_SURVEY_ID + "=?",
				new String[]{surveyID});
	}

	/**
	 * Get all responses for a survey that haven't been already uploaded/viewed
	 *
	 * @param surveyID The surveyID to get responses for.
	 * @param partialsOnly Ignores full responses if true.
	 * @return A list of responses for the given surveyID that have not been viewed/uploaded yet
	 */
	public ArrayList<Response> getUnuploadedResponsesForSurvey(String surveyID, boolean partialsOnly) {
		// The column list is fixed and covers every Response column, so each getColumnIndex below
		// finds its column.
		final String[] RESPONSE_KEYS_TO_RETRIEVE = new String[]{KEY_RESPONSE_END_DATE,
				KEY_RESPONSE_IS_PARTIAL, KEY_RESPONSE_IS_PREVIEW, KEY_RESPONSE_IS_UPLOADED,
				KEY_RESPONSE_LATITUDE, KEY_RESPONSE_LOCAL_RESPONSE_ID, KEY_RESPONSE_LONGITUDE,
				KEY_RESPONSE_PAUSE_DATE, KEY_RESPONSE_PAYLOAD, KEY_RESPONSE_RESPONSE_ID,
				KEY_RESPONSE_RESPONSE_NAME, KEY_RESPONSE_START_DATE, KEY_RESPONSE_SURVEY_ID,
				KEY_RESPONSE_EXPIRE_DATE};

		Cursor cursor;
		try {

			// partialsOnly adds isPartial=1 to the SQL filter; the uploaded check is done in Java
			// inside the loop instead.
			if (partialsOnly){
				cursor = DB.query(DATABASE_TABLE_RESPONSE, RESPONSE_KEYS_TO_RETRIEVE,
						KEY_RESPONSE_SURVEY_ID + "=?" + " AND " + KEY_RESPONSE_IS_PARTIAL + "=1",
						new String[]{surveyID}, null, null, null);
			} else {
				cursor = DB.query(DATABASE_TABLE_RESPONSE, RESPONSE_KEYS_TO_RETRIEVE,
						KEY_RESPONSE_SURVEY_ID + "=?", new String[]{surveyID}, null, null, null);
			}
		} catch (Exception e) {
			// A failing query gives an empty list rather than an exception.
			QLog.printError(e);
			return new ArrayList<Response>();
		}

		int endDateIndex = cursor.getColumnIndex(KEY_RESPONSE_END_DATE);
		int isPartialIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_PARTIAL);
		int isPreviewIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_PREVIEW);
		int isUploadedIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_UPLOADED);
		int latitudeIndex = cursor.getColumnIndex(KEY_RESPONSE_LATITUDE);
		int localResponseIDIndex = cursor.getColumnIndex(KEY_RESPONSE_LOCAL_RESPONSE_ID);
		int longitudeIndex = cursor.getColumnIndex(KEY_RESPONSE_LONGITUDE);
		int pauseDateIndex = cursor.getColumnIndex(KEY_RESPONSE_PAUSE_DATE);
		int payloadIndex = cursor.getColumnIndex(KEY_RESPONSE_PAYLOAD);
		int responseIDIndex = cursor.getColumnIndex(KEY_RESPONSE_RESPONSE_ID);
		int responseNameIndex = cursor.getColumnIndex(KEY_RESPONSE_RESPONSE_NAME);
		int startDateIndex = cursor.getColumnIndex(KEY_RESPONSE_START_DATE);
		int surveyIDIndex = cursor.getColumnIndex(KEY_RESPONSE_SURVEY_ID);
		int expireDateIndex = cursor.getColumnIndex(KEY_RESPONSE_EXPIRE_DATE);

		ArrayList<Response> responses = new ArrayList<Response>();
		try {
			// Rows are walked with moveToFirst and isAfterLast, so an empty cursor skips the loop
			// and returns an empty list.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Rows marked uploaded are skipped; removeResponse and removeResponses set that
				// flag instead of deleting rows.
				if (!Utils.boolVal(cursor.getInt(isUploadedIndex))) {
					// Reverses storeResponse: the blob becomes a String, getResponsePayload swaps
					// a FILEPATH marker for the file's text, and CryptionTools.decrypt restores
					// the payload, which Response receives as bytes.
					String encryptedPayload = getResponsePayload(new String(cursor.getBlob(payloadIndex)));
					byte[] decryptedPayload = CryptionTools.decrypt(encryptedPayload).getBytes();
					Calendar endDate = Utils.convertToCal(cursor.getString(endDateIndex));

					Calendar pauseDate = Utils.convertToCal(cursor.getString(pauseDateIndex));
					Calendar startDate = Utils.convertToCal(cursor.getString(startDateIndex));
					Calendar expireDate = Utils.convertToCal(cursor.getString(expireDateIndex));

					Response response = new Response(
							endDate,
							Utils.boolVal(cursor.getInt(isPartialIndex)),
							Utils.boolVal(cursor.getInt(isPreviewIndex)),
							Utils.boolVal(cursor.getInt(isUploadedIndex)),
							cursor.getFloat(latitudeIndex),
							cursor.getString(localResponseIDIndex),
							cursor.getFloat(longitudeIndex),
							pauseDate,
							decryptedPayload,
							cursor.getString(responseIDIndex),
							cursor.getString(responseNameIndex),
							startDate,
							cursor.getString(surveyIDIndex),
							expireDate);
					responses.add(response);
				}

				cursor.moveToNext();
			}
		} catch (Exception e) {
			// Any failure, such as a payload that will not decrypt, ends the loop; the responses
			// gathered so far are still returned and the remaining rows are not read.
			QLog.printError(e);
 		} finally {
			cursor.close();
		}
		return responses;
	}

	/**
	 * Returns all responses for a given survey
	 * @param surveyID
	 * @return A list of responses associated with the given surveyID
	 */
	public ArrayList<Response> getAllResponsesForSurvey(String surveyID) {
		// Same row mapping as getUnuploadedResponsesForSurvey but with no isUploaded filter, so
		// responses already marked uploaded are included; a failing query here propagates instead
		// of giving an empty list.
		final String[] RESPONSE_KEYS_TO_RETRIEVE = new String[]{KEY_RESPONSE_END_DATE,
				KEY_RESPONSE_IS_PARTIAL, KEY_RESPONSE_IS_PREVIEW, KEY_RESPONSE_IS_UPLOADED,
				KEY_RESPONSE_LATITUDE, KEY_RESPONSE_LOCAL_RESPONSE_ID, KEY_RESPONSE_LONGITUDE,
				KEY_RESPONSE_PAUSE_DATE, KEY_RESPONSE_PAYLOAD, KEY_RESPONSE_RESPONSE_ID,
				KEY_RESPONSE_RESPONSE_NAME, KEY_RESPONSE_START_DATE, KEY_RESPONSE_SURVEY_ID,
				KEY_RESPONSE_EXPIRE_DATE};

		Cursor cursor = DB.query(DATABASE_TABLE_RESPONSE, RESPONSE_KEYS_TO_RETRIEVE,
				KEY_RESPONSE_SURVEY_ID + "=?", new String[]{surveyID}, null, null, null);

		int endDateIndex = cursor.getColumnIndex(KEY_RESPONSE_END_DATE);
		int isPartialIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_PARTIAL);
		int isPreviewIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_PREVIEW);
		int isUploadedIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_UPLOADED);
		int latitudeIndex = cursor.getColumnIndex(KEY_RESPONSE_LATITUDE);
		int localResponseIDIndex = cursor.getColumnIndex(KEY_RESPONSE_LOCAL_RESPONSE_ID);
		int longitudeIndex = cursor.getColumnIndex(KEY_RESPONSE_LONGITUDE);
		int pauseDateIndex = cursor.getColumnIndex(KEY_RESPONSE_PAUSE_DATE);
		int payloadIndex = cursor.getColumnIndex(KEY_RESPONSE_PAYLOAD);
		int responseIDIndex = cursor.getColumnIndex(KEY_RESPONSE_RESPONSE_ID);
		int responseNameIndex = cursor.getColumnIndex(KEY_RESPONSE_RESPONSE_NAME);
		int startDateIndex = cursor.getColumnIndex(KEY_RESPONSE_START_DATE);
		int surveyIDIndex = cursor.getColumnIndex(KEY_RESPONSE_SURVEY_ID);
		int expireDateIndex = cursor.getColumnIndex(KEY_RESPONSE_EXPIRE_DATE);

		ArrayList<Response> responses = new ArrayList<Response>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String encryptedPayload = getResponsePayload(new String(cursor.getBlob(payloadIndex)));
				byte[] decryptedPayload = CryptionTools.decrypt(encryptedPayload).getBytes();
				Calendar endDate = Utils.convertToCal(cursor.getString(endDateIndex));

				Calendar pauseDate = Utils.convertToCal(cursor.getString(pauseDateIndex));
				Calendar startDate = Utils.convertToCal(cursor.getString(startDateIndex));
				Calendar expireDate = Utils.convertToCal(cursor.getString(expireDateIndex));

				Response response = new Response(
						endDate,
						Utils.boolVal(cursor.getInt(isPartialIndex)),
						Utils.boolVal(cursor.getInt(isPreviewIndex)),
						Utils.boolVal(cursor.getInt(isUploadedIndex)),
						cursor.getFloat(latitudeIndex),
						cursor.getString(localResponseIDIndex),
						cursor.getFloat(longitudeIndex),
						pauseDate,
						decryptedPayload,
						cursor.getString(responseIDIndex),
						cursor.getString(responseNameIndex),
						startDate,
						cursor.getString(surveyIDIndex),
						expireDate);
				responses.add(response);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			QLog.printError(e);
		} finally {
			cursor.close();
		}
		return responses;
	}

	/**
	 * sortColumn goes straight into ORDER BY, and null leaves the order to SQLite. Uploaded rows
	 * are included and payload blobs come back as stored, either a FILEPATH marker or encrypted
	 * bytes.
	 */
	public Cursor getResponseCursor(String sortColumn) {
		final String[] RESPONSE_KEYS_TO_RETRIEVE = new String[]{KEY_RESPONSE_END_DATE,
				KEY_RESPONSE_IS_PARTIAL, KEY_RESPONSE_IS_PREVIEW, KEY_RESPONSE_IS_UPLOADED,
				KEY_RESPONSE_LATITUDE, KEY_RESPONSE_LOCAL_RESPONSE_ID, KEY_RESPONSE_LONGITUDE,
				KEY_RESPONSE_PAUSE_DATE, KEY_RESPONSE_PAYLOAD, KEY_RESPONSE_RESPONSE_ID,
				KEY_RESPONSE_RESPONSE_NAME, KEY_RESPONSE_START_DATE, KEY_RESPONSE_SURVEY_ID,
				KEY_RESPONSE_EXPIRE_DATE};
		return DB.query(DATABASE_TABLE_RESPONSE, RESPONSE_KEYS_TO_RETRIEVE, null, null,
				null, null, sortColumn);
	}

	/**
	 * Returns all responses that have not been uploaded yet, ordered by the given column
	 * @return responses that have not been uploaded
	 */
	public ArrayList<Response> getAllResponses(String sortColumn) {
		// Built on getResponseCursor, so it covers every survey in the requested order and then
		// drops uploaded rows in the loop.
		Cursor cursor = getResponseCursor(sortColumn);

		ArrayList<Response> responses = new ArrayList<Response>();

		int endDateIndex = cursor.getColumnIndex(KEY_RESPONSE_END_DATE);
		int isPartialIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_PARTIAL);
		int isPreviewIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_PREVIEW);
		int isUploadedIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_UPLOADED);
		int latitudeIndex = cursor.getColumnIndex(KEY_RESPONSE_LATITUDE);
		int localResponseIDIndex = cursor.getColumnIndex(KEY_RESPONSE_LOCAL_RESPONSE_ID);
		int longitudeIndex = cursor.getColumnIndex(KEY_RESPONSE_LONGITUDE);
		int pauseDateIndex = cursor.getColumnIndex(KEY_RESPONSE_PAUSE_DATE);
		int payloadIndex = cursor.getColumnIndex(KEY_RESPONSE_PAYLOAD);
		int responseIDIndex = cursor.getColumnIndex(KEY_RESPONSE_RESPONSE_ID);
		int responseNameIndex = cursor.getColumnIndex(KEY_RESPONSE_RESPONSE_NAME);
		int startDateIndex = cursor.getColumnIndex(KEY_RESPONSE_START_DATE);
		int surveyIDIndex = cursor.getColumnIndex(KEY_RESPONSE_SURVEY_ID);
		int expireDateIndex = cursor.getColumnIndex(KEY_RESPONSE_EXPIRE_DATE);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!Utils.boolVal(cursor.getInt(isUploadedIndex))) {
					Calendar endDate = Utils.convertToCal(cursor.getString(endDateIndex));
					Calendar startDate = Utils.convertToCal(cursor.getString(startDateIndex));
					Calendar expireDate = Utils.convertToCal(cursor.getString(expireDateIndex));

					String encryptedPayload = getResponsePayload(new String(cursor.getBlob(payloadIndex)));
					byte[] decryptedPayload = CryptionTools.decrypt(encryptedPayload).getBytes();

					Calendar pausedDate = Utils.convertToCal(cursor.getString(pauseDateIndex));

					Response response = new Response(
							endDate,
							Utils.boolVal(cursor.getInt(isPartialIndex)),
							Utils.boolVal(cursor.getInt(isPreviewIndex)),
							Utils.boolVal(cursor.getInt(isUploadedIndex)),
							cursor.getFloat(latitudeIndex),
							cursor.getString(localResponseIDIndex),
							cursor.getFloat(longitudeIndex),
							pausedDate,
							decryptedPayload,
							cursor.getString(responseIDIndex),
							cursor.getString(responseNameIndex),
							startDate,
							cursor.getString(surveyIDIndex),
							expireDate);
					responses.add(response);
				}

				cursor.moveToNext();
			}
		} catch (Exception e) {
			QLog.printError(e);
		} finally {
			cursor.close();
		}
		return responses;
	}

	/**
	 * No definition column and no ORDER BY.
	 */
	public ArrayList<Survey> getSurveys() {
		return getSurveys(false, null);
	}

	public Cursor getSurveyCursor(final boolean includeDef, String sortColumn) {
		// An anonymous ArrayList subclass filled in its initializer, so the definition column can
		// be appended conditionally before the list is turned into an array.
		final ArrayList<String> SURVEY_KEYS_TO_RETRIEVE = new ArrayList<String>() {{
			add(KEY_SURVEY_COMPLETED_UPLOADS);
			add(KEY_SURVEY_FOLDER_ID);
			add(KEY_SURVEY_IS_ACTIVE);
			add(KEY_SURVEY_IS_DOWNLOADED);
			add(KEY_SURVEY_IS_VALID);
			add(KEY_SURVEY_LAST_MODIFIED);
			add(KEY_SURVEY_LAST_RESPONSE);
			add(KEY_SURVEY_LAST_REFRESH);
			add(KEY_SURVEY_NAME);
			add(KEY_SURVEY_OWNER);
			add(KEY_SURVEY_PARTIAL_COUNT);
			add(KEY_SURVEY_PENDING_COUNT);
			add(KEY_SURVEY_PREVIEW_COUNT);
			add(KEY_SURVEY_SETTINGS);
			add(KEY_SURVEY_SURVEY_ID);
			add(KEY_SURVEY_THUMBNAIL_DATA);
			add(KEY_SURVEY_VALIDATION_ERROR);
			add(KEY_SURVEY_VERSION_ID);
		}};

		if (includeDef) {
			SURVEY_KEYS_TO_RETRIEVE.add(KEY_SURVEY_DEFINITION);
		}

		// A null sortColumn means no ORDER BY clause.
		return DB.query(DATABASE_TABLE_SURVEY,
				SURVEY_KEYS_TO_RETRIEVE.toArray(new String[0]),
				null, null, null, null, sortColumn);
	}

	public ArrayList<Survey> getSurveys(final boolean includeDef, String sortColumn){
		Cursor cursor = getSurveyCursor(includeDef, sortColumn);

		ArrayList<Survey> surveys = new ArrayList<Survey>();

		int completedUploadsIndex = cursor.getColumnIndex(KEY_SURVEY_COMPLETED_UPLOADS);
		int folderIDIndex = cursor.getColumnIndex(KEY_SURVEY_FOLDER_ID);
		int isActiveIndex = cursor.getColumnIndex(KEY_SURVEY_IS_ACTIVE);
		int isDownloadedIndex = cursor.getColumnIndex(KEY_SURVEY_IS_DOWNLOADED);
		int isValidIndex = cursor.getColumnIndex(KEY_SURVEY_IS_VALID);
		int lastModifiedIndex = cursor.getColumnIndex(KEY_SURVEY_LAST_MODIFIED);
		int lastResponseIndex = cursor.getColumnIndex(KEY_SURVEY_LAST_RESPONSE);
		int lastRefreshIndex = cursor.getColumnIndex(KEY_SURVEY_LAST_REFRESH);
		int nameIndex = cursor.getColumnIndex(KEY_SURVEY_NAME);
		int ownerIndex = cursor.getColumnIndex(KEY_SURVEY_OWNER);
		int partialCountIndex = cursor.getColumnIndex(KEY_SURVEY_PARTIAL_COUNT);
		int pendingCountIndex = cursor.getColumnIndex(KEY_SURVEY_PENDING_COUNT);
		int previewCountIndex = cursor.getColumnIndex(KEY_SURVEY_PREVIEW_COUNT);
		int settingsIndex = cursor.getColumnIndex(KEY_SURVEY_SETTINGS);
		int surveyIDIndex = cursor.getColumnIndex(KEY_SURVEY_SURVEY_ID);
		int thumbnailDataIndex = cursor.getColumnIndex(KEY_SURVEY_THUMBNAIL_DATA);
		int validationErrorIndex = cursor.getColumnIndex(KEY_SURVEY_VALIDATION_ERROR);
		int versionIDIndex = cursor.getColumnIndex(KEY_SURVEY_VERSION_ID);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				Survey survey = new Survey(
						cursor.getInt(completedUploadsIndex),
						cursor.getString(folderIDIndex),
						Utils.boolVal(cursor.getInt(isActiveIndex)),
						Utils.boolVal(cursor.getInt(isDownloadedIndex)),
						Utils.boolVal(cursor.getInt(isValidIndex)),
						Utils.convertToCal(cursor.getString(lastModifiedIndex)),
						Utils.convertToCal(cursor.getString(lastResponseIndex)),
						Utils.convertToCal(cursor.getString(lastRefreshIndex)),
						cursor.getString(nameIndex),
						cursor.getString(ownerIndex),
						cursor.getInt(partialCountIndex),
						cursor.getInt(pendingCountIndex),
						cursor.getInt(previewCountIndex),
						cursor.getString(settingsIndex),
						cursor.getString(surveyIDIndex),
						cursor.getBlob(thumbnailDataIndex),
						cursor.getString(validationErrorIndex),
						cursor.getString(versionIDIndex));
				surveys.add(survey);
				
				// The definition column is read only when it was requested; its stored text, such
				// as a FILEPATH marker, is handed to setFilepath unchanged rather than decrypted,
				// which is left to getDefinition.
				if (includeDef) {
					int definitionIndex = cursor.getColumnIndex(KEY_SURVEY_DEFINITION);
					// surveys.get(surveys.size()-1) is the survey added just above.
					surveys.get(surveys.size()-1).setFilepath(cursor.getString(definitionIndex));
				}

				cursor.moveToNext();
			}
		} catch (Exception e) {
			// A failure keeps the surveys built so far and skips the rest.
			QLog.printError(e);
		} finally {
			cursor.close();
		}
		return surveys;
	}

	public Survey getSurvey(String surveyID) {
		final String[] SURVEY_KEYS_TO_RETRIEVE = new String[] {KEY_SURVEY_COMPLETED_UPLOADS, KEY_SURVEY_FOLDER_ID,
				KEY_SURVEY_IS_ACTIVE, KEY_SURVEY_IS_DOWNLOADED, KEY_SURVEY_IS_VALID,
				KEY_SURVEY_LAST_MODIFIED, KEY_SURVEY_LAST_RESPONSE, KEY_SURVEY_LAST_REFRESH,
				KEY_SURVEY_NAME, KEY_SURVEY_OWNER, KEY_SURVEY_PARTIAL_COUNT, KEY_SURVEY_PENDING_COUNT,
				KEY_SURVEY_PREVIEW_COUNT, KEY_SURVEY_SETTINGS, KEY_SURVEY_SURVEY_ID,
				KEY_SURVEY_THUMBNAIL_DATA, KEY_SURVEY_VALIDATION_ERROR, KEY_SURVEY_VERSION_ID};

		// Starts from an empty Survey, which is what callers get when the query fails or no row
		// has the ID, so the result is never null.
		Survey curSurvey = new Survey();

		// Query populates cursor with matching entries, with columns requested
		Cursor cursor;
		try {
			cursor = DB.query(DATABASE_TABLE_SURVEY, SURVEY_KEYS_TO_RETRIEVE,
				KEY_SURVEY_SURVEY_ID + "=?", new String[] {surveyID}, null, null, null);
		} catch (Exception ex) {
			QLog.printError(ex);
			return curSurvey;
		}

		int completedUploadsIndex = cursor.getColumnIndex(KEY_SURVEY_COMPLETED_UPLOADS);
		int folderIDIndex = cursor.getColumnIndex(KEY_SURVEY_FOLDER_ID);
		int isActiveIndex = cursor.getColumnIndex(KEY_SURVEY_IS_ACTIVE);
		int isDownloadedIndex = cursor.getColumnIndex(KEY_SURVEY_IS_DOWNLOADED);
		int isValidIndex = cursor.getColumnIndex(KEY_SURVEY_IS_VALID);
		int lastModifiedIndex = cursor.getColumnIndex(KEY_SURVEY_LAST_MODIFIED);
		int lastResponseIndex = cursor.getColumnIndex(KEY_SURVEY_LAST_RESPONSE);
		int lastRefreshedIndex = cursor.getColumnIndex(KEY_SURVEY_LAST_REFRESH);
		int nameIndex = cursor.getColumnIndex(KEY_SURVEY_NAME);
		int ownerIndex = cursor.getColumnIndex(KEY_SURVEY_OWNER);
		int partialCountIndex = cursor.getColumnIndex(KEY_SURVEY_PARTIAL_COUNT);
		int pendingCountIndex = cursor.getColumnIndex(KEY_SURVEY_PENDING_COUNT);
		int previewCountIndex = cursor.getColumnIndex(KEY_SURVEY_PREVIEW_COUNT);
		int settingsIndex = cursor.getColumnIndex(KEY_SURVEY_SETTINGS);
		int surveyIDIndex = cursor.getColumnIndex(KEY_SURVEY_SURVEY_ID);
		int thumbnailDataIndex = cursor.getColumnIndex(KEY_SURVEY_THUMBNAIL_DATA);
		int validationErrorIndex = cursor.getColumnIndex(KEY_SURVEY_VALIDATION_ERROR);
        int versionIDIndex = cursor.getColumnIndex(KEY_SURVEY_VERSION_ID);


        try {
			cursor.moveToFirst();
			// If several rows share the surveyID each replaces the previous one, so the last row
			// read wins.
			while(!cursor.isAfterLast()) {

				curSurvey = new Survey(
						cursor.getInt(completedUploadsIndex),
						cursor.getString(folderIDIndex),
						Utils.boolVal(cursor.getInt(isActiveIndex)),
						Utils.boolVal(cursor.getInt(isDownloadedIndex)),
						Utils.boolVal(cursor.getInt(isValidIndex)),
						Utils.convertToCal(cursor.getString(lastModifiedIndex)),
						Utils.convertToCal(cursor.getString(lastResponseIndex)),
						Utils.convertToCal(cursor.getString(lastRefreshedIndex)),
						cursor.getString(nameIndex),
						cursor.getString(ownerIndex),
						cursor.getInt(partialCountIndex),
						cursor.getInt(pendingCountIndex),
						cursor.getInt(previewCountIndex),
						cursor.getString(settingsIndex),
						cursor.getString(surveyIDIndex),
						cursor.getBlob(thumbnailDataIndex),
						cursor.getString(validationErrorIndex),
						cursor.getString(versionIDIndex));

				cursor.moveToNext();
			}
		} catch (Exception e) {
			QLog.printError(e);
		} finally {
			cursor.close();
		}
		return curSurvey;
	}

	public Response getResponse(String localResponseID) {
		final String[] RESPONSE_KEYS_TO_RETRIEVE = new String[]{KEY_RESPONSE_END_DATE,
				KEY_RESPONSE_IS_PARTIAL, KEY_RESPONSE_IS_PREVIEW, KEY_RESPONSE_IS_UPLOADED,
				KEY_RESPONSE_LATITUDE, KEY_RESPONSE_LOCAL_RESPONSE_ID, KEY_RESPONSE_LONGITUDE,
				KEY_RESPONSE_PAUSE_DATE, KEY_RESPONSE_PAYLOAD, KEY_RESPONSE_RESPONSE_ID,
				KEY_RESPONSE_RESPONSE_NAME, KEY_RESPONSE_START_DATE, KEY_RESPONSE_SURVEY_ID,
				KEY_RESPONSE_EXPIRE_DATE};

		// Returns null when no row has the ID or every matching row is marked uploaded; with
		// several unuploaded matches the last one read is returned.
		Cursor cursor = DB.query(DATABASE_TABLE_RESPONSE, RESPONSE_KEYS_TO_RETRIEVE,
				KEY_RESPONSE_LOCAL_RESPONSE_ID + "=?", new String[]{localResponseID}, null, null, null);

		int endDateIndex = cursor.getColumnIndex(KEY_RESPONSE_END_DATE);
		int isPartialIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_PARTIAL);
		int isPreviewIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_PREVIEW);
		int isUploadedIndex = cursor.getColumnIndex(KEY_RESPONSE_IS_UPLOADED);
		int latitudeIndex = cursor.getColumnIndex(KEY_RESPONSE_LATITUDE);
		int localResponseIDIndex = cursor.getColumnIndex(KEY_RESPONSE_LOCAL_RESPONSE_ID);
		int longitudeIndex = cursor.getColumnIndex(KEY_RESPONSE_LONGITUDE);
		int pauseDateIndex = cursor.getColumnIndex(KEY_RESPONSE_PAUSE_DATE);
		int payloadIndex = cursor.getColumnIndex(KEY_RESPONSE_PAYLOAD);
		int responseIDIndex = cursor.getColumnIndex(KEY_RESPONSE_RESPONSE_ID);
		int responseNameIndex = cursor.getColumnIndex(KEY_RESPONSE_RESPONSE_NAME);
		int startDateIndex = cursor.getColumnIndex(KEY_RESPONSE_START_DATE);
		int surveyIDIndex = cursor.getColumnIndex(KEY_RESPONSE_SURVEY_ID);
		int expireDateIndex = cursor.getColumnIndex(KEY_RESPONSE_EXPIRE_DATE);

		Response response = null;
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!Utils.boolVal(cursor.getInt(isUploadedIndex))) {
					String encryptedPayload = getResponsePayload(new String(cursor.getBlob(payloadIndex)));
					byte[] decryptedPayload = CryptionTools.decrypt(encryptedPayload).getBytes();
					Calendar endDate = Utils.convertToCal(cursor.getString(endDateIndex));
					Calendar pauseDate = Utils.convertToCal(cursor.getString(pauseDateIndex));
					Calendar startDate = Utils.convertToCal(cursor.getString(startDateIndex));
					Calendar expireDate = Utils.convertToCal(cursor.getString(expireDateIndex));

						response = new Response(
							endDate,
							Utils.boolVal(cursor.getInt(isPartialIndex)),
							Utils.boolVal(cursor.getInt(isPreviewIndex)),
							Utils.boolVal(cursor.getInt(isUploadedIndex)),
							cursor.getFloat(latitudeIndex),
							cursor.getString(localResponseIDIndex),
							cursor.getFloat(longitudeIndex),
							pauseDate,
							decryptedPayload,
							cursor.getString(responseIDIndex),
							cursor.getString(responseNameIndex),
							startDate,
							cursor.getString(surveyIDIndex),
							expireDate
					);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			QLog.printError(e);
		} finally {
			cursor.close();
		}
		return response;
	}

	public synchronized QUser getUser() {
		
		// The QUser table is read whole and the last row read wins; null when the table is empty
		// or reading fails. Every method above that calls getUser().getUsername() therefore needs
		// a stored user.
		QUser user = null;

		Cursor cursor = DB.query(DATABASE_TABLE_QUSER, null,
				null, null, null, null, null);

		int apiTokenIndex = cursor.getColumnIndex(KEY_QUSER_API_TOKEN);
		int datacenterURLIndex = cursor.getColumnIndex(KEY_QUSER_DATACENTER_URL);
		int userIDIndex = cursor.getColumnIndex(KEY_QUSER_USER_ID);
		int usernameIndex = cursor.getColumnIndex(KEY_QUSER_USERNAME);
		int contactTypeIndex = cursor.getColumnIndex(KEY_QUSER_CONTACT_TYPE);
		int pinIndex = cursor.getColumnIndex(KEY_QUSER_PIN);

		int accessTokenIndex = cursor.getColumnIndex(KEY_QUSER_ACCESS_TOKEN);
		int refreshTokenIndex = cursor.getColumnIndex(KEY_QUSER_REFRESH_TOKEN);
		int tokenTypeIndex = cursor.getColumnIndex(KEY_QUSER_TOKEN_TYPE);
		int tokenExpirationIndex = cursor.getColumnIndex(KEY_QUSER_TOKEN_EXPIRATION);
		int environmentIndex = cursor.getColumnIndex(KEY_QUSER_ENVIRONMENT);
		int ssoAttributesIndex = cursor.getColumnIndex(KEY_QUSER_SSO_ATTRIBUTES);


		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				// Contact type goes to QUser as the stored text, and tokenExpiration is turned
				// back into a Calendar.
				user = new QUser(cursor.getString(apiTokenIndex),
						cursor.getString(datacenterURLIndex),
						cursor.getString(userIDIndex),
						cursor.getString(usernameIndex),
						cursor.getString(contactTypeIndex),
						cursor.getString(pinIndex),
						cursor.getString(accessTokenIndex),
						cursor.getString(refreshTokenIndex),
						cursor.getString(tokenTypeIndex),
						Utils.convertToCal(cursor.getString(tokenExpirationIndex)),
						cursor.getString(environmentIndex),
						cursor.getString(ssoAttributesIndex));

				cursor.moveToNext();
			}
		} catch (Exception e) {
			QLog.printError(e);
		} finally {
			cursor.close();
		}
		return user;
	}

	public Cursor getQUserCursor(){
		// Every user row ordered by userID; the caller closes the cursor.
		return DB.query(DATABASE_TABLE_QUSER, null, null, null, null,
				null, KEY_QUSER_USER_ID);
	}


	/**
	 * For XM the mailing-list table is rebuilt in the XM layout, and so emptied, before the user
	 * row changes; other types change only the user row. Matches on username and returns the
	 * number of rows changed.
	 */
	public synchronized int updateUserContactType(String username, QUser.ContactType contactType) {
		if (contactType == QUser.ContactType.XM){
			updateMailingListsTable(contactType);
		}
		// Insertion into database.
		ContentValues values = new ContentValues();
		// toString() is used here and name() in storeQUser; for an enum both give the constant's
		// name unless toString is overridden.
		values.put(KEY_QUSER_CONTACT_TYPE, contactType.toString());
		return DB.update(DATABASE_TABLE_QUSER, values,
				KEY_QUSER_USERNAME + "=?", new String[]{username});
	}

	/**
	 * Keyed on userID, while updateUserContactType and removeQUser are keyed on username.
	 */
	public synchronized int updateUserPin(String userID, String pin) {
		// Insertion into database.
		ContentValues values = new ContentValues();
		values.put(KEY_QUSER_PIN, pin);
		return DB.update(DATABASE_TABLE_QUSER, values,
				KEY_QUSER_USER_ID + "=?", new String[]{userID});
	}

	/**
	 * tokenExpiration arrives as text and is stored unchanged, so it must already be in the format
	 * Utils.convertToCal reads in getUser.
	 */
	public synchronized int updateUserTokenInfo(String userID, String accessToken, String refreshToken, String tokenType, String tokenExpiration, String apiToken) {
		// Insertion into database.
		ContentValues values = new ContentValues();
		values.put(KEY_QUSER_ACCESS_TOKEN, accessToken);
		values.put(KEY_QUSER_REFRESH_TOKEN, refreshToken);
		values.put(KEY_QUSER_TOKEN_TYPE, tokenType);
		values.put(KEY_QUSER_TOKEN_EXPIRATION, tokenExpiration);
		values.put(KEY_QUSER_API_TOKEN, apiToken);

		return DB.update(DATABASE_TABLE_QUSER, values,
				KEY_QUSER_USER_ID + "=?", new String[]{userID});
	}

	/**
	 * Reads the definition column, resolves a FILEPATH marker by reading and decrypting the file
	 * of that name, and turns an empty result into null. With no matching row def keeps its
	 * initial "" and null is returned.
	 */
	public String getDefinition(String surveyID) {
		final String[] DEFINITION_KEYS_TO_RETRIEVE = new String[] {KEY_SURVEY_DEFINITION};

		Cursor cursor = DB.query(DATABASE_TABLE_SURVEY, DEFINITION_KEYS_TO_RETRIEVE,
				KEY_SURVEY_SURVEY_ID + "=?", new String[] {surveyID}, null, null, null);

		int definitionIndex = cursor.getColumnIndex(KEY_SURVEY_DEFINITION);


		String def = "";
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				def = cursor.getString(definitionIndex);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			QLog.printError(e);
		} finally {
			cursor.close();

		}

		// If the definition is saved on the file system, we should try to read it in from there
		if (def != null && def.length() != 0 && def.substring(0, 11).equals("FILEPATH://")) {
			// The file opened is named by the surveyID itself, the same name
			// updateSurveyDefinition wrote, not by the text after the marker.
			FileInputStream in = null;
			try {
				in = ctx.openFileInput(surveyID);
				BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in));
				StringBuilder outputstringbuilder = new StringBuilder();

				String line;
				// readLine drops line breaks, so the lines are joined with nothing between them
				// before decryption.
				while ((line = bufferedreader.readLine()) != null) {
					outputstringbuilder.append(line);
				}

				def =  CryptionTools.decrypt(outputstringbuilder.toString());

			} catch (Exception e) {
				QLog.debugLog("Error reading definition from File Path. Returning null");
				QLog.printError(e);
				// A missing or unreadable file, or text that fails to decrypt, yields null.
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Covers both no row found and an empty stored or decrypted value; a null column value
		// passes through as null.
		if ("".equals(def)) {
			QLog.debugLog("Read empty string as survey definition. Returning null");
			return null;
		}

		return def;
	}

	public byte[] storeResponsePayload(String localResponseId, byte[] responsePayload) {
		if (responsePayload == null) {
			return responsePayload;
		}

		if (!writeResponseToFile(localResponseId, responsePayload)) {
			if (writeResponseToFile(localResponseId, responsePayload)) {
				return ("FILEPATH://" + localResponseId).getBytes();
			}

			return responsePayload;
		}

		return ("FILEPATH://" + localResponseId).getBytes();
	}

	/**
	 * Success is judged at the end by comparing the file length on disk with the payload length: a
	 * 1,024-byte payload must leave a 1,024-byte file, otherwise false is returned and
	 * storeResponsePayload retries or falls back.
	 */
	private boolean writeResponseToFile(String localResponseId, byte[] responsePayload) {
		boolean made = false;
		FileOutputStream out = null;

		try {
			// MODE_PRIVATE replaces any existing file of that name, so rewriting the same response
			// does not append to it.
			out = ctx.openFileOutput(localResponseId, Context.MODE_PRIVATE);

			out.write(responsePayload);
			out.flush();
			out.close();

			made = true;
		} catch (Exception e) {
			QLog.printError(e);
		} finally {
			if (out != null) {
				try {
					out.close();
					// Once the file is closed, the length check below decides whether the write succeeded
					made = true;
				}catch (IOException e) {
					QLog.printError(e);
				}
			}
		}

		if (!made || responsePayload.length != ctx.getFileStreamPath(localResponseId).length()) {
			QLog.debugLog("failed to write out response: " + localResponseId);
			QLog.debugLog(responsePayload.toString());
			return false;
		}

		return true;
	}

	public synchronized String getResponsePayload(String payload) {
		if (payload != null && payload.length() != 0 && payload.substring(0, 11).equals("FILEPATH://")) {
			FileInputStream in = null;

			try {
				in = ctx.openFileInput(payload.substring(11));

				BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in));

				StringBuilder outputstringbuilder = new StringBuilder();

				String line;
				while ((line = bufferedreader.readLine()) != null) {
					outputstringbuilder.append(line);
				}

				payload = new String(outputstringbuilder.toString());
			}catch (Exception e) {
				QLog.printError(e);
			}finally {
				if (in != null){
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return payload;
	}


	/**
	 * Removes all the responses from the database for a particular surveyID.
	 * @param surveyID
	 */
	public synchronized void removeResponses(String surveyID) {
		// Does not delete: every response of the survey is marked uploaded, which the unuploaded
		// readers then skip; rows and payload files stay in place.
		ContentValues values = new ContentValues();
		values.put(KEY_RESPONSE_IS_UPLOADED, true);
		DB.update(DATABASE_TABLE_RESPONSE, values, KEY_RESPONSE_SURVEY_ID + "=?",
				new String[]{surveyID});
	}

	/**
	 * Removes the response from the database
	 * @param localResponseID
	 */
	public synchronized void removeResponse(String localResponseID) {
		// The same flag-only removal for one response, matched on localResponseID.
		ContentValues values = new ContentValues();
		values.put(KEY_RESPONSE_IS_UPLOADED, true);
		DB.update(DATABASE_TABLE_RESPONSE, values, KEY_RESPONSE_LOCAL_RESPONSE_ID + "=?",
				new String[]{localResponseID});
	}

	/**
	 * Removes the survey associated with the surveyID from the database
	 * @param surveyID
	 */
	public synchronized void removeSurvey(String surveyID) {
		// Deletes the survey rows outright; the definition file and the survey's responses are
		// left as they are.
		DB.delete(DATABASE_TABLE_SURVEY, KEY_SURVEY_SURVEY_ID + "=?", new String[]{surveyID});
	}

	/**
	 * Removes all surveys and the definition files of downloaded surveys
	 */
	public synchronized void removeAllSurveys() {
		// Surveys are listed before the rows are deleted because the file names come from them;
		// only downloaded surveys have their definition file, named by surveyID, deleted.
		ArrayList<Survey> surveys = getSurveys();
		for (Survey survey : surveys) {
			if (survey.isDownloaded()) {
				ctx.deleteFile(survey.getSurveyID());
			}
		}
		DB.delete(DATABASE_TABLE_SURVEY, null, null);
	}

	/**
	 * Removes the user from the database
	 * @param user
	 */
	public synchronized void removeQUser(QUser user) {
		// Deletes every user row with that username.
		DB.delete(DATABASE_TABLE_QUSER, KEY_QUSER_USERNAME + "=?",
				new String[]{user.getUsername()});
	}

	/**
	 * Removes all data from database and marks all responses as uploaded 
	 */
	public synchronized void removeAllData() {
		// Deletes downloaded surveys' definition files, marks every response uploaded instead of
		// deleting it, and clears the Survey and QUser tables; Contacts and MailingLists are left
		// untouched.
		ArrayList<Survey> surveys = getSurveys();
		for (Survey survey : surveys) {
			if (survey.isDownloaded()) {
				ctx.deleteFile(survey.getSurveyID());
			}
		}
		ContentValues values = new ContentValues();
		values.put(KEY_RESPONSE_IS_UPLOADED, true);
		// A null where clause applies the update to every response row.
		DB.update(DATABASE_TABLE_RESPONSE, values, null, null);
		DB.delete(DATABASE_TABLE_SURVEY, null, null);
		DB.delete(DATABASE_TABLE_QUSER, null, null);
	}

	public boolean isOpen() {
		// False until open() or a helper callback has assigned DB; after that it defers to the
		// wrapper's own isOpen.
		return DB != null && DB.isOpen();
	}

	/**
	 * Retrieves the total count of rows in the selected database tables.
	 *
	 * @param tableFlag bit-representation of table(s) to query from
	 * @return number of rows in requested table(s)
	 */
	public long getTotalRowCount(int tableFlag) {
		// Each set bit adds that table's full row count: TABLE_SURVEY_FLAG | TABLE_QUSER_FLAG (2 |
		// 4 = 6) with 3 surveys and 1 user returns 4, and a flag of 0 returns 0 without querying.
		long count = 0;
		if ((tableFlag & TABLE_RESPONSE_FLAG) != 0) {
			count += DB.queryNumEntries(DATABASE_TABLE_RESPONSE, null, null);
		}

		if ((tableFlag & TABLE_SURVEY_FLAG) != 0) {
			count += DB.queryNumEntries(DATABASE_TABLE_SURVEY, null, null);
		}

		if ((tableFlag & TABLE_QUSER_FLAG) != 0) {
			count += DB.queryNumEntries(DATABASE_TABLE_QUSER, null, null);
		}

		if ((tableFlag & TABLE_CONTACTS_FLAG) != 0) {
			count += DB.queryNumEntries(DATABASE_TABLE_CONTACTS, null, null);
		}

		if ((tableFlag & TABLE_MAILING_LISTS_FLAG) != 0) {
			count += DB.queryNumEntries(DATABASE_TABLE_MAILING_LISTS, null, null);
		}

		return count;
	}

	/**
	 * After the expire date of a response has passed, the response is processed in one of two ways,
	 * depending on the survey's partial data setting:
	 * 1) Partial data kept: the response is converted to a full response
	 * 2) Otherwise: the response is marked as uploaded and will not be saved
	 * This process is done for all surveys that are downloaded on a device
	 *
	 * @return true if expired responses were successfully processed for all surveys
	 */
	public boolean processExpiredResponsesForAllSurveys() {
		// Only surveys with isDownloaded=1 are visited; the return value reflects query and loop
		// failures, and the boolean each per-survey call returns is not checked.
		final String[] KEYS_TO_RETRIEVE = new String[]{KEY_SURVEY_SURVEY_ID};
		Cursor cursor;
		try {
			cursor = DB.query(DATABASE_TABLE_SURVEY, KEYS_TO_RETRIEVE,
					KEY_SURVEY_IS_DOWNLOADED + "=1", null,
					null, null, null);
		} catch (Exception ex) {
			QLog.printError(ex);
			return false;
		}

		int surveyIDIndex = cursor.getColumnIndex(KEY_SURVEY_SURVEY_ID);
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String surveyID = cursor.getString(surveyIDIndex);
				processExpiredResponsesForSurvey(surveyID);
				cursor.moveToNext();
			}
		} catch (Exception ex) {
			QLog.printError(ex);
			return false;
		} finally {
			cursor.close();
		}
		return true;
	}

	/**
	 * After the expire date of a response has passed, the response is processed in one of two ways,
	 * depending on the survey's partial data setting:
	 * 1) Partial data kept: the response is converted to a full response
	 * 2) Otherwise: the response is marked as uploaded and will not be saved
	 * This process is done for a single survey
	 *
	 * @param surveyID
	 * @return true if expired responses were successfully processed for the surveyID
	 */
	public boolean processExpiredResponsesForSurvey(String surveyID) {
		ContentValues values = new ContentValues();
		// Reads the survey's partial-data setting from shared preferences under surveyID plus
		// "PartialData", defaulting to true, through QApplication.context rather than this
		// instance's ctx.
		Context context = QApplication.context;
		SharedPreferences sharedPreferences = context.getSharedPreferences(MainActivity.PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences.getBoolean(surveyID + "PartialData", true)) {
			// Keep case: the expired rows become full responses by setting isPartial to 0.
			values.put(KEY_RESPONSE_IS_PARTIAL, 0);
		} else {
			// Discard case: the expired rows are marked uploaded, so the readers that skip
			// uploaded rows no longer return them.
			values.put(KEY_RESPONSE_IS_UPLOADED, 1);
		}

		try {
			// Changes only this survey's rows not yet uploaded whose expireDate text is below the
			// current time formatted the same way; this is a text comparison, so it follows time
			// order only when the formatted dates sort in time order. Rows with a null expireDate
			// never match, since a comparison with NULL is not true, and isPartial is not part of
			// the filter.
			DB.update(DATABASE_TABLE_RESPONSE, values, KEY_RESPONSE_SURVEY_ID + "=?" + " AND " + KEY_RESPONSE_IS_UPLOADED + "=0" + " AND " + KEY_RESPONSE_EXPIRE_DATE + " < ?",
					new String[]{surveyID, Utils.calToFormattedString(Calendar.getInstance())});
		} catch (Exception ex) {
			QLog.printError(ex);
			return false;
		}
		return true;
	}
}
