/*
 * Shows the active quick messages, each with its text and an icon, and switches the icon's
 * behaviour on QuickMessages.isAllowedToEditResponses(). In edit mode, tapping the icon removes
 * the row and passes its text to addResponsesToExcuses, but never removes the last message.
 * Outside edit mode, pressing the icon asks OnStartDragListener to begin a drag. onItemMove and
 * onItemDismiss reorder or remove entries directly in the shared list and then notify the adapter.
 */
package com.velvatia.studios.ndial.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.QuickMessages;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;

import java.util.ArrayList;
import java.util.Collections;

public class QuickMessagesAdapter extends RecyclerView.Adapter<QuickMessagesAdapter.ViewHolder>
{
    private final QuickMessages quickMessages;
    private final ArrayList<QuickMessagesModelClass> quickMessagesModelArrayList;
    /**
     * Receives the pressed row's holder so that a drag can begin from it.
     */
    private final OnStartDragListener dragStartListener;

    public QuickMessagesAdapter(QuickMessages quickMessages,ArrayList<QuickMessagesModelClass> quickMessagesModelArrayList , OnStartDragListener dragStartListener)
    {
        this.quickMessages=quickMessages;
        this.quickMessagesModelArrayList=quickMessagesModelArrayList;
        this.dragStartListener=dragStartListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view= LayoutInflater.from(quickMessages).inflate(R.layout.quick_responses_recycler_item_view,parent,false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        QuickMessagesModelClass quickMessagesModelClass=quickMessagesModelArrayList.get(position);
        holder.bindQuickMessagesData(quickMessagesModelClass,position);
    }

    @Override
    public int getItemCount()
    {
        return quickMessagesModelArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView quickMessageTextView;
        ImageButton quickMessageIcon;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            quickMessageTextView=itemView.findViewById(R.id.quickMessagesTextView);
            quickMessageIcon=itemView.findViewById(R.id.quickMessagesIcon);

            // Touching the icon starts a drag to reorder items when not in edit mode
            quickMessageIcon.setOnTouchListener((view, motionEvent) ->
            {
                // Only the initial press starts a drag, so reordering begins as soon as the icon
                // is touched.
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN)
                {
                    if (!quickMessages.isAllowedToEditResponses()) {
                        dragStartListener.onStartDrag(ViewHolder.this);
                    }
                }
                // Returning false leaves the event unconsumed, so the view still handles it and
                // the edit-mode click listener can fire.
                return false;
            });
        }

        /**
         * The listener set here captures this bind-time position. Rebinding the following rows
         * after a removal keeps those captured positions current.
         */
        public void bindQuickMessagesData(QuickMessagesModelClass quickMessagesModelClass, int position) {
            if(quickMessagesModelClass!=null)
            {
                quickMessageTextView.setText(quickMessagesModelClass.getQuickMessage());
                quickMessageIcon.setImageResource(quickMessagesModelClass.getIcon());
                quickMessageIcon.setOnClickListener(view->{

                    if(quickMessages.isAllowedToEditResponses())
                    {
                        // Requiring more than one entry keeps at least one message in the list.
                        // When only one remains, a toast explains why nothing is removed.
                        if(quickMessagesModelArrayList != null && quickMessagesModelArrayList.size()>1)
                        {
                            quickMessagesModelArrayList.remove(position);
                            notifyItemRemoved(position);
                            // Rebinds every row from the removed index to the end so their
                            // captured positions shift down. For example, removing index 1 of 4
                            // rebinds the former rows 2 and 3 as 1 and 2.
                            notifyItemRangeChanged(position,quickMessagesModelArrayList.size());

                            // The removed text is handed back to QuickMessages after the row is
                            // gone.
                            quickMessages.addResponsesToExcuses(quickMessagesModelClass.getQuickMessage());
                        }
                        else
                        {
                            Toast.makeText(quickMessages,"You cannot remove all quick messages!",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    public interface OnStartDragListener
    {
        // Called to start dragging the given ViewHolder
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Adjacent swaps move one item and shift the items between by one place. For example, moving
     * from 1 to 3 in [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B].
     */
    public void onItemMove(int fromPosition, int toPosition) {
        // swapping the items in the list
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(quickMessagesModelArrayList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(quickMessagesModelArrayList, i, i - 1);
            }
        }

        // notifying the item is moved here
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Unlike the edit-mode tap, this removes the entry with no minimum-count check and without
     * calling addResponsesToExcuses.
     */
    public void onItemDismiss(int position) {
        quickMessagesModelArrayList.remove(position);
        notifyItemRemoved(position);
    }
}
