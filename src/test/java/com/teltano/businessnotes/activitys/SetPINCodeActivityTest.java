/*
 * Drives SetPINCodeActivity by typing into etPin and clicking tvNext, then checks the "pref"
 * preferences, the visible views and the snackbar message. With no hash stored, a four-digit PIN
 * entered twice alike is saved as its SHA-256 hash and turns the lock on. With a hash stored, the
 * right PIN shows llEnablePin, whose switch turns the lock off and on and whose reset clears the
 * PIN.
 */
package com.teltano.businessnotes.activitys;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetPINCodeActivityTest {
    /**
     * Same preferences file the tests seed and the activity's results are read from.
     */
    SharedPreferences sPref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);

    static SetPINCodeActivity start() {
        return Robolectric.buildActivity(SetPINCodeActivity.class).setup().visible().get();
    }

    static void enter(SetPINCodeActivity a, String pin) {
        a.etPin.setText(pin);
        a.tvNext.performClick();
        // Runs the work posted to the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of the snackbar shown on the screen */
    static String snackbar(SetPINCodeActivity a) {
        // snackbar_text is the support design library's id for a snackbar's message view; it is
        // null when no snackbar is shown.
        TextView text = a.clMain.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void setsPinEnteredTwiceAndTurnsLockOn() {
        SetPINCodeActivity a = start();
        enter(a, "1234");
        enter(a, "1234");
        assertEquals(Utils.getHash("1234", "SHA-256"), sPref.getString("pinhash", ""));
        assertTrue(sPref.getBoolean("pinenable", false));
        assertEquals(View.VISIBLE, a.llEnablePin.getVisibility());
    }

    @Test
    public void refusesShortPin() {
        SetPINCodeActivity a = start();
        // Three digits are refused; the snackbar shows pin_4_num and the hint shows
        // pin_enter_next.
        enter(a, "123");
        assertEquals(a.getString(R.string.pin_4_num), snackbar(a));
        assertEquals(a.getString(R.string.pin_enter_next), a.tvHint.getText().toString());
    }

    @Test
    public void refusesDifferentSecondPin() {
        SetPINCodeActivity a = start();
        enter(a, "1234");
        enter(a, "4321");
        assertEquals(a.getString(R.string.pins_not_equal), snackbar(a));
        // After a mismatch no hash is stored, so the default "" comes back.
        assertEquals("", sPref.getString("pinhash", ""));
    }

    @Test
    public void rightPinTurnsLockOffAndOn() {
        // Seeds a stored hash for 1234 with the lock on, which switches the screen to checking the
        // current PIN.
        sPref.edit().putString("pinhash", Utils.getHash("1234", "SHA-256")).putBoolean("pinenable", true).commit();
        SetPINCodeActivity a = start();
        enter(a, "1234");
        assertEquals(View.VISIBLE, a.llEnablePin.getVisibility());
        assertTrue(a.switchPin.isChecked());
        // Toggling off writes pinenable false and shows pin_disabled; toggling again writes true.
        a.switchPin.toggle();
        assertFalse(sPref.getBoolean("pinenable", true));
        assertEquals(a.getString(R.string.pin_disabled), a.tvPinEnabled.getText().toString());
        a.switchPin.toggle();
        assertTrue(sPref.getBoolean("pinenable", false));
    }

    @Test
    public void refusesWrongPin() {
        sPref.edit().putString("pinhash", Utils.getHash("1234", "SHA-256")).putBoolean("pinenable", true).commit();
        SetPINCodeActivity a = start();
        enter(a, "9999");
        assertEquals(a.getString(R.string.pin_not_correct), snackbar(a));
        // After a wrong PIN the settings section stays hidden.
        assertEquals(View.GONE, a.llEnablePin.getVisibility());
    }

    @Test
    public void resetThenChangesPin() {
        sPref.edit().putString("pinhash", Utils.getHash("1234", "SHA-256")).putBoolean("pinenable", true).commit();
        SetPINCodeActivity a = start();
        enter(a, "1234");
        // The reset confirmation finishes the screen, clears the hash to "" and turns the lock
        // off; the default "x" tells an empty stored hash apart from a missing one.
        a.tvPinReset.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(a.isFinishing());
        assertEquals("", sPref.getString("pinhash", "x"));
        assertFalse(sPref.getBoolean("pinenable", true));

        // A fresh screen now takes the set-twice path, and 5678 is stored.
        SetPINCodeActivity again = start();
        enter(again, "5678");
        enter(again, "5678");
        assertEquals(Utils.getHash("5678", "SHA-256"), sPref.getString("pinhash", ""));
    }
}
