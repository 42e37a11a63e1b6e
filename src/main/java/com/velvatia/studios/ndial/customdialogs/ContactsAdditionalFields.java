/*
 * Bottom-anchored dialog that lists optional contact fields (additional mobile, email, work, note,
 * birthday, address, relationship), which the user taps to show or hide on the add or edit contact
 * screen behind it. It reads the host activity's intent to tell which screen opened it and fetches
 * that screen through its static getInstance. Each row is colored white if the screen's matching
 * flag is already set. Each row also gets a toggle listener that calls the screen's show or hide
 * method and flips the flag. The screen's public flags are the only state, so the row colors
 * follow them each time the dialog is reopened. The dialog can be swiped down to dismiss it, and
 * short drags spring back.
 */
package com.velvatia.studios.ndial.customdialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.AddContacts;
import com.velvatia.studios.ndial.contacts.UpdateContacts;

public class ContactsAdditionalFields extends DialogFragment {

   /**
    * Raw Y of the finger at ACTION_DOWN; the drag distance on later events is measured from it.
    */
   private float startY;

   @NonNull
   @Override
   public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
      // The style supplies the dialog window's look, and the title bar is removed so that only the
      // inflated layout shows.
      Dialog dialog = new Dialog(requireContext(), R.style.SwipeDownDismissDialogTheme);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      return dialog;
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

      // Inflate the dialog layout
      View dialogLayout = inflater.inflate(R.layout.contacts_additional_fields, container, false);
      // Listeners are bound here, before the view is returned, so the rows react as soon as the
      // dialog shows.
      handlingUIElements(dialogLayout);

