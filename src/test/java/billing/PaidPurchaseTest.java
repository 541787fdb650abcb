/*
 * Checks the paid path end to end. With BillingService.paid set, tapping the buy button on
 * PurchaseActivity must store "proversion" as true in the "pref" preferences and finish the
 * activity. A note is then seeded and opened in NoteActivity, whose ad banner frame must be GONE.
 * tearDown clears the static flag so later tests in the same process start unpaid.
 */
package billing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.TestRows;
import com.teltano.businessnotes.activitys.NoteActivity;
import com.teltano.businessnotes.activitys.PurchaseActivity;
import com.teltano.businessnotes.database.DBLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sets the billing stand-in to paid, which only test code in its package may do */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {
    @After
    public void tearDown() {
        BillingService.paid = false;
    }

    @Test
    public void paidPurchaseSetsProVersionAndNoteShowsNoBanner() {
        BillingService.paid = true;
        SharedPreferences sPref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
        // The activities read the app folder from this key; here it is the "Notebook" folder on
        // external storage, ending with a separator.
        sPref.edit().putString("appdirectory", Environment.getExternalStorageDirectory() + File.separator + "Notebook" + File.separator).commit();
        PurchaseActivity a = Robolectric.buildActivity(PurchaseActivity.class).setup().visible().get();
        a.findViewById(R.id.btn_buy).performClick();
        assertTrue(sPref.getBoolean("proversion", false));
        assertTrue(a.isFinishing());

        DBLib db = new DBLib(RuntimeEnvironment.getApplication());
        // A note (type 2) titled "Meeting", with parent -1, status 1 and color 1.
        int id = TestRows.addFile(db, 2, "Meeting", -1, 1, 1);
        // Gives the note a content row whose text file lies inside the app folder (last argument
        // 1) at Notes/<id>.txt.
        db.addNoteContent(id, 0, "", "Notes/" + id + ".txt", 1);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("note_id", id);
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().visible().get();
        // Checks for GONE, so a banner that is only INVISIBLE and still takes space would fail.
        assertEquals(View.GONE, note.findViewById(R.id.frame_ad_banner).getVisibility());
    }
}
