/*
 * Exposes a local SQLite database of cards, decorations, assets and challenges through Android's
 * content provider interface. A static UriMatcher maps four exact content URIs to int codes. The
 * query, insert, update, delete and bulkInsert methods switch on that code to pick a table, and
 * throw IllegalArgumentException for any other URI. The inner helper builds the current schema on
 * a fresh install and migrates older databases step by step. Inserts, deletes and updates notify
 * the content resolver so that cursors registered on the queried URI can refresh, while bulkInsert
 * upserts a whole batch inside one transaction.
 */
package eu.talrelor.xmastree.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import util.Logger;
import eu.talrelor.xmastree.MyApp;

public class MyContentProvider extends ContentProvider {


    /**
     * Created in onCreate; every data method opens its database through it, so all of them depend
     * on onCreate having run first.
     */
    private DatabaseHelper dbHelper;
    /**
     * Holds the writable database last fetched by an insert helper or bulkInsert; query, update
     * and delete use local variables instead.
     */
    private SQLiteDatabase database;
    /**
     * Built once when the class loads. It reads AUTHORITY and the match codes declared further
     * down, which are compile-time constants and so are already set at this point.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * Registers each table name as a path with no wildcard, so only the bare table URI matches. A
     * row URI such as .../card/42 gets NO_MATCH, and every dispatcher throws for it.
     */
    private static UriMatcher buildUriMatcher()  {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, "card", CARD);
        uriMatcher.addURI(AUTHORITY, "decoration", DECORATION);
        uriMatcher.addURI(AUTHORITY, "asset", ASSET);
        uriMatcher.addURI(AUTHORITY, "challenge", CHALLENGE);

