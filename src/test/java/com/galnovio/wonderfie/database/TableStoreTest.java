/*
 * Exercises the table store base class with a small notes table: creating the table once by its
 * stored version, then inserting, counting, deleting and querying rows through DatabaseHelper's
 * static and instance helpers.
 */
package com.galnovio.wonderfie.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableStoreTest {

    /** A table store as the app writes them: onInit creates or upgrades its table by version. */
    static final class NoteStore extends DatabaseHelper {
        /**
         * Counts how often onInit really created the table; it is static and shared, so the test
         * resets it first.
         */
        static int creations;

        @Override
        protected void onInit() {
            // The version stored for the table gates the create, so a later store finds 100 and
            // skips it.
            if (getVersion("note_mstr") < 100) {
                execute("create table note_mstr (note_seq integer primary key autoincrement, note_text varchar)");
                setVersion(100, "note_mstr");
                creations++;
            }
        }
    }

    private static void insertNote(String text) {
        ContentValues values = new ContentValues();
        values.put("note_text", text);
        DatabaseHelper.insert("note_mstr", values);
    }

    @Test
    public void aStoreCreatesItsTableOnceAndQueriesIt() {
        NoteStore.creations = 0;
        NoteStore store = new NoteStore();
        // The second store runs onInit again but finds version 100, so creations stays 1.
        new NoteStore();
        assertEquals(1, NoteStore.creations);
        assertEquals(100, DatabaseHelper.getVersion("note_mstr"));

        insertNote("a");
        insertNote("b");
        ContentValues values = new ContentValues();
        values.put("note_text", "c");
        // With true the new row's id comes back: a and b took 1 and 2, so c gets 3.
        assertEquals(3, DatabaseHelper.insertAndGetId("note_mstr", values, true, "note_seq"));
        // Only b and c sort after a, giving 2.
        assertEquals(2, store.count2("note_mstr", "note_text>?", new String[] {"a"}));

        DatabaseHelper.delete2("note_mstr", "note_text=?", new String[] {"b"});
        Cursor cursor = store.query("note_mstr", "note_text", null, null);
        assertEquals(2, cursor.getCount());
        cursor.close();
        // Deleting b leaves two rows, and the highest seq is still 3, from c.
        assertEquals(3, DatabaseHelper.queryMaxValue("note_mstr", "note_seq"));
    }

    @Test
    public void insertAndGetIdGivesMinusOneWhenNotAskedAndAnEmptyTableHasMaxZero() {
        NoteStore store = new NoteStore();
        // On the empty table the highest seq comes back as 0.
        assertEquals(0, DatabaseHelper.queryMaxValue("note_mstr", "note_seq"));
        ContentValues values = new ContentValues();
        values.put("note_text", "x");
        // With false no id is returned, only -1, yet the row is still inserted, as the count of 1
        // shows.
        assertEquals(-1, DatabaseHelper.insertAndGetId("note_mstr", values, false, "note_seq"));
        assertEquals(1, store.count2("note_mstr", null, null));
    }
}
