/*
 * Checks the string key-value store kept in the guard_db database. A read stores its default when
 * the key is absent, writes replace the old value, and values outlive the in-memory cache.
 * forgetStore uses reflection to clear the static store, the string cache and the SDK's own
 * reference. The next call then reopens the database file as a new process would.
 */
package lansavan.cd.sdk.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import lansavan.cd.sdk.SdkTestBase;

import org.junit.Before;
import org.junit.Test;

public class KeyValueStoreTest extends SdkTestBase {
    /** Forgets the store and its cache, as a new process would; the database file stays. */
    private void forgetStore() throws Exception {
        for (String name : new String[] {"mSqliteCenter", "mStringCache"}) {
            Field f = SqliteCenter.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field f = sdk.getClass().getDeclaredField("mSqliteCenter");
        f.setAccessible(true);
        f.set(sdk, null);
    }

    @Before
    public void freshStore() throws Exception {
        forgetStore();
    }

    @Test
    public void valuesAndDefaultsAreStoredAndOutliveTheCache() throws Exception {
        assertEquals("first", sdk.GetString("nick", "first"));
        // The first read stored first as the value, so a different default later is ignored.
        assertEquals("first", sdk.GetString("nick", "second"));
        sdk.SetString("coins", "5");
        sdk.SetString("coins", "6");
        forgetStore();
        assertEquals("first", sdk.GetString("nick", "third"));
        // The second write replaced the first, and the value is read back from the file because
        // the cache was dropped.
        assertEquals("6", sdk.GetString("coins", "0"));
    }

    /** A value the database can't hand back in one read answers the default and keeps its row. */
    @Test
    public void aFailedReadKeepsTheStoredValue() throws Exception {
        // 3 << 20 is 3,145,728 characters of x.
        sdk.SetString("save", new String(new char[3 << 20]).replace('\0', 'x'));
        forgetStore();
        assertEquals("none", sdk.GetString("save", "none"));
        // Opens the file directly and asks only for the length, so the check never reads the whole
        // value. The row is intact, so the failed read did not overwrite it with the default.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("guard_db").getPath(), null, 0);
             Cursor row = db.rawQuery("SELECT length(dict_value) FROM guards WHERE dict_key = ?", new String[] {"save"})) {
            assertTrue(row.moveToNext());
            assertEquals(3 << 20, row.getInt(0));
        }
    }
}
