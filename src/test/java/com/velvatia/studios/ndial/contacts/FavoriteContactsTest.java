/*
 * Robolectric tests that drive the FavoriteContacts screen end to end. Contacts are seeded through
 * ContactsKit and NDialStart, and the screen is opened with ContactsKit.open. The grid's rendered
 * name labels are read back through names, and clicks on item buttons are checked against the next
 * started activity intent or the shadow TelecomManager's outgoing calls. Each test starts with
 * ContactsKit.fresh so state from other tests does not leak in. SIM count and SIM preference keys
 * are set before any call button is clicked.
 */
package com.velvatia.studios.ndial.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteContactsTest {

    /**
     * Waits up to 5000 ms until the adapter exists and there is one laid-out child per adapter
     * item, so a list read right after a filter change is complete. It then collects each child's
     * name label in on-screen order.
     */
    private static List<String> names(GridView grid) {
        NDialStart.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount(), 5000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.favoriteContactsNameTextView)).getText().toString());
        }
        return names;
    }

    @Test
    public void gridShowsStarredUnblockedContactsFiltersOpensAndCalls() {
        // Ben, asha and Carl are added with the last argument true, and Dan through
        // NDialStart.addContact. Carl is then blacklisted by his number, so the expected grid
        // holds only asha and Ben.
        ContactsKit.fresh();
        ContactsKit.add("Ben", "Cole", "+15550111", null, true);
        ContactsKit.add("asha", "Rao", "+15550100", null, true);
        ContactsKit.add("Carl", "Dunn", "+15550133", null, true);
        NDialStart.addContact("Dan", "Eve", "+15550144");
        new BlacklistDatabase(NDialStart.application()).addToBlacklist(new BlacklistModelClass("b1", "Carl Dunn", "+15550133"));
        ShadowTelecomManager telecom = ContactsKit.sims(1);
        ContactsKit.settings().edit().putString("setSimAlwaysAsk", "true").commit(); // one SIM: the call goes out on it

        FavoriteContacts favorites = ContactsKit.open(FavoriteContacts.class, new Intent());
        GridView grid = favorites.findViewById(R.id.favoriteContactsGridView);
        // Lowercase "asha" comes before "Ben", so the ordering ignores case. A plain String
        // compare would put "Ben" first, because 'B' is 66 and 'a' is 97.
        assertEquals(List.of("asha", "Ben"), names(grid));
        favorites.findViewById(R.id.favoriteContactsSearchButton).performClick();
        EditText search = favorites.findViewById(R.id.favoriteContactsSearchEditText);
        // "0111" matches only Ben's number +15550111, so the filter searches numbers. "ASH" then
        // matches only "asha", so name matching ignores case.
        search.setText("0111");
        assertEquals(List.of("Ben"), names(grid));
        search.setText("ASH");
        assertEquals(List.of("asha"), names(grid));

        // After the "ASH" filter the first child is asha, so both the opened contact and the
        // dialed number are +15550100. The item button passes the contact under the "contactsData"
        // extra.
        grid.getChildAt(0).findViewById(R.id.favoriteContactsGridViewItemButton).performClick();
        NewContactsModelClass opened = shadowOf(favorites).getNextStartedActivity().getParcelableExtra("contactsData");
        assertEquals("+15550100", opened.getContactPhoneNumber());
        grid.getChildAt(0).findViewById(R.id.favoriteContactsCallButton).performClick();
        assertEquals("+15550100", telecom.getOnlyOutgoingCall().address.getSchemeSpecificPart());

        // With Favourites as the start page, Recents still opens.
        ContactsKit.settings().edit().putString("DefaultFavorites", "true").commit();
        // The intent recorded by the click is launched through NDialStart.start. isFinishing being
        // false means the started screen stayed up instead of handing off at once.
        favorites.findViewById(R.id.favoriteContactsRecentButton).performClick();
        assertFalse(NDialStart.start(shadowOf(favorites).getNextStartedActivity()).isFinishing());
    }

    @Test
    public void callButtonWithTwoSimsAndNoSimSettingOffersTheSimChoice() {
        // Cy is starred but has no last name and no number, so it still appears after Asha. With
        // two SIMs and no SIM setting, the first call button opens a DualSimDialog instead of
        // calling.
        ContactsKit.fresh();
        ContactsKit.add("Asha", "Rao", "+15550100", null, true);
        ContactsKit.add("Cy", null, null, null, true);
        ShadowTelecomManager telecom = ContactsKit.sims(2);
        GridView grid = ContactsKit.open(FavoriteContacts.class, new Intent()).findViewById(R.id.favoriteContactsGridView);
        assertEquals(List.of("Asha", "Cy"), names(grid));

        grid.getChildAt(0).findViewById(R.id.favoriteContactsCallButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With a SIM default set, no SIM prompt stands in the way. The empty outgoing-call list
        // therefore comes from Cy having no number, and the earlier DualSimDialog placed no call
        // either.
        ContactsKit.settings().edit().putString("setSimOneDefault", "true").commit();
        grid.getChildAt(1).findViewById(R.id.favoriteContactsCallButton).performClick(); // no number: nothing to dial
        assertTrue(telecom.getAllOutgoingCalls().isEmpty());
    }
}
