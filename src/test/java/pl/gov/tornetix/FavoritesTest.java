package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import pl.gov.tornetix.pages.FavoritesPage;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /** Terespol, Kukuryki (trucks only) and Slawatycze are favourites; cars are shown. */
    private static FavoritesPage openFavorites(MainActivity main) {
        AppHost.listRows(main);
        Content content = TheApplication.getApplication().getContent();
        for (String id : new String[] {"1", "2", "3"}) {
            content.toggleFavorite(id);
        }
        AppHost.sideMenu(main, R.id.menu_btn_favorites);
        FavoritesPage page = (FavoritesPage) AppHost.page(main);
        AppHost.waitFor(() -> ((ListView) page.getView().findViewById(R.id.list_view)).getChildCount() == 4);
        return page;
    }

    private static MainActivity start() {
        AppHost.returningUser("en", Content.Country.UKRAINA, 0);
        return AppHost.launch().get();
    }

    private static List<String> favorites() {
        return TheApplication.getApplication().getContent().getFavorites();
    }

    @Test
    public void favouritesShowTheirQueuesAndEditModeRemovesWithConfirmation() {
        MainActivity main = start();
        FavoritesPage page = openFavorites(main);
        ListView list = page.getView().findViewById(R.id.list_view);
        List<String> rows = AppHost.rows(list);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("Terespol – Brest \\| \\d+:\\d\\d"));
        assertEquals("Favourites", ((TextView) main.findViewById(R.id.top_bar_title)).getText().toString());

        AppHost.click(main.findViewById(R.id.top_bar_options_icon));
        View row = AppHost.row(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkpoint_handle_btn).getVisibility());
        AppHost.click(row.findViewById(R.id.checkpoint_remove_btn));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove Terespol – Brest from favourites?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("2", "3"), favorites());
        assertEquals(1, AppHost.rows(list).size());
    }

    @Test
    public void positionsOfTheShownListReachTheRightFavourite() {
        MainActivity main = start();
        FavoritesPage page = openFavorites(main);
        // Shown: Terespol (0) and Slawatycze (1); Kukuryki is filtered out for cars. The drag-sort
        // list hands its drop over as positions of the shown list.
        page.drop(1, 0);
        assertEquals(Arrays.asList("3", "1", "2"), favorites());
        page.onRemoveItemClicked(0);
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove Slawatycze – Domachevo from favourites?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("1", "2"), favorites());
    }
}
