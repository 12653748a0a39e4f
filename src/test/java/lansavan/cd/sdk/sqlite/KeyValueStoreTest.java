package lansavan.cd.sdk.sqlite;

import static org.junit.Assert.assertEquals;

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
        assertEquals("first", sdk.GetString("nick", "second"));
        sdk.SetString("coins", "5");
        sdk.SetString("coins", "6");
        forgetStore();
        assertEquals("first", sdk.GetString("nick", "third"));
        assertEquals("6", sdk.GetString("coins", "0"));
    }
}