        return uriMatcher;
    }


    private static final String AUTHORITY = "eu.talrelor.xmastree.provider.MyContentProvider";
    /**
     * Match codes returned by uriMatcher; every switch below depends on these four values being
     * distinct.
     */
    private static final int CARD = 2;
    private static final int DECORATION = 3;
    private static final int ASSET = 4;
    private static final int CHALLENGE = 5;



    public static final Uri cardUri = Uri.parse("content://" + AUTHORITY + "/card");
    public static final Uri decorationUri = Uri.parse("content://" + AUTHORITY + "/decoration");
    public static final Uri assetUri = Uri.parse("content://" + AUTHORITY + "/asset");
    public static final Uri challengeUri = Uri.parse("content://" + AUTHORITY + "/challenge");

    /**
     * Names every column of the card table as onCreate builds it, though in a different order.
     * Passed as a projection, it makes the cursor's column order follow this array rather than the
     * table.
     */
    public static final String[] cardColumns = {"_id", "userid",
            "rating", "backgroundlayer0",
            "backgroundlayer1", "width", "height",
            "lastmodified", "needsync", "snowing",
            "draft", "lightcolor", "hasWindows",
            "inspiration", "submittername", "submittedImageBlobKey",
            "downloads", "submittedInspirational", "wasInspirational",
            "inspirationCopyId", "season", "isLandscape",
            "featured"};


    /**
     * Same names, in the same order, as the decoration table built in onCreate.
     */
    public static final String[] DecorationColumns = {"_id", "userid", "cardid",
            "decorationtype", "xcoord", "ycoord",
            "width", "height", "scale",
            "rotation", "zdepth", "imageresource",
            "text", "fontnumber", "color",
            "strokewidth", "strokecolor", "shadowlayerradius",
            "shadowlayercolor", "shadowlayeroffsetx", "shadowlayeroffsety",
            "locked", "mirrored", "showonlystroke",
            "warpmode", "decorationid"};


    /**
     * Same names, in the same order, as the asset table built in onCreate.
     */
    public static final String[] AssetColumns = {"_id", "name", "uploader",
            "category", "priority", "imgformat",
            "blobkey", "ar", "type",
            "visible", "isBonus", "snowing",
            "hasWindows", "isReward", "isUnlocked",
            "versionrequired"};

    /**
     * Same names, in the same order, as the challenge table built in onCreate.
     */
    public static final String[] ChallengeColumns = {"_id", "name", "bg",
            "tree", "decorations", "appv"};

    /**
     * Opens the cardcreator_db file and keeps its schema in step with DATABASE_VERSION.
     * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when the
     * stored version is lower. Both happen on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes the next open run onUpgrade with the stored version as
         * oldVersion. A new upgrade step and the matching onCreate change are both needed.
         */
        private static final int DATABASE_VERSION = 22;

        public DatabaseHelper(Context context) {
            super(context, "cardcreator_db", null, DATABASE_VERSION);
        }

        /**
         * Builds the whole current schema in one pass for a fresh install, so none of the
         * onUpgrade steps run for it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // card uses INTEGER PRIMARY KEY without AUTOINCREMENT, so _id is the rowid, and an id
            // freed by deleting the highest row can be handed out again. bulkInsert matches cards
            // on a caller-supplied _id.
            db.execSQL( "CREATE TABLE IF NOT EXISTS card (_id INTEGER PRIMARY KEY NOT NULL," +
                    "userid TEXT," +
                    "rating INTEGER," +
                    "backgroundlayer0 TEXT," +
                    "backgroundlayer1 TEXT," +
                    "width INTEGER," +
                    "height INTEGER," +
                    "lastmodified INTEGER," +
                    "needsync INTEGER," +
                    "snowing INTEGER," +
                    "draft INTEGER," +
                    "lightcolor INTEGER," +
                    " hasWindows INTEGER," +
                    " inspiration INTEGER," +
                    " submittedImageBlobKey TEXT," +
                    " inspirationCopyId INTEGER," +
                    " submittedInspirational INTEGER," +
                    " downloads INTEGER," +
                    " wasInspirational INTEGER," +
                    " season INTEGER," +
                    " submittername TEXT," +
                    " isLandscape INTEGER," +
                    " featured INTEGER)");


            // decorationid is UNIQUE, so a second plain insert with the same value fails;
            // bulkInsert avoids this by trying an update on decorationid first.
            db.execSQL( "CREATE TABLE IF NOT EXISTS decoration (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "userid TEXT," +
                    "cardid INTEGER NOT NULL," +
                    "decorationtype INTEGER NOT NULL," +
                    "xcoord INTEGER," +
                    "ycoord INTEGER," +
                    "width INTEGER," +
                    "height INTEGER," +
                    "scale FLOAT," +
                    "rotation FLOAT," +
                    "zdepth INTEGER," +
                    "imageresource TEXT," +
                    "text TEXT," +
                    "fontnumber INTEGER," +
                    "color INTEGER," +
                    "strokewidth FLOAT," +
                    "strokecolor INTEGER," +
                    "shadowlayerradius FLOAT," +
                    "shadowlayercolor INTEGER," +
                    "shadowlayeroffsetx INTEGER," +
                    "shadowlayeroffsety INTEGER," +
                    "locked INTEGER," +
                    "mirrored INTEGER," +
                    "showonlystroke INTEGER," +
                    "warpmode INTEGER," +
                    "decorationid INTEGER UNIQUE)");

            // name is UNIQUE NOT NULL in both asset and challenge, and it is the key that
            // bulkInsert upserts these two tables on.
            db.execSQL( "CREATE TABLE IF NOT EXISTS asset (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "name TEXT UNIQUE NOT NULL," +
                    "uploader TEXT," +
                    "category INTEGER," +
                    "priority INTEGER," +
                    "imgformat TEXT," +
                    "blobkey TEXT," +
                    "ar FLOAT," +
                    "type INTEGER," +
                    "visible INTEGER," +
                    "isBonus INTEGER," +
                    "snowing INTEGER," +
                    "hasWindows INTEGER,"+
                    "isReward INTEGER,"+
                    "isUnlocked INTEGER,"+
                    "versionrequired INTEGER"+
                    ")");


            db.execSQL( "CREATE TABLE IF NOT EXISTS challenge (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "name TEXT UNIQUE NOT NULL," +
                    "bg TEXT," +
                    "tree TEXT," +
                    "decorations TEXT," +
                    "appv INTEGER)");

            // Speeds up lookups of all decorations belonging to one card; the version 17 upgrade
            // step creates the same index on older databases.
            db.execSQL("CREATE INDEX cardid_index on decoration(cardid)");


        }

        /**
         * Each step runs when the upgrade crosses its version, that is when oldVersion < N <=
         * newVersion, and the steps sit in ascending order. For example, an upgrade from 10 to 22
         * runs the steps for 11 through 22 in turn, while 21 to 22 runs only the last one. Most
         * steps catch SQLException, record it with Crashlytics, pass it to MyApp.trackEvent and
         * carry on, so a failing statement does not stop the later steps.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Logger.log("onUpgrade() oldversion " + oldVersion + " newVersion " + newVersion);

            // Creates asset with every current column. On databases that take this step, the later
            // ALTERs that add asset columns find those columns already present, throw, and land in
            // their catch blocks.
            if(oldVersion < 7 && newVersion >= 7){
                Logger.log("Creating asset db..");
                db.execSQL( "CREATE TABLE IF NOT EXISTS asset (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "name TEXT UNIQUE NOT NULL," +
                        "uploader TEXT," +
                        "category INTEGER," +
                        "priority INTEGER," +
                        "imgformat TEXT," +
                        "blobkey TEXT," +
                        "ar FLOAT," +
                        "type INTEGER," +
                        "visible INTEGER," +
                        "isBonus INTEGER," +
                        "snowing INTEGER," +
                        "hasWindows INTEGER,"+
                        "isReward INTEGER,"+
                        "isUnlocked INTEGER,"+
                        "versionrequired INTEGER"+
                        ")");
            }

            // Both ALTERs share one try, so if isBonus throws, visible is never attempted. Rows
            // that exist before this step read visible as 1.
            if(oldVersion < 8 && newVersion >= 8){
                try {
                    db.execSQL("ALTER TABLE asset ADD COLUMN isBonus INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE asset ADD COLUMN visible INTEGER DEFAULT 1");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            // This ALTER has no catch, so an SQLException here propagates to the caller that
            // opened the database, and the stored version is not advanced.
            if(oldVersion < 11 && newVersion >= 11){
                db.execSQL("ALTER TABLE card ADD COLUMN inspiration INTEGER DEFAULT 0");
                Logger.log("onUpgrade() - adding column inspiration");
            }

            // Adds submittername with the INTEGER type and default 0, whereas onCreate declares it
            // TEXT.
            if(oldVersion < 12 && newVersion >= 12){
                try {
                    db.execSQL("ALTER TABLE card ADD COLUMN submittername INTEGER DEFAULT 0");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            if(oldVersion < 13 && newVersion >= 13){
                try {
                    db.execSQL("ALTER TABLE card ADD COLUMN submittedImageBlobKey TEXT");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            if(oldVersion < 14 && newVersion >= 14){
                try {
                    db.execSQL("ALTER TABLE card ADD COLUMN inspirationCopyId INTEGER DEFAULT 0");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            // Three columns share one try; the first to throw skips those after it.
            if(oldVersion < 15 && newVersion >= 15){
                try {
                    db.execSQL("ALTER TABLE card ADD COLUMN downloads INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE card ADD COLUMN submittedInspirational INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE card ADD COLUMN wasInspirational INTEGER DEFAULT 0");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            if(oldVersion < 16 && newVersion >= 16){
                try {
                    db.execSQL("ALTER TABLE asset ADD COLUMN versionrequired INTEGER DEFAULT 0");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            // Creates the same index that onCreate builds; databases created at version 17 or
            // later never reach this step.
            if(oldVersion < 17 && newVersion >= 17){
                try {
                    db.execSQL("CREATE INDEX cardid_index on decoration(cardid)");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            // featured is added only if the season ALTER succeeds, because both share one try.
            if(oldVersion < 18 && newVersion >= 18){
                try {
                    db.execSQL("ALTER TABLE card ADD COLUMN season INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE card ADD COLUMN featured INTEGER DEFAULT 0");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }

            }

            if(oldVersion < 19 && newVersion >= 19){
                try {
                    db.execSQL("ALTER TABLE card ADD COLUMN isLandscape INTEGER DEFAULT 0");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            // IF NOT EXISTS turns this into a no-op when the table is already there.
            if(oldVersion < 20 && newVersion >= 20) {
                Logger.log("Creating challenge db..");
                db.execSQL("CREATE TABLE IF NOT EXISTS challenge (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "name TEXT UNIQUE NOT NULL," +
                        "bg TEXT," +
                        "tree TEXT," +
                        "decorations TEXT," +
                        "appv INTEGER)");
            }

            if(oldVersion < 21 && newVersion >= 21){
                Logger.log("Adding asset snowing field");
                // The three ALTERs share one try, so the first that throws skips the rest. The
                // card column comes first: an asset table made by the version 7 step already has
                // the asset columns.
                try {
                    db.execSQL("ALTER TABLE card ADD COLUMN hasWindows INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE asset ADD COLUMN snowing INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE asset ADD COLUMN hasWindows INTEGER DEFAULT 0");
                } catch(SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

            // isReward defaults to 0 and isUnlocked to 1, so existing asset rows read as
            // non-reward and unlocked after this step.
            if(oldVersion < 22 && newVersion >= 22){
                Logger.log("Adding asset ASSETS_IS_REWARD and ASSETS_IS_UNLOCKED field");
                try {
                    db.execSQL("ALTER TABLE asset ADD COLUMN isReward INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE asset ADD COLUMN isUnlocked INTEGER DEFAULT 1");
                } catch (SQLException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MyApp.trackEvent("Error", "SQL", e.getMessage(), 1);
                }
            }

        }
    }

    /**
     * Only builds the helper; the database file is opened, and created or upgraded, lazily on the
     * first data call. Returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Picks the table from the URI's match code and passes projection, selection, arguments and
     * sort order through unchanged. For example, a query on cardUri with selection "_id=?" and
     * argument "42" reaches queryCard and returns card 42's row, if there is one. An unmatched URI
     * throws before the database is touched.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int match = uriMatcher.match(uri);

        switch(match)  {
            case CARD:
                cursor = queryCard(uri, projection, selection, selectionArgs,sortOrder);
                break;
            case DECORATION:
                cursor = queryDecoration(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case ASSET:
                cursor = queryAsset(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case CHALLENGE:
                cursor = queryChallenge(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }


        return cursor;
    }

    /**
     * Returns null for every URI, matched or not.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Dispatches to the per-table insert helper, which returns the new row's URI or throws
     * SQLException when the insert fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        int match = uriMatcher.match(uri);

        switch(match)  {
            case CARD:
                resultUri = insertCard(uri, values);
                break;
            case DECORATION:
                resultUri = insertDecoration(uri, values);
                break;
            case ASSET:
                resultUri = insertAsset(uri, values);
                break;
            case CHALLENGE:
                resultUri = insertChallenge(uri, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return resultUri;
    }

    /**
     * Deletes the rows that match selection in the matched table and returns how many were
     * removed; a null selection deletes every row. The writable database is opened before
     * matching, so an unknown URI still opens it before throwing. Observers of the request URI are
     * notified with syncToNetwork set to false, even when nothing was deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        switch(match)  {
            case CARD:
                deleted = sqlDB.delete("card", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            case DECORATION:
                deleted = sqlDB.delete("decoration", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            case ASSET:
                deleted = sqlDB.delete("asset", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            case CHALLENGE:
                deleted = sqlDB.delete("challenge", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return deleted;
    }

    /**
     * Runs one update on the matched table and returns the number of rows changed. Unlike delete,
     * the notification is sent once after the switch and asks for network sync. It fires even when
     * no row changed, but not for an unknown URI, which throws first.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        SQLiteDatabase sqlDatabase = dbHelper.getWritableDatabase();


        int updated = 0;
        int match = uriMatcher.match(uri);
        switch(match)  {
            case CARD:
                updated = sqlDatabase.update("card", values, selection, selectionArgs);
                break;
            case DECORATION:
                updated = sqlDatabase.update("decoration", values, selection, selectionArgs);
                break;
            case ASSET:
                updated = sqlDatabase.update("asset", values, selection, selectionArgs);
                break;
            case CHALLENGE:
                updated = sqlDatabase.update("challenge", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null, true);
        return updated;
    }

    /**
     * Each query helper follows the same steps: a query builder over one table, a readable
     * database, no grouping, having or limit, then a notification URI on the cursor. Registering
     * the request URI makes the cursor observe that URI and its descendants. So an insert's
     * notification on a row URI such as .../card/42 also reaches cursors opened on cardUri.
     */
    private Cursor queryCard(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        SQLiteDatabase sqlDatabase = dbHelper.getReadableDatabase();

        queryBuilder.setTables("card");
        Cursor cursor = queryBuilder.query(sqlDatabase, projection, selection, selectionArgs,
                null, null, sortOrder, null);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Same steps as queryCard, over the decoration table.
     */
    private Cursor queryDecoration(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        SQLiteDatabase sqlDatabase = dbHelper.getReadableDatabase();

        queryBuilder.setTables("decoration");
        Cursor cursor =    queryBuilder.query(sqlDatabase, projection, selection, selectionArgs,
                null, null, sortOrder, null);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Same steps as queryCard, over the asset table.
     */
    private Cursor queryAsset(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        SQLiteDatabase sqlDatabase = dbHelper.getReadableDatabase();

        queryBuilder.setTables("asset");
        Cursor cursor = queryBuilder.query(sqlDatabase, projection, selection, selectionArgs,
                null, null, sortOrder, null);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;

    }

    /**
     * Same steps as queryCard, over the challenge table.
     */
    private Cursor queryChallenge(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        SQLiteDatabase sqlDatabase = dbHelper.getReadableDatabase();

        queryBuilder.setTables("challenge");
        Cursor cursor = queryBuilder.query(sqlDatabase, projection, selection, selectionArgs,
                null, null, sortOrder, null);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;

    }

    /**
     * Inserts one row and, on success, returns cardUri with the new row id appended, after
     * notifying observers of that URI; for example, rowId 42 gives .../card/42.
     * SQLiteDatabase.insert returns -1 on failure, such as a constraint violation. That value
     * fails the rowId > 0 test and raises SQLException naming the request URI.
     */
    private Uri insertCard(Uri uri, ContentValues values) {
        database = dbHelper.getWritableDatabase();
        long rowId = database.insert("card", "", values);

        if(rowId > 0) {
            Uri rowUri = ContentUris.appendId(cardUri.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Fails and throws when decorationid duplicates an existing row, because that column is
     * UNIQUE. It also fails when cardid or decorationtype is missing, because both are NOT NULL
     * with no default.
     */
    private Uri insertDecoration(Uri uri, ContentValues values) {
        database = dbHelper.getWritableDatabase();
        long rowId = database.insert("decoration", "", values);

        if(rowId > 0) {
            Uri rowUri = ContentUris.appendId(decorationUri.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Throws when name is missing or already present, because asset.name is UNIQUE NOT NULL;
     * bulkInsert is the path that updates an existing name instead.
     */
    private Uri insertAsset(Uri uri, ContentValues values) {
        database = dbHelper.getWritableDatabase();
        long rowId = database.insert("asset", "", values);

        if(rowId > 0) {
            Uri rowUri = ContentUris.appendId(assetUri.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Throws when name is missing or already present, because challenge.name is UNIQUE NOT NULL;
     * bulkInsert updates an existing name instead.
     */
    private Uri insertChallenge(Uri uri, ContentValues values) {
        database = dbHelper.getWritableDatabase();
        long rowId = database.insert("challenge", "", values);

        if(rowId > 0) {
            Uri rowUri = ContentUris.appendId(challengeUri.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }


    /**
     * Upserts each ContentValues in turn: it first updates the rows whose key column equals the
     * entry's key value, and inserts only when no row matched. The key is decorationid for
     * decorations, _id for cards, and name for assets and challenges. The result counts entries
     * processed, not rows inserted, so three entries of which one updates an existing decoration
     * and two are new still return 3. This method sends no change notification itself.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {

        int i = 0;
        // Opened before matching, as in delete, and stored in the shared field.
        database = dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);

        switch(match)  {
            case DECORATION:

                // One transaction covers the whole batch. An exception from any entry skips
                // setTransactionSuccessful, so endTransaction rolls back every entry and the
                // exception leaves this method.
                database.beginTransaction();
                try {
                    for (ContentValues values : valuesArray) {
                        int updateCount = database.update("decoration", values,
                                "decorationid=?",
                                new String[] {values.getAsString("decorationid") });
                        if (updateCount == 0) {
                            // The return value is ignored: an insert that fails returns -1 without
                            // throwing, and the entry is still counted in i.
                            database.insert("decoration", "", values);
                        }
                        i++;
                    }
                    database.setTransactionSuccessful();
                }
                finally    {
                    database.endTransaction();
                }
                break;
            case CARD:
                database.beginTransaction();
                try {
                    // Matches on the caller's _id; the update also writes _id from values, so the
                    // key stays the same.
                    for (ContentValues values : valuesArray) {
                        int updateCount = database.update("card", values,
                                "_id=?",
                                new String[] {values.getAsString("_id") });
                        if (updateCount == 0) {
                            database.insert("card", "", values);
                        }
                        i++;
                    }
                    database.setTransactionSuccessful();
                }
                finally    {
                    database.endTransaction();
                }

                break;
            case ASSET:
                database.beginTransaction();
                try {
                    // Matching on name means an entry with a new name is inserted as a new row
                    // rather than replacing an older asset.
                    for (ContentValues values : valuesArray) {
                        int updateCount = database.update("asset", values,
                                "name=?",
                                new String[] {values.getAsString("name") });
                        if (updateCount == 0) {
                            database.insert("asset", "", values);
                        }
                        i++;
                    }
                    database.setTransactionSuccessful();
                }
                finally    {
                    database.endTransaction();
                }

                break;

            case CHALLENGE:
                database.beginTransaction();
                try {
                    // Same upsert by name as for assets, over the challenge table.
                    for (ContentValues values : valuesArray) {
                        int updateCount = database.update("challenge", values,
                                "name=?",
                                new String[] {values.getAsString("name") });
                        if (updateCount == 0) {
                            database.insert("challenge", "", values);
                        }
                        i++;
                    }
                    database.setTransactionSuccessful();
                }
                finally    {
                    database.endTransaction();
                }

                break;
            default:
                // Any other URI throws after the writable database has been opened and before any
                // transaction starts.
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        // Equals valuesArray.length once every entry has run; an empty array returns 0 after
        // committing an empty transaction.
        return i;
    }
}
