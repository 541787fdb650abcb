/*
 * Builds AboutActivity and checks three things. The version label must be the version string plus
 * " 1.0", and the libraries list must have one row per entry of libs_name_ids. Row 1 must show the
 * tab_strip_name and tab_strip_about strings, and its link text must be Spanned with a URLSpan
 * whose URL equals tab_strip_link.
 */
package com.teltano.businessnotes.activitys;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.teltano.businessnotes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsVersionAndLibrariesWithLinks() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().visible().get();
        assertEquals(a.getString(R.string.version) + " 1.0", a.tvAppVersion.getText().toString());
        assertEquals(a.libs_name_ids.length, a.rvAbout.getAdapter().getItemCount());

        // Returns null for rows that are not laid out; setup().visible() has laid out the list, so
        // row 1 is there.
        RecyclerView.ViewHolder row = a.rvAbout.findViewHolderForAdapterPosition(1);
        assertEquals(a.getString(R.string.tab_strip_name), ((TextView) row.itemView.findViewById(R.id.tv_name_libraries)).getText().toString());
        assertEquals(a.getString(R.string.tab_strip_about), ((TextView) row.itemView.findViewById(R.id.tv_about_libraries)).getText().toString());
        TextView link = row.itemView.findViewById(R.id.tv_link_libraries);
        // Fails with a ClassCastException if the link text is plain rather than Spanned; spans[0]
        // is the first URLSpan over the whole text.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals(a.getString(R.string.tab_strip_link), spans[0].getURL());
    }
}
