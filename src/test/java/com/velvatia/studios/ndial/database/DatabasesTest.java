/*
 * Checks the blacklist and quick-notes stores on the Robolectric application context. The
 * blacklist keeps duplicate rows in the order they were added and drops every row of one id
 * together. Quick notes are appended, rewritten by contact number and listed in the order they
 * were written.
 */
package com.velvatia.studios.ndial.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;
import com.velvatia.studios.ndial.modelclasses.QuickNotesModelClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void blacklistAddsListsAndRemovesEveryRowOfAnId() {
        BlacklistDatabase blacklist = new BlacklistDatabase(context);
        blacklist.addToBlacklist(new BlacklistModelClass("7", "Ann Lee", "5550100"));
        // A second identical row for id 7 is kept, so the list holds three rows and one removal
        // has to clear both.
        blacklist.addToBlacklist(new BlacklistModelClass("7", "Ann Lee", "5550100"));
        blacklist.addToBlacklist(new BlacklistModelClass("9", "Bo Ray", "5550199"));

        ArrayList<BlacklistModelClass> stored = blacklist.getBlacklistedContacts();
        assertEquals(3, stored.size());
        // Index 2 is the last row added, so the listing keeps insertion order.
        assertEquals("Bo Ray", stored.get(2).getContactName());
        assertEquals("5550199", stored.get(2).getContactNumber());

        // Removing id 7 takes both of its rows and leaves only the row for id 9.
        blacklist.removeFromBlacklist("7");
        stored = blacklist.getBlacklistedContacts();
        assertEquals(1, stored.size());
        assertEquals("9", stored.get(0).getBlacklistUniqueId());
    }

    @Test
    public void quickNotesAreWrittenUpdatedByNumberAndListed() {
        QuickNotesDatabase notes = new QuickNotesDatabase(context);
        // The notes store starts empty, so the later size of 2 counts only the two writes below.
        assertTrue(notes.getQuickNotesFromDatabase().isEmpty());
        notes.writeQuickNotesToDatabase(new QuickNotesModelClass("5550100", "call back"));
        notes.writeQuickNotesToDatabase(new QuickNotesModelClass("5550199", "birthday"));

        // The note is found by contact number; the note for 5550199 keeps its text, and the list
        // keeps its order.
        notes.updateQuickNote("5550100", "called");

        ArrayList<QuickNotesModelClass> stored = notes.getQuickNotesFromDatabase();
        assertEquals(2, stored.size());
        QuickNotesModelClass first = stored.get(0);
        assertEquals("5550100", first.getContactNumber());
        assertEquals("called", first.getQuickNote());
        assertEquals("birthday", stored.get(1).getQuickNote());
    }
}
