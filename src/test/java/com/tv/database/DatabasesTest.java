/*
 * Checks the three SQLite helpers directly on the Robolectric application context. Channels are
 * saved by id, updated in place and walked among radio rows; settings keep the default given on
 * the first read of a missing key; downloads are keyed by program id, and the incomplete ones are
 * listed. Each test opens its helper, expecting open() to return 0, and closes it at the end.
 */
package com.tv.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static void save(TvDatabase db, String id, String name, String type) {
        db.saveChannel(id, name, "http://u/" + id, "hls", "logo", "white", "0", "", "60", "60", "0",
                "all", "g", "", "", "", "slogan", type);
    }

    @Test
    public void tvDatabaseSavesUpdatesAndWalksChannels() {
        TvDatabase db = new TvDatabase(context);
        assertEquals(0, db.open());
        assertFalse(db.hasSavedConfig(context));
        save(db, "r1", "One", "radio");
        save(db, "t1", "Tv", "tv");
        save(db, "r2", "Two", "radio");
        // Saving r1 again updates its row: a find still returns one row, now named "One again",
        // and its row keeps its place before r2.
        save(db, "r1", "One again", "radio");
        assertTrue(db.hasSavedConfig(context));

        Cursor one = db.findChannelById("r1");
        assertEquals(1, one.getCount());
        assertEquals("One again", one.getString(2));
        // Column 0 is the row id that the next and previous walks take; column 1 is the channel
        // id.
        String rowId = one.getString(0);
        one.close();

        // Next from r1 skips the tv row t1 saved between them and lands on r2.
        Cursor next = db.getNextRadioChannel(rowId);
        assertTrue(next.moveToFirst());
        assertEquals("r2", next.getString(1));
        Cursor previous = db.getPreviousRadioChannel(next.getString(0));
        assertTrue(previous.moveToFirst());
        assertEquals("r1", previous.getString(1));
        // Previous from the first radio row is empty, so the walk does not wrap at this level.
        assertEquals(0, db.getPreviousRadioChannel(rowId).getCount());
        assertEquals(0, db.findChannelById("missing").getCount());
        db.close();
    }

    @Test
    public void settingsStoreTheDefaultOfAMissingKeyAndUpdate() {
        SettingsDatabase db = new SettingsDatabase(context);
        assertEquals(0, db.open());
        // A missing key stores the given default, so the second read with a different default
        // still returns "first".
        assertEquals("first", db.getSetting("key", "first"));
        assertEquals("first", db.getSetting("key", "second"));
        db.setSetting(context, "key", "third");
        // A key wrapped in double quotes reads the same row as the bare key, so "\"key\"" finds
        // "key".
        assertEquals("third", db.getSetting("\"key\"", "other"));
        db.setSetting(context, "\"quoted\"", "set");
        assertEquals("set", db.getSetting("\"quoted\"", "other"));
        db.close();
    }

    @Test
    public void downloadsUpdateByProgramIdAndListIncompleteOnes() {
        DownloadsDatabase db = new DownloadsDatabase(context);
        assertEquals(0, db.open());
        // A first save returns a positive id; saving again with program p1 returns -1 yet updates
        // the title to A2, as the incomplete listing below shows.
        assertTrue(db.saveDownload("d", "http://x/a.m3u8", "A", false, "p1", "c") > 0);
        assertEquals(-1, db.saveDownload("d", "http://x/a.m3u8", "A2", false, "p1", "c"));
        db.saveDownload("d", "http://x/b.m3u8", "B", true, "p2", "c");
        Cursor incomplete = db.getIncompleteDownloads();
        // The B download was saved as complete, so only A2 is listed.
        assertEquals(1, incomplete.getCount());
        incomplete.moveToFirst();
        assertEquals("A2", incomplete.getString(3));
        // Marking by URL changes exactly one row, after which no incomplete download remains.
        assertEquals(1, db.markDownloadComplete("http://x/a.m3u8"));
        assertEquals(0, db.getIncompleteDownloads().getCount());
        db.close();
    }
}