      return dialogLayout;
   }

   private void handlingUIElements(View parentLayout) {
      TextView additionalField = parentLayout.findViewById(R.id.contactsFieldAdditionalMobileTextView);
      TextView emailField = parentLayout.findViewById(R.id.contactsFieldEmailTextView);
      TextView workField = parentLayout.findViewById(R.id.contactsFieldWorkTextView);
      TextView noteField = parentLayout.findViewById(R.id.contactsFieldNoteTextView);
      TextView birthdayField = parentLayout.findViewById(R.id.contactsFieldBirthdayTextView);
      TextView addressField = parentLayout.findViewById(R.id.contactsFieldAddressTextView);
      TextView relationshipField = parentLayout.findViewById(R.id.contactsFieldRelationshipTextView);

      // Setting colors for text views according to their status at runtime
      int whiteColor = requireContext().getResources().getColor(R.color.white, null);
      int hintColor = requireContext().getResources().getColor(R.color.hint_color, null);

      // Either may be null when no such screen exists; the branches below check before using them.
      AddContacts addContacts = AddContacts.getInstance();
      UpdateContacts updateContacts = UpdateContacts.getInstance();

      // Both extras are read from the host activity's intent. If both are present, the add branch
      // wins and the update screen's flags are ignored.
      String addContactsExtras = requireActivity().getIntent().getStringExtra("addContactsActive");
      String updateContactsExtras = requireActivity().getIntent().getStringExtra("updateContactsActive");

      // If add contacts is launched
      if (addContactsExtras != null) {
         if (addContacts != null) {
            // Only selected rows are recolored; unselected ones keep the layout's own text color
            // until they are toggled.
            if (addContacts.isAdditionalMobileFieldSelected) {
               additionalField.setTextColor(whiteColor);
            }
            if (addContacts.isEmailFieldSelected) {
               emailField.setTextColor(whiteColor);
            }
            if (addContacts.isWorkFieldSelected) {
               workField.setTextColor(whiteColor);
            }
            if (addContacts.isNoteFieldSelected) {
               noteField.setTextColor(whiteColor);
            }
            if (addContacts.isBirthdayFieldSelected) {
               birthdayField.setTextColor(whiteColor);
            }
            if (addContacts.isAddressFieldSelected) {
               addressField.setTextColor(whiteColor);
            }
            if (addContacts.isRelationshipFieldSelected) {
               relationshipField.setTextColor(whiteColor);
            }

            // Each row toggles in the same order: call the screen's show or hide method, recolor
            // the row, then set the flag, so the next tap takes the other path. On a fresh screen
            // the first tap adds the additional mobile field and turns the row white, and a second
            // tap hides it and restores the hint color. The listeners keep the screen instance
            // found when the view was built.
            additionalField.setOnClickListener(v -> {
               if (!addContacts.isAdditionalMobileFieldSelected) {
                  addContacts.addAdditionalMobileField();
                  additionalField.setTextColor(whiteColor);
                  addContacts.isAdditionalMobileFieldSelected = true;
               } else {
                  addContacts.hideAdditionalMobileField();
                  additionalField.setTextColor(hintColor);
                  addContacts.isAdditionalMobileFieldSelected = false;
               }
            });

            emailField.setOnClickListener(v -> {
               if (!addContacts.isEmailFieldSelected) {
                  addContacts.addEmailField();
                  emailField.setTextColor(whiteColor);
                  addContacts.isEmailFieldSelected = true;
               } else {
                  addContacts.hideEmailField();
                  emailField.setTextColor(hintColor);
                  addContacts.isEmailFieldSelected = false;
               }
            });

            workField.setOnClickListener(view -> {
               if (!addContacts.isWorkFieldSelected) {
                  addContacts.addWorkField();
                  workField.setTextColor(whiteColor);
                  addContacts.isWorkFieldSelected = true;
               } else {
                  addContacts.hideWorkField();
                  workField.setTextColor(hintColor);
                  addContacts.isWorkFieldSelected = false;
               }
            });

            noteField.setOnClickListener(v -> {
               if (!addContacts.isNoteFieldSelected) {
                  addContacts.addNoteField();
                  noteField.setTextColor(whiteColor);
                  addContacts.isNoteFieldSelected = true;
               } else {
                  addContacts.hideNoteField();
                  noteField.setTextColor(hintColor);
                  addContacts.isNoteFieldSelected = false;
               }
            });

            birthdayField.setOnClickListener(view -> {
               if (!addContacts.isBirthdayFieldSelected) {
                  addContacts.addBirthdayField();
                  birthdayField.setTextColor(whiteColor);
                  addContacts.isBirthdayFieldSelected = true;
               } else {
                  addContacts.hideBirthdayField();
                  birthdayField.setTextColor(hintColor);
                  addContacts.isBirthdayFieldSelected = false;
               }
            });

            addressField.setOnClickListener(v -> {
               if (!addContacts.isAddressFieldSelected) {
                  addContacts.addAddressField();
                  addressField.setTextColor(whiteColor);
                  addContacts.isAddressFieldSelected = true;
               } else {
                  addContacts.hideAddressField();
                  addressField.setTextColor(hintColor);
                  addContacts.isAddressFieldSelected = false;
               }
            });

            relationshipField.setOnClickListener(v -> {
               if (!addContacts.isRelationshipFieldSelected) {
                  addContacts.addRelationshipField();
                  relationshipField.setTextColor(whiteColor);
                  addContacts.isRelationshipFieldSelected = true;
               } else {
                  addContacts.hideRelationshipField();
                  relationshipField.setTextColor(hintColor);
                  addContacts.isRelationshipFieldSelected = false;
               }
            });
         }
      }
      // If update contacts is launched
      else if (updateContactsExtras != null) {
         // The flags here live on the update screen, separate from the add screen's, so each
         // screen keeps its own selection.
         if (updateContacts != null) {
            if (updateContacts.isAdditionalMobileFieldSelected) {
               additionalField.setTextColor(whiteColor);
            }
            if (updateContacts.isEmailFieldSelected) {
               emailField.setTextColor(whiteColor);
            }
            if (updateContacts.isWorkFieldSelected) {
               workField.setTextColor(whiteColor);
            }
            if (updateContacts.isNoteFieldSelected) {
               noteField.setTextColor(whiteColor);
            }
            if (updateContacts.isBirthdayFieldSelected) {
               birthdayField.setTextColor(whiteColor);
            }
            if (updateContacts.isAddressFieldSelected) {
               addressField.setTextColor(whiteColor);
            }
            if (updateContacts.isRelationshipFieldSelected) {
               relationshipField.setTextColor(whiteColor);
            }

            // Same toggle pattern for the update screen. Here the note row drives the note
            // field methods, and the address row calls addAddressField.
            additionalField.setOnClickListener(view -> {
               if (!updateContacts.isAdditionalMobileFieldSelected) {
                  updateContacts.updateAdditionalMobileField();
                  additionalField.setTextColor(whiteColor);
                  updateContacts.isAdditionalMobileFieldSelected = true;
               } else {
                  updateContacts.hideAdditionalMobileField();
                  additionalField.setTextColor(hintColor);
                  updateContacts.isAdditionalMobileFieldSelected = false;
               }
            });

            emailField.setOnClickListener(view -> {
               if (!updateContacts.isEmailFieldSelected) {
                  updateContacts.updateEmailField();
                  emailField.setTextColor(whiteColor);
                  updateContacts.isEmailFieldSelected = true;
               } else {
                  updateContacts.hideEmailField();
                  emailField.setTextColor(hintColor);
                  updateContacts.isEmailFieldSelected = false;
               }
            });

            workField.setOnClickListener(view -> {
               if (!updateContacts.isWorkFieldSelected) {
                  updateContacts.updateWorkField();
                  workField.setTextColor(whiteColor);
                  updateContacts.isWorkFieldSelected = true;
               } else {
                  updateContacts.hideWorkField();
                  workField.setTextColor(hintColor);
                  updateContacts.isWorkFieldSelected = false;
               }
            });

            noteField.setOnClickListener(view -> {
               if (!updateContacts.isNoteFieldSelected) {
                  updateContacts.updateNoteField();
                  noteField.setTextColor(whiteColor);
                  updateContacts.isNoteFieldSelected = true;
               } else {
                  updateContacts.hideNoteField();
                  noteField.setTextColor(hintColor);
                  updateContacts.isNoteFieldSelected = false;
               }
            });

            birthdayField.setOnClickListener(view -> {
               if (!updateContacts.isBirthdayFieldSelected) {
                  updateContacts.updateBirthdayField();
                  birthdayField.setTextColor(whiteColor);
                  updateContacts.isBirthdayFieldSelected = true;
               } else {
                  updateContacts.hideBirthdayField();
                  birthdayField.setTextColor(hintColor);
                  updateContacts.isBirthdayFieldSelected = false;
               }
            });

            addressField.setOnClickListener(view -> {
               if (!updateContacts.isAddressFieldSelected) {
                  updateContacts.addAddressField();
                  addressField.setTextColor(whiteColor);
                  updateContacts.isAddressFieldSelected = true;
               } else {
                  updateContacts.hideAddressField();
                  addressField.setTextColor(hintColor);
                  updateContacts.isAddressFieldSelected = false;
               }
            });

            relationshipField.setOnClickListener(view -> {
               if (!updateContacts.isRelationshipFieldSelected) {
                  updateContacts.updateRelationshipField();
                  relationshipField.setTextColor(whiteColor);
                  updateContacts.isRelationshipFieldSelected = true;
               } else {
                  updateContacts.hideRelationshipField();
                  relationshipField.setTextColor(hintColor);
                  updateContacts.isRelationshipFieldSelected = false;
               }
            });
         }
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      Dialog dialog = getDialog();
      if (dialog != null) {
         Window dialogWindow = dialog.getWindow();
         if (dialogWindow != null) {
            // Full width and content height, pinned to the bottom edge of the screen.
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.BOTTOM);
            // A transparent background so that only the layout's own drawing shows, not the
            // default dialog frame.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         }
      }

      // Set the touch listener on the dialog fragment's root view for swipe functionality
      requireView().setOnTouchListener((v, event) -> {
         handleTouch(event);
         return true; // Consume the touch event
      });
   }

   private void handleTouch(MotionEvent event) {
      // Other actions, such as ACTION_CANCEL, fall through without moving or dismissing the view.
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Raw Y is relative to the screen, so it does not shift as the view itself is
            // translated during the drag.
            startY = event.getRawY(); // Capture the initial Y position
            break;

         case MotionEvent.ACTION_MOVE:
            // A positive distance means the finger moved down; upward drags leave the view where
            // it is.
            float dragDistance = event.getRawY() - startY;
            if (dragDistance > 0) {
               // Only allow downward movement
               ViewCompat.setTranslationY(requireView(), dragDistance);
            }
            break;

         case MotionEvent.ACTION_UP:
            // Calculate drag distance and decide whether to dismiss
            if (event.getRawY() - startY > requireView().getHeight() / 2.0f) {
               dismiss(); // Dismiss the dialog if dragged far enough
               // Removing the extras from the intent
               requireActivity().getIntent().removeExtra("addContactsActive");
               requireActivity().getIntent().removeExtra("updateContactsActive");
            } else {
               animateDialogBack(); // Animate back up if not dismissed
            }
            break;
      }
   }

   private void animateDialogBack() {
      // Springs the view back to its resting position over 300 ms, slowing as it arrives.
      ViewCompat.animate(requireView())
              .translationY(0)
              .setInterpolator(new DecelerateInterpolator())
              .setDuration(300)
              .start();
   }
}
