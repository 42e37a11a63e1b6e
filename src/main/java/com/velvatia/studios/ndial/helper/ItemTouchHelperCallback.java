package com.velvatia.studios.ndial.helper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.adapters.QuickMessagesAdapter;

/**
 * Reorders the quick responses by dragging. A swipe puts the row back and acts as a tap on its
 * icon, so it removes only as the icon does. Drags are started by hand through
 * QuickMessages.onStartDrag, so a long press starts none.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final QuickMessagesAdapter quickMessagesAdapter;

    public ItemTouchHelperCallback(QuickMessagesAdapter quickMessagesAdapter) {
        this.quickMessagesAdapter = quickMessagesAdapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        quickMessagesAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        quickMessagesAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
        viewHolder.itemView.findViewById(R.id.quickMessagesIcon).performClick();
    }
}
