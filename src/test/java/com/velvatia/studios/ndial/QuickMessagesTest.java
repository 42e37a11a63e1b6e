/*
 * Robolectric tests for the quick-message editor, which holds a list of chosen replies and a list
 * of spare options. They cover edits made by icon taps, swipes and drags, whether the result
 * survives reopening, and whether it reaches the incoming-call screen. setUp uses NDialStart to
 * hold the dialer role and seed the data, then each test drives QuickMessages through small
 * helpers. Every list read first idles the main looper so pending layout and animations finish.
 * The tall screen qualifier keeps every row laid out, since rows are read by child index.
 */
package com.velvatia.studios.ndial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.handlingcalls.IncomingCall;
import com.velvatia.studios.ndial.services.IncomingCallBanner;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class QuickMessagesTest {
    /**
     * The two list ids the helpers take: REPLIES holds the chosen replies and OPTIONS the spare
     * messages.
     */
    private static final int REPLIES = R.id.quickMessagesRecyclerView, OPTIONS = R.id.quickMessagesOptionsRecyclerView;

    /**
     * reopen replaces this, so helpers read the current activity through editor.get() each time.
     */
    private ActivityController<QuickMessages> editor;

    @Before
    public void setUp() {
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
        // On the first run with the role held, the guide seeds four replies and six options.
        NDialStart.followToCallLogs(NDialStart.launch());
        // setup runs create, start, resume and a layout pass, so both lists are filled before a
        // test begins.
        editor = Robolectric.buildActivity(QuickMessages.class).setup();
    }

    /** Leaves the editor as a user would and opens it again. */
    private void reopen() {
        // Running pause, stop and destroy in order lets the checks see what survives a full
        // shutdown, not only the in-memory state.
        editor.pause().stop().destroy();
        editor = Robolectric.buildActivity(QuickMessages.class).setup();
    }

    private RecyclerView list(int listId) {
        // 100 ms of idle time lets queued layout passes and item animations finish before the
        // children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return editor.get().findViewById(listId);
    }

    private List<String> rows(int listId) {
        RecyclerView list = list(listId);
        List<String> texts = new ArrayList<>();
        // This counts attached child views rather than adapter items, which is why every row has
        // to fit on the tall screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.quickMessagesTextView)).getText().toString());
        }
        return texts;
    }

    private ImageButton icon(int listId, int row) {
        return list(listId).getChildAt(row).findViewById(R.id.quickMessagesIcon);
    }

    /** Presses at (x, y) on the replies list, moves by (dx, dy) in ten steps and lifts. */
    private void slide(float x, float y, float dx, float dy) {
        RecyclerView list = list(REPLIES);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move is 10 ms and a tenth of the distance after the last, and the list is idled
            // between steps so the touch helper reacts to every move.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            list(REPLIES);
        }
        // UP arrives 10 ms after the last move, and a full second of idling lets the swipe or drop
        // animation finish.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Flings the first reply sideways. */
    private void swipe() {
        View row = list(REPLIES).getChildAt(0);
        // Starts a quarter of the width in from the left at the row's vertical middle, then moves
        // right by 60 percent of the width.
        slide(row.getWidth() / 4f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.6f, 0);
    }

    private void edit() {
        editor.get().findViewById(R.id.quickMessagesEditButton).performClick();
    }

    private String text(int id) {
        return editor.get().getString(id);
    }

    /** The replies that the incoming-call screen's list binds, in order. */
    private static List<String> offeredReplies() {
        // Makes any bind to the banner service fail, so IncomingCall starts without that service.
        shadowOf(NDialStart.application()).declareComponentUnbindable(new ComponentName(NDialStart.application(), IncomingCallBanner.class));
        RecyclerView list = NDialStart.start(new Intent(NDialStart.application(), IncomingCall.class))
                .findViewById(R.id.incomingCallQuickMessagesRecyclerView);
        List<String> texts = new ArrayList<>();
        // Each position is bound into a fresh holder instead of being read from children, so every
        // reply is read even if some rows are not laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(R.id.incomingCallQuickMessageButton)).getText().toString());
        }
        return texts;
    }

    @Test
    public void editingMovesRepliesAndOptionsAndKeepsThem() {
        List<String> replies = new ArrayList<>(Arrays.asList(text(R.string.quick_messages_one), text(R.string.quick_messages_two),
                text(R.string.quick_messages_three), text(R.string.quick_messages_four)));
        assertEquals(replies, rows(REPLIES));
        assertEquals(6, rows(OPTIONS).size());
        assertEquals(text(R.string.quick_messages_five), rows(OPTIONS).get(0));

        // Edit mode on, the second reply is removed and the first option added, then edit mode
        // off.
        edit();
        icon(REPLIES, 1).performClick();
        icon(OPTIONS, 0).performClick();
        edit();
        // Expected order: one, two, three, four becomes one, three, four, five, and "two" becomes
        // the last option.
        replies.remove(1);
        replies.add(text(R.string.quick_messages_five));
        assertEquals(replies, rows(REPLIES));
        List<String> options = rows(OPTIONS);
        assertEquals(text(R.string.quick_messages_two), options.get(options.size() - 1));

        reopen();
        assertEquals(replies, rows(REPLIES));
        assertEquals(options, rows(OPTIONS));
        // The same order must also reach the incoming-call screen.
        assertEquals(replies, offeredReplies());
    }

    @Test
    public void repliesStayBetweenOneAndFour() {
        // A swipe removes as the icon does: only in edit mode, handing the reply back, never the last.
        swipe();
        // With four replies already, tapping an option adds nothing, so the counts stay at four
        // and six.
        icon(OPTIONS, 0).performClick();
        assertEquals(4, rows(REPLIES).size());
        assertEquals(6, rows(OPTIONS).size());

        edit();
        // In edit mode, the swipe removes the first reply, leaving 3 replies and 7 options. Three
        // taps then take two more replies and are refused at one. The final swipe is also refused,
        // leaving reply four and 9 options.
        swipe();
        for (int i = 0; i < 3; i++) {
            icon(REPLIES, 0).performClick();
        }
        swipe();
        assertEquals(Arrays.asList(text(R.string.quick_messages_four)), rows(REPLIES));
        assertEquals(9, rows(OPTIONS).size());
    }

    @Test
    public void draggingAReplyByItsHandleKeepsTheNewOrder() {
        List<String> replies = rows(REPLIES);
        RecyclerView list = list(REPLIES);
        // The drag starts on the icon, which serves as the handle, since a long press starts no
        // drag.
        View row = list.getChildAt(0), handle = icon(REPLIES, 0);
        // Onto the middle of the third row, so the dragged row's bottom passes the third row's.
        slide(handle.getLeft() + handle.getWidth() / 2f, handle.getTop() + handle.getHeight() / 2f, 0,
                list.getChildAt(2).getTop() + row.getHeight() / 2f - row.getTop());

        // Moving the first reply to index 2 turns A, B, C, D into B, C, A, D.
        replies.add(2, replies.remove(0));
        assertEquals(replies, rows(REPLIES));
        reopen();
        assertEquals(replies, rows(REPLIES));
    }

    @Test
    public void leavingTheEditorKeepsEachMessageOnceWithTheDiceIcon() {
        edit();
        icon(REPLIES, 0).performClick();
        edit();
        // Edit mode is off again, yet this tap still fills the free fourth slot with message five,
        // so five must not remain among the options.
        icon(OPTIONS, 0).performClick();
        reopen();
        assertEquals(4, rows(REPLIES).size());
        assertEquals(6, rows(OPTIONS).size());
        assertEquals(false, rows(OPTIONS).contains(text(R.string.quick_messages_five)));

        // A removal with no re-add gives three replies and seven options after reopening. Outside
        // edit mode, the first reply's icon must be the dice drawable, checked by the resource it
        // was created from.
        edit();
        icon(REPLIES, 0).performClick();
        reopen();
        assertEquals(3, rows(REPLIES).size());
        assertEquals(7, rows(OPTIONS).size());
        assertEquals(R.drawable.dice_icon, shadowOf(icon(REPLIES, 0).getDrawable()).getCreatedFromResId());
    }
}
