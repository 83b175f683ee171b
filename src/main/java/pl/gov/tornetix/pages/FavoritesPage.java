/*
 * Lists the user's favourite checkpoints with drag-to-reorder, an edit mode toggled from the top
 * bar and closed by Back, and removal confirmed through a message box. The list itself comes from
 * CheckpointListPage. This subclass supplies the favourites as content, registers itself as the
 * drop listener and maps each list position to an index in the stored favourites before changing
 * them. A removal spans two calls: onRemoveItemClicked remembers the position and opens the
 * dialog, and onDialogEvent removes the item when the positive button arrives.
 */
package pl.gov.tornetix.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import pl.gov.tornetix.R;
import pl.gov.tornetix.model.CheckpointDef;
import pl.evtario.lib.MessageBox;

public class FavoritesPage extends CheckpointListPage implements DragSortListView.DropListener {

    public static final String TAG = "CheckpointsPage";

    /**
     * List position awaiting removal confirmation. It is written before the dialog opens and read
     * when the dialog answers, so it is saved in onSaveInstanceState and restored in onCreate.
     */
    private int tmpItemToRemove;

    public static FavoritesPage newInstance() {
        FavoritesPage ret = new FavoritesPage();
        Bundle args = new Bundle();
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            tmpItemToRemove = savedInstanceState.getInt("tmpItemToRemove");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        // Registering here lets drop() receive the list's reorder gestures.
        listView.setDropListener(this);

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("tmpItemToRemove", tmpItemToRemove);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupTopbar() {
        theActivity.setTopBarFavoritesTitle();
    }

    @Override
    protected List<CheckpointDef> getListContent() {
        // Favourites are kept as an ordered list of ids, and the checkpoints to display are looked
        // up from them.
        ArrayList<String> ids = theContent.getFavorites();
        return theContent.getCheckpointByIds(ids);
    }

    @Override
    protected boolean shouldShowFlags() {
        return true;
    }

    @Override
    protected String getEmptyListInfo() {
        return getString(R.string.no_favorites);
    }

    @Override
    protected boolean isOverscrollEnabled() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // In edit mode Back only leaves edit mode and consumes the event instead of navigating
        // away.
        if (editMode) {
            toggleEditMode();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onTopBarClick(View view) {
        // Only the options icon toggles edit mode; clicks on other top bar views go to the base
        // class.
        if (view.getId() == R.id.top_bar_options_icon) {
            toggleEditMode();
            return true;
        }
        return super.onTopBarClick(view);
    }

    /**
     * The list shows only the favourites open for the current type and direction, so a list
     * position is mapped to the favourites through the crossing shown there.
     */
    private int favoriteIndex(int position) {
        return theContent.getFavorites().indexOf(listAdapter.getItem(position).getId());
    }

    @Override
    public void drop(int from, int to) {
        // Both positions are translated before the move, while the adapter still shows the old
        // order. For example, if the rows show stored indices 0, 2 and 3, dropping row 2 onto row
        // 0 moves stored index 3 to index 0.
        if (from != to) {
            theContent.moveFavorite(favoriteIndex(from), favoriteIndex(to));
            refreshScreen();
        }
    }

    @Override
    public void onRemoveItemClicked(int position) {
        CheckpointDef checkpoint = theContent.getFavoriteCheckpoint(favoriteIndex(position));
        // Only the list position is kept; it is mapped to a favourite index again when the user
        // confirms.
        tmpItemToRemove = position;
        MessageBox.show(theActivity, R.id.MESSAGEBOX_FAVORITE_REMOVE, null,
                getString(R.string.remove_favorite_confirm, checkpoint.getName()), getString(R.string.yes),
                getString(R.string.no));
    }

    @Override
    public boolean onDialogEvent(DialogFragment dialog, int dialogId, int buttonId) {
        if (dialogId == R.id.MESSAGEBOX_FAVORITE_REMOVE) {
            // Any other button closes the dialog with no change, but the event still counts as
            // handled for this dialog id.
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                theContent.removeFavoriteAtPosition(favoriteIndex(tmpItemToRemove));
                // After a removal, the widgets and this list are refreshed so the item disappears
                // from both.
                theApp.updateWidgets();
                refreshScreen();
            }
            return true;
        }
        // Returning false leaves dialogs with other ids to other handlers.
        return false;
    }

}
