/*
 * Binds one contact's call-log entries into rows that show the call type, timing and duration, and
 * adds a day heading above a row when its day label differs from the row before. onBindViewHolder
 * computes the current row's label, and getCategoryForPosition computes the previous row's label
 * with the same Today, Yesterday or dd/MM/yyyy rules. Both use isSameDay in the device's default
 * time zone. Entries of one day are grouped under a single heading only when they sit next to each
 * other in the list. The heading colour comes from the stored "AppTheme" preference, or from the
 * system night mode when no preference is stored.
 */
package com.velvatia.studios.ndial.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallLogsDetails;
import com.velvatia.studios.ndial.modelclasses.CallLogsModelClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

// Shows the call log history of one particular contact, grouped under date headers

public class ParticularCallLogsAdapter extends RecyclerView.Adapter<ParticularCallLogsAdapter.ViewHolder>
{
    /**
     * Serves as the Context for inflating rows and for reading preferences and resources.
     */
    CallLogsDetails callLogsDetails;
    /**
     * Held by reference, and its indices are the adapter positions.
     */
    ArrayList<CallLogsModelClass> callLogsArrayList;

    public ParticularCallLogsAdapter(CallLogsDetails callLogsDetails, ArrayList<CallLogsModelClass> callLogsArrayList)
    {
        this.callLogsDetails=callLogsDetails;
        this.callLogsArrayList=callLogsArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Passing attachToRoot false lets RecyclerView attach the row itself while still using the
        // parent's layout params.
        View view= LayoutInflater.from(callLogsDetails).inflate(R.layout.particular_call_logs_recycler_view_layout,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        CallLogsModelClass callLogsData=callLogsArrayList.get(position);
        holder.bindParticularCallLogsData(callLogsData);

        // The call date field holds the call time as epoch milliseconds. A null item falls back
        // to 0, which is the epoch date in the device time zone. A non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        long logTimeInMillis =(callLogsData!=null)?Long.parseLong(callLogsData.getCallDateMillis()):0;
        Calendar logCalendar=Calendar.getInstance();
        logCalendar.setTimeInMillis(logTimeInMillis);

        // Today is taken at bind time, so a row bound before midnight keeps "Today" until it is
        // bound again.
        Calendar todayCalendar=Calendar.getInstance();

        String category;

        if(isSameDay(logCalendar,todayCalendar))
        {
            category="Today";
        }
        else
        {
            Calendar yesterdayCalendar=Calendar.getInstance();
            // Calendar carries the change across a year boundary. On the first day of a year,
            // subtracting one day gives the last day of the previous year with YEAR lowered by
            // one, so the year plus day-of-year comparison still works.
            yesterdayCalendar.add(Calendar.DAY_OF_YEAR,-1);
            if(isSameDay(logCalendar,yesterdayCalendar))
            {
                category="Yesterday";
            }
            else
            {
                // The label is a zero-padded day, then month, then a four-digit year, separated by
                // slashes.
                category=new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(logCalendar.getTime());
            }
        }

        // Position 0 always gets a heading, and the check short-circuits so index -1 is never
        // read. For example, rows labelled Today, Today, Yesterday get headings only at positions
        // 0 and 2.
        if(position==0||!getCategoryForPosition(callLogsArrayList,position-1).equals(category))
        {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(category);
        }
        else
        {
            // Rows are recycled, so the heading must be hidden explicitly. Otherwise a heading
            // shown by an earlier bind would remain visible.
            holder.header.setVisibility(View.GONE);
        }
    }

    private boolean isSameDay(Calendar cal1,Calendar cal2)
    {
        // Two calendars fall on the same day when both YEAR and DAY_OF_YEAR match. Both calendars
        // come from getInstance and so use the default time zone.
        return (cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR)==cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * This repeats the labelling rules of onBindViewHolder for another index. The two must stay
     * identical, or the equals check that decides whether to show a heading would compare
     * differently built strings.
     */
    private String getCategoryForPosition(List<CallLogsModelClass> callLogsArrayList,int position)
    {
        long logTimeInMillis=Long.parseLong(callLogsArrayList.get(position).getCallDateMillis());

        Calendar logCalendar=Calendar.getInstance();
        logCalendar.setTimeInMillis(logTimeInMillis);

        Calendar todayCalendar=Calendar.getInstance();

        if(isSameDay(logCalendar,todayCalendar))
        {
            return "Today";
        }
        else
        {
            Calendar yesterdayCalendar=Calendar.getInstance();
            yesterdayCalendar.add(Calendar.DAY_OF_YEAR,-1);
            if(isSameDay(logCalendar,yesterdayCalendar))
            {
                return "Yesterday";
            }
            else
            {
                return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(logCalendar.getTime());
            }
        }
    }

    @Override
    public int getItemCount() {
        return callLogsArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout view;
        TextView header;
        TextView callDetails;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            view=itemView.findViewById(R.id.particularCallLogsView);
            header=itemView.findViewById(R.id.particularCallLogsHeaderTextView);
            callDetails=itemView.findViewById(R.id.particularCallLogDetailsTextView);
        }

        public void bindParticularCallLogsData(CallLogsModelClass particularCallLogsData)
        {
            if(particularCallLogsData!=null)
            {
                // Joins call type, last call timing and duration with ", " between them.
                String callDetailsText= particularCallLogsData.getCallType()+", "+particularCallLogsData.getLastCallTiming()+", "+particularCallLogsData.getCallDuration();

                // A stored theme overrides the system setting. "light" gives the light-theme text
                // colour, and any other stored value gives white.
                String appTheme= callLogsDetails.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).getString("AppTheme",null);
                // Masking uiMode keeps only the night-mode bits.
                int nightModeFlags = callLogsDetails.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                if(appTheme!=null)
                {
                    if(appTheme.equals("light"))
                        header.setTextColor(callLogsDetails.getResources().getColor(R.color.light_theme_text_color,null));
                    else
                        header.setTextColor(callLogsDetails.getResources().getColor(R.color.white,null));
                }
                else
                {
                    // With no stored theme, the colour follows the system night mode.
                    if(nightModeFlags==Configuration.UI_MODE_NIGHT_YES)
                        header.setTextColor(callLogsDetails.getResources().getColor(R.color.white,null));
                    else
                        header.setTextColor(callLogsDetails.getResources().getColor(R.color.light_theme_text_color,null));
                }

                // A TextView has to be selected for marquee scrolling to run when its layout
                // enables marquee.
                callDetails.setSelected(true);
                callDetails.setTextColor(callLogsDetails.getResources().getColor(R.color.grey_text_color,null));
                callDetails.setText(callDetailsText);
            }
        }
    }
}
