/*
 * Handles a click in Special's item list by recording the clicked item, rebuilding the list and
 * its adapter, restoring the scroll offset and then selecting the item.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;
import android.widget.AdapterView;

final class SpecialItemClickListener implements AdapterView.OnItemClickListener {
    final Special owner;

    SpecialItemClickListener(Special special) {
        super();
        owner = special;
    }

    @Override
    public final void onItemClick(AdapterView parent, View clickedView, int position, long id) {
        // Captured before setAdapter, which puts the list back at the top; the top of child 0
        // keeps the offset of a partly scrolled row.
        int firstPosition = owner.itemListView.getFirstVisiblePosition();
        int firstTop = owner.itemListView.getChildAt(0).getTop();

        owner.selectedId = ((ListItem) owner.items.get(position)).count;
        ItemListAdapter.showingDialog = true;
        owner.items = owner.loadItems();
        owner.itemAdapter.setItems(owner.items);
        owner.itemListView.setAdapter(owner.itemAdapter);
        // Keep the scroll position after the list is rebuilt
        owner.itemListView.setSelectionFromTop(firstPosition, firstTop);
        Special.selectItem(owner, owner.selectedId);
    }
}
