/*
 * Shows the pool of quick messages that can be added to the active responses, reusing the
 * quick-message row layout. Tapping a row's icon, while areQuickResponsesMoreThanFour() returns
 * false, passes the message text to addItemToResponses and then removes the row from this list.
 * When that method returns true, the tap does nothing.
 */
package com.velvatia.studios.ndial.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.QuickMessages;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;

import java.util.ArrayList;

public class QuickMessagesOptionsAdapter extends RecyclerView.Adapter<QuickMessagesOptionsAdapter.ViewHolder> {

    QuickMessages quickMessages;
    ArrayList<QuickMessagesModelClass> quickMessagesModelArrayList;

    public QuickMessagesOptionsAdapter(QuickMessages quickMessages,ArrayList<QuickMessagesModelClass> quickMessagesModelArrayList) {
        this.quickMessages = quickMessages;
        this.quickMessagesModelArrayList = quickMessagesModelArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(quickMessages).inflate(R.layout.quick_responses_recycler_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        QuickMessagesModelClass quickMessagesModelClass = quickMessagesModelArrayList.get(position);
        holder.bindQuickMessagesData(quickMessagesModelClass, position);
    }

    @Override
    public int getItemCount() {
        return quickMessagesModelArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView quickMessageTextView;
        ImageButton quickMessageIcon;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            quickMessageTextView = itemView.findViewById(R.id.quickMessagesTextView);
            quickMessageIcon = itemView.findViewById(R.id.quickMessagesIcon);
        }

        /**
         * The click listener keeps this bind-time position for the removal.
         */
        public void bindQuickMessagesData(QuickMessagesModelClass quickMessagesModelClass, int position) {
            if (quickMessagesModelClass != null) {
                quickMessageTextView.setText(quickMessagesModelClass.getQuickMessage());
                quickMessageIcon.setImageResource(quickMessagesModelClass.getIcon());
                quickMessageIcon.setOnClickListener(view -> {
                    // This gate is checked on each tap, so the limit applies to the response count
                    // at that moment.
                    if(!quickMessages.areQuickResponsesMoreThanFour())
                    {
                        // The text is added to the responses before the row is removed here.
                        quickMessages.addItemToResponses(quickMessagesModelClass.getQuickMessage());
                        quickMessagesModelArrayList.remove(position);
                        notifyItemRemoved(position);
                        // Rebinds the rows after the removed one so that their captured positions
                        // match their new indices.
                        notifyItemRangeChanged(position, quickMessagesModelArrayList.size());
                    }
                });
            }
        }
    }
}
