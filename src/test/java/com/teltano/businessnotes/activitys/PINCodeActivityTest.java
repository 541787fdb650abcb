/*
 * Checks that PINCodeActivity unlocks only for the PIN whose SHA-256 hash setUp stores with the
 * lock enabled, which is 1234. type() clicks one digit key per character and then advances the
 * main looper two seconds so that delayed checks run. A right PIN finishes the activity with
 * RESULT_OK; a wrong one leaves it open with the entered digits cleared.
 */
package com.teltano.businessnotes.activitys;

import android.app.Activity;
import android.os.Looper;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PINCodeActivityTest {
    /**
     * Indexed by digit, so KEYS[c - '0'] maps '7' to R.id.rv_7; any character other than a digit
     * falls outside the array.
     */
    static final int[] KEYS = {R.id.rv_0, R.id.rv_1, R.id.rv_2, R.id.rv_3, R.id.rv_4, R.id.rv_5, R.id.rv_6, R.id.rv_7, R.id.rv_8, R.id.rv_9};

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit()
                .putString("pinhash", Utils.getHash("1234", "SHA-256")).putBoolean("pinenable", true).commit();
    }

    static void type(PINCodeActivity a, String digits) {
        for (char c : digits.toCharArray()) a.findViewById(KEYS[c - '0']).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void rightPinUnlocks() {
        PINCodeActivity a = Robolectric.buildActivity(PINCodeActivity.class).setup().visible().get();
        type(a, "12");
        // Back removes the last digit, so "12", back, "234" gives 1234.
        a.findViewById(R.id.rv_back).performClick();
        type(a, "234");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void wrongPinIsRefusedAndClearedForAnotherTry() {
        PINCodeActivity a = Robolectric.buildActivity(PINCodeActivity.class).setup().visible().get();
        type(a, "4321");
        assertFalse(a.isFinishing());
        // After the refused PIN, pin holds no digits, so the next four clicks form a fresh
        // attempt.
        assertEquals(0, a.pin.size());
        type(a, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
