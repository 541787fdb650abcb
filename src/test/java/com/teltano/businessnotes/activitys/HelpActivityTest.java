/*
 * Checks HelpActivity's question list: one row per entry of quest_ids, answers collapsed at start,
 * and a tap opening a row's answer while closing the one opened before. Rows are looked up by
 * adapter position, which only works for rows already laid out on screen.
 */
package com.teltano.businessnotes.activitys;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltano.businessnotes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    static View row(HelpActivity a, int position) {
        return a.rvHelp.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the first child of the row's ripple container, then advances the main looper one
     * second so expanding and collapsing finish before heights are read.
     */
    static void tap(HelpActivity a, int position) {
        ((ViewGroup) row(a, position).findViewById(R.id.ripple)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Height of the answer area, used as the open state: 0 means collapsed.
     */
    static int answerHeight(HelpActivity a, int position) {
        return row(a, position).findViewById(R.id.expandlayout).getHeight();
    }

    @Test
    public void tapExpandsAnswerAndCollapsesThePreviousOne() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().visible().get();
        assertEquals(a.quest_ids.length, a.rvHelp.getAdapter().getItemCount());
        assertEquals(a.getString(R.string.help_question_1), ((TextView) row(a, 0).findViewById(R.id.tv_quest)).getText().toString());
        assertEquals(0, answerHeight(a, 0));

        tap(a, 0);
        assertTrue(answerHeight(a, 0) > 0);
        // Opening row 1 must close row 0, which drops back to height 0.
        tap(a, 1);
        assertTrue(answerHeight(a, 1) > 0);
        assertEquals(0, answerHeight(a, 0));
    }
}
