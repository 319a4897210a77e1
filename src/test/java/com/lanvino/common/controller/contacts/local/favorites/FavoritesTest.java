/*
 * Uses the program's shared settings and favorites API, switching the settings owner to see what
 * each owner sees. Rows added under an owner show only for that owner, while a row added with an
 * empty owner shows for all. The owner is reset after each test so later tests start from the
 * default.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.ui.wizard.WizardActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Favorites as the program keeps them (BriaGraph.favoritesApi): per owner, with rows of the empty owner shared by all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardActivityTest.TestApplication.class)
public class FavoritesTest {

    /**
     * Shared program objects, so any owner change must be undone in tearDown.
     */
    private final Settings settings = BriaGraph.INSTANCE.getSettings();
    private final FavoritesApiImpl favorites = BriaGraph.INSTANCE.getFavoritesApi();

    @After
    public void tearDown() {
        // Restores the empty owner for the tests that follow.
        settings.setOwner(RuntimeEnvironment.getApplication(), "");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Keeps the order the API returns, so the list checks below also check order.
        for (FavoriteDataItem item : favorites.getAllFavoritesByCurrentOwner()) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void favoritesBelongToTheirOwnerAndSharedOnesShowForEveryOwner() {
        settings.setOwner(RuntimeEnvironment.getApplication(), "alice");
        // Contact 7 becomes a favorite of the current owner.
        favorites.ensureInFavorites(7, "Bob");
        favorites.ensureInFavorites(7, "Bob again"); // already a favorite: nothing added
        // The empty second argument gives a shared row, which is why it shows for the other owner
        // below.
        assertTrue(favorites.addFavorite(new FavoriteDataItem(9, "", "Help desk", null, 0, null, 0)));
        assertEquals(List.of("Bob", "Help desk"), names());
        assertTrue(favorites.isContactFavoriteByCurrentOwner(7));

        settings.setOwner(RuntimeEnvironment.getApplication(), "carol");
        assertEquals(List.of("Help desk"), names());
        assertFalse(favorites.isContactFavoriteByCurrentOwner(7));
        // Another owner cannot remove the first owner's favorite; false means nothing was removed.
        assertFalse(favorites.removeFavorite(7));

        settings.setOwner(RuntimeEnvironment.getApplication(), "alice");
        // Back under the first owner the removal succeeds, leaving only the shared row.
        assertTrue(favorites.removeFavorite(7));
        assertEquals(List.of("Help desk"), names());
        // An empty array changes nothing, so the update reports false.
        assertFalse(favorites.updateFavorites(new FavoriteDataItem[0]));
    }
}
