/*
 * Shows one row per audio route choice (an icon and a name) in a RecyclerView and turns a tap into
 * a route change on the running CallService. Each row is inflated from audio_type_layout and
 * filled by the holder's bindAudioTypeData. Row text is coloured from the "AppTheme" value in the
 * NDialSettingsPage preferences, or from the system night mode when no value is stored. Taps act
 * only while CallService.getInstance() returns an instance; otherwise they do nothing.
 */
package com.velvatia.studios.ndial.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.modelclasses.AudioTypeModelClass;
import com.velvatia.studios.ndial.services.CallService;

import java.util.ArrayList;

//This adapter adapts the data of the audio types in a recyclerview

public class AudioTypeAdapter extends RecyclerView.Adapter<AudioTypeAdapter.ViewHolder> {
    /**
     * These are the backing rows, read by position in onBindViewHolder and counted by
     * getItemCount. The adapter holds the caller's list reference, so changes to that list need a
     * matching notify call.
     */
    ArrayList<AudioTypeModelClass> audioTypeModelArrayList;
    /**
     * Used to inflate rows and to read colours, resources and preferences while binding.
     */
    Context context;
    public AudioTypeAdapter(ArrayList<AudioTypeModelClass> audioTypeModelArrayList, Context context) {
        this.audioTypeModelArrayList = audioTypeModelArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public AudioTypeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).
                inflate(R.layout.audio_type_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AudioTypeAdapter.ViewHolder holder, int position) {
        holder.bindAudioTypeData(audioTypeModelArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return audioTypeModelArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout callAudioTypeButton;
        ImageButton audioTypeIcon;
        TextView audioTypeName;

        public ViewHolder(View itemView) {
            super(itemView);

            callAudioTypeButton = itemView.findViewById(R.id.callAudioTypeButton);
            audioTypeIcon = itemView.findViewById(R.id.audioTypeIconImageButton);
            audioTypeName = itemView.findViewById(R.id.audioTypeTextView);
        }

        /**
         * Binding only goes ahead when the adapter's list is non-null. The click listener is set
         * again on every bind, so a recycled row acts on the name it shows now.
         */
        public void bindAudioTypeData(AudioTypeModelClass audioTypeModelClass) {
            if(audioTypeModelArrayList != null) {
                audioTypeIcon.setImageResource(audioTypeModelClass.getAudioTypeIcon());
                audioTypeName.setText(audioTypeModelClass.getAudioTypeName());

                // The route is picked from the displayed name, not from the model. "Speaker" and
                // "Earpiece" must match exactly, and any other name diverts audio to Bluetooth.
                // After the switch, the picker is hidden and this row's icon is tinted with the
                // app theme colour.
                callAudioTypeButton.setOnClickListener(view -> {
                    if(audioTypeName.getText() != null) {
                        // A Speaker tap with no CallService instance fails this test and then the
                        // Earpiece test. It ends in the last branch, whose own null check makes it
                        // do nothing.
                        if (audioTypeName.getText().equals("Speaker")
                                && CallService.getInstance() != null) {
                            CallService.getInstance().putOnSpeaker();
                            CallService.getInstance().hideAudioTypeView();
                            audioTypeIcon.setColorFilter(context.getResources().getColor(R.color.app_theme_color, null), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        } else if(audioTypeName.getText().equals("Earpiece")) {
                            if (CallService.getInstance() != null) {
                                CallService.getInstance().removeFromSpeaker();
                                CallService.getInstance().hideAudioTypeView();
                                audioTypeIcon.setColorFilter(context.getResources().getColor(R.color.app_theme_color, null), android.graphics.PorterDuff.Mode.SRC_ATOP);
                            }
                        } else {
                            if(CallService.getInstance() != null) {
                                CallService.getInstance().divertCallAudioToBluetooth();
                                CallService.getInstance().hideAudioTypeView();
                                audioTypeIcon.setColorFilter(context.getResources().getColor(R.color.app_theme_color, null), android.graphics.PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    }
                });

                String currentAppTheme;
                SharedPreferences preferences = context.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);

                //method to check if it's the device's dark/light mode
                int uiMode = context.getResources().getConfiguration().uiMode;
                // Masking keeps only the night bits of uiMode, so other flags in it, such as the
                // UI type, don't affect the comparison.
                int currentThemeMode = uiMode & Configuration.UI_MODE_NIGHT_MASK;
                boolean isDarkMode = (currentThemeMode == Configuration.UI_MODE_NIGHT_YES);

                currentAppTheme = preferences.getString("AppTheme", null);
                int whiteColor = context.getResources().getColor(R.color.white, null);
                int lightThemeTextColor = context.getResources().getColor(R.color.light_theme_text_color, null);

                // A stored "light" gives the light text colour, and any other stored value gives
                // white. When nothing is stored, white is used only in system dark mode.
                if(currentAppTheme != null) {
                    if(currentAppTheme.equals("light")) {
                        audioTypeName.setTextColor(lightThemeTextColor);
                    } else {
                        audioTypeName.setTextColor(whiteColor);
                    }
                } else {
                    if(isDarkMode) {
                        audioTypeName.setTextColor(whiteColor);
                    } else {
                        audioTypeName.setTextColor(lightThemeTextColor);
                    }
                }
            }
        }
    }
}
