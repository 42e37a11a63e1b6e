/*
 * Exercises the block-list screen opened from the live Contacts screen. The test lists the numbers
 * already blocked, picks unblocked contacts to block, then unblocks some of them. After each
 * change it checks both the BlacklistDatabase entries and the names shown by the Contacts screen
 * once it has been recreated. The helpers read row text through ContactsKit.rows and
 * ContactsKit.text.
 */
package com.velvatia.studios.ndial.contacts;

import static com.velvatia.studios.ndial.contacts.ContactsKit.rows;
import static com.velvatia.studios.ndial.contacts.ContactsKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockedContactsTest {

    /**
     * Collects the name text of every row in the given list, in row order.
     */
    private static List<String> names(BlockedContacts screen, int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(screen.findViewById(listId))) {
            names.add(text(row, R.id.blockedContactsPersonNameTextView));
        }
        return names;
    }

    /**
     * Flattens each stored entry to "name|number", in the order getBlacklistedContacts returns
     * them, so a whole table can be compared in one assertion.
     */
    private static List<String> stored() {
        List<String> entries = new ArrayList<>();
        for (BlacklistModelClass entry : new BlacklistDatabase(NDialStart.application()).getBlacklistedContacts()) {
            entries.add(entry.getContactName() + "|" + entry.getContactNumber());
        }
        return entries;
    }

    /** Opens the block list from the live contacts screen, as its button does. */
    private static BlockedContacts openFromContacts() {
        Contacts contacts = Contacts.getInstance();
        rows(contacts.findViewById(R.id.contactsRecyclerView));
        contacts.findViewById(R.id.blocklistContactsButton).performClick();
        // Starts the block list with the exact intent the Contacts screen fired from its button.
        return ContactsKit.open(BlockedContacts.class, shadowOf(contacts).getNextStartedActivity());
    }

    /** The names the contacts screen shows once the block list has recreated it. */
    private static List<String> contactsShown(Contacts before) {
        // Waits up to 5000 ms until Contacts.getInstance() is no longer the instance captured
        // before the change, then reads the rows of that new instance.
        NDialStart.idleUntil(() -> Contacts.getInstance() != before, 5000);
        List<String> names = new ArrayList<>();
        for (View row : rows(Contacts.getInstance().findViewById(R.id.contactsRecyclerView))) {
            names.add(text(row, R.id.contactsNameTextView));
        }
        return names;
    }

    @Test
    public void blockingAndUnblockingTheSelectedContacts() {
        ContactsKit.fresh();
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addContact("Ben", "Cole", "+15550111");
        // Carl has no last name, so his row shows just "Carl".
        NDialStart.addContact("Carl", null, "+15550133");
        BlacklistDatabase blacklist = new BlacklistDatabase(NDialStart.application());
        blacklist.addToBlacklist(new BlacklistModelClass("d1", "Dora Fox", "+15550155"));
        // Ben is already blocked, so the candidate list below offers only Asha and Carl. Blocked
        // rows appear in insertion order: Dora, then Ben.
        blacklist.addToBlacklist(new BlacklistModelClass("b1", "Ben Cole", "+15550111"));
        ContactsKit.open(Contacts.class, new Intent());

        BlockedContacts blocked = openFromContacts();
        assertEquals(List.of("Dora Fox", "Ben Cole"), names(blocked, R.id.blockedContactsRecyclerView));
        blocked.findViewById(R.id.blockedContactsOpenContactsToBlockButton).performClick();
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.addingBlockedContactsView).getVisibility());
        assertEquals(List.of("Asha Rao", "Carl"), names(blocked, R.id.toBeBlockedContactsRecyclerView));
        RecyclerView toBlock = blocked.findViewById(R.id.toBeBlockedContactsRecyclerView);
        // Selects both candidates, Asha at row 0 and Carl at row 1, before confirming.
        toBlock.getChildAt(0).findViewById(R.id.blockedContactsRecyclerItemsLinearLayoutView).performClick();
        toBlock.getChildAt(1).findViewById(R.id.blockedContactsRecyclerItemsLinearLayoutView).performClick();
        Contacts before = Contacts.getInstance();
        blocked.findViewById(R.id.blockedContactsAddContactsToBlockListButton).performClick();

        // New entries are appended after the existing ones. The two new entries must also get
        // different unique ids.
        assertEquals(List.of("Dora Fox|+15550155", "Ben Cole|+15550111", "Asha Rao|+15550100", "Carl|+15550133"), stored());
        List<BlacklistModelClass> entries = new BlacklistDatabase(NDialStart.application()).getBlacklistedContacts();
        assertNotEquals(entries.get(2).getBlacklistUniqueId(), entries.get(3).getBlacklistUniqueId());
        // Every stored contact is now blocked, so the recreated contacts list is expected to be
        // empty.
        assertEquals(List.of(), contactsShown(before));

        blocked = openFromContacts();
        RecyclerView blockedList = blocked.findViewById(R.id.blockedContactsRecyclerView);
        // Rows 1 and 2 are Ben and Asha. Unblocking them leaves Dora and Carl stored and brings
        // Asha and Ben back to the contacts list.
        rows(blockedList).get(1).findViewById(R.id.blockedContactsRecyclerItemsLinearLayoutView).performClick();
        rows(blockedList).get(2).findViewById(R.id.blockedContactsRecyclerItemsLinearLayoutView).performClick();
        before = Contacts.getInstance();
        blocked.findViewById(R.id.blockedContactsUnblockButton).performClick();
        assertEquals(List.of("Dora Fox|+15550155", "Carl|+15550133"), stored());
        assertEquals(List.of("Asha Rao", "Ben Cole"), contactsShown(before));
    }
}
