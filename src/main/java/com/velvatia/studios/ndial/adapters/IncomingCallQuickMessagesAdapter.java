/*
 * Shows the canned reply texts as a list on the incoming call screen and sends the tapped text
 * through IncomingCall.sendQuickMessageThenEndCall. Each row's text comes from the model at bind
 * time, and its click listener is replaced on every bind.
 */
package com.velvatia.studios.ndial.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.handlingcalls.IncomingCall;
import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;

import java.util.ArrayList;

public class IncomingCallQuickMessagesAdapter extends RecyclerView.Adapter<IncomingCallQuickMessagesAdapter.ViewHolder>
{
    /**
     * The activity is used both for inflation and as the target of the send-and-end call.
     */
    IncomingCall incomingCall;
    ArrayList<QuickMessagesModelClass>quickMessages;

    public IncomingCallQuickMessagesAdapter(IncomingCall incomingCall, ArrayList<QuickMessagesModelClass> quickMessages) {
        this.incomingCall = incomingCall;
        this.quickMessages = quickMessages;
    }

    @NonNull
    @Override
    public IncomingCallQuickMessagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(incomingCall).inflate(R.layout.incoming_call_quick_messages_recycler_items,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull IncomingCallQuickMessagesAdapter.ViewHolder holder, int position) {

        // Positions index straight into the list, so the list and any change notifications must
        // stay in step.
        holder.bindIncomingQuickMessagesData(quickMessages.get(position));
    }

    @Override
    public int getItemCount() {

        return quickMessages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView incomingQuickMessage;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            incomingQuickMessage = itemView.findViewById(R.id.incomingCallQuickMessageButton);
        }


        public void bindIncomingQuickMessagesData(QuickMessagesModelClass quickMessagesModel)
        {
            // With a null model the row keeps the text and listener from any earlier bind.
            if(quickMessagesModel !=null)
            {
                incomingQuickMessage.setText(quickMessagesModel.getQuickMessage());

                // The listener reads the text back from the TextView rather than from the model,
                // so the message sent is exactly the text shown when tapped.
                incomingQuickMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        //Send quick message to caller and then end the call...
                        incomingCall.sendQuickMessageThenEndCall(incomingQuickMessage.getText().toString());

                    }
                });

            }
        }
    }
}
