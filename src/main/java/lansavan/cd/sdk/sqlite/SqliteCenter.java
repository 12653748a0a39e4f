/*
 * Stores string key/value pairs in the table guards of the SQLite database guard_db, with a static
 * HashMap cache in front of it. The constructor is private, so callers obtain the single instance
 * through CreateSqliteCenter, which also creates the cache that getValue and setValue use.
 * getValue reads the cache first, then the database, and writes the default when no row exists.
 * setValue replaces the row and updates the cache only when the write succeeds. Each database
 * helper opens and closes the database within the call.
 */
package lansavan.cd.sdk.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SqliteCenter extends SQLiteOpenHelper {
    /**
     * Query projection that selects only the value column.
     */
    private String[] mSqlValueString = {"dict_value"};
    /**
     * Process-wide cache holding the last value read or written for each key.
     */
    private static Map<String, String> mStringCache;
    private static SqliteCenter mSqliteCenter;

    private SqliteCenter(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
        // The table is created here rather than in onCreate, which opens the database as soon as
        // the instance is built.
        initTable();
    }

    public static SqliteCenter CreateSqliteCenter(Context context) {
        // The context is used only on the first call; later calls return the existing instance.
        if (mSqliteCenter == null) {
            mSqliteCenter = new SqliteCenter(context, "guard_db", null,  1);
        }
        if (mStringCache == null) {
            mStringCache = new HashMap<>();
        }
        return mSqliteCenter;
    }

    public String getValue(String key, String defaultID) {
        try {
            // A cache hit returns without touching the database.
            if (mStringCache.containsKey(key)) {
                return mStringCache.get(key);
            }
            //Get the one from sql cursor
            String valueInfo = getValueFromDB(key);
            // The literal "ErrorInfo" marks a missing row; a stored value equal to it reads as
            // missing and gets overwritten by the default. A read error (null) keeps the row.
            if (valueInfo == null) return defaultID;
            // Example: key "lang" with no row makes getValueFromDB return "ErrorInfo"; setValue
            // then stores the default, and the default is returned. The next call is served from
            // the cache.
            if (!TextUtils.equals(valueInfo, "ErrorInfo")) {
                mStringCache.put(key, valueInfo);
                return valueInfo;
            }
            else if (setValue(key, defaultID)){
                mStringCache.put(key, defaultID);
            }
            return defaultID;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when the try block throws, for example when the cache has not been created.
        return defaultID;
    }

    public boolean setValue(String key, String value) {
        // The cache changes only after a successful write, so a failed write leaves it as it was
        // and returns false.
        if (replaceValueToDB(key, value)) {
            if (mStringCache.containsKey(key)) {
                mStringCache.remove(key);
            }
            mStringCache.put(key, value);
            return true;
        } else {
            return false;
        }
    }

    /*replace record with value only be called by setValue
     * @return bool
     */
    private boolean replaceValueToDB(String key, String value) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("dict_key", key);
            values.put("dict_value", value);
            // replaceOrThrow inserts or replaces the row. Because dict_key is the primary key, an
            // existing row for the key is overwritten, and any failure throws into the catch
            // below.
            db.replaceOrThrow("guards", null, values);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
        return false;
    }

    /*getter data from sql only be called by getValue
     * @return stored value, "ErrorInfo" when missing, or null on error
     */
    private String getValueFromDB(String key) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            db = this.getReadableDatabase();
            // Builds "dict_key = ?", with the key bound as an argument rather than placed in the
            // SQL text.
            String selection = String.format("%s = ?", "dict_key");
            String[] selectionArgs = {key};
            cursor = db.query("guards",
                    mSqlValueString, selection, selectionArgs, null, null, null);
            String value = "ErrorInfo";
            // dict_key is the primary key, so at most one row matches. Its value is cached and
            // returned on the first pass.
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndexOrThrow("dict_value");
                if (index >= 0) {
                    value = cursor.getString(index);
                    mStringCache.put(key, value);
                    return value;
                }
            }
            // No matching row leaves the "ErrorInfo" marker that getValue checks for.
            return value;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (null != cursor) cursor.close();
            if (null != db) db.close();
        }
        // Reached only after an exception; getValue then returns the default without writing it.
        return null;
    }

    /*Init table when it is new */
    private void initTable(){
        SQLiteDatabase db = null;
        try{
            db = this.getWritableDatabase();
            // "if not exists" leaves an existing table and its rows untouched when this runs on
            // later launches.
            db.execSQL(SqliteDefine.kTableInitSql);
            db.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (db != null) db.close();
        }
    }

    /**
     * The schema comes from initTable, so this method does nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * The database is opened at version 1, and no upgrade steps are defined.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
