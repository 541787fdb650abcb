/*
 * Checks that pressing buy in PurchaseActivity without a completed purchase shows the
 * purchase_failed toast, leaves proversion false and keeps the screen open.
 */
package com.teltano.businessnotes.activitys;

import com.teltano.businessnotes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    @Test
    public void unpaidPurchaseChangesNothingAndTellsTheUser() {
        PurchaseActivity a = Robolectric.buildActivity(PurchaseActivity.class).setup().visible().get();
        a.btnBuy.performClick();
        assertEquals(a.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(a.sPref.getBoolean("proversion", false));
        assertFalse(a.isFinishing());
    }
}
