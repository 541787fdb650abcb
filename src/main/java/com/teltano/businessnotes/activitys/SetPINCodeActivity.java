/*
 * Lets the user set a four-digit PIN, confirm it, switch the PIN check on or off, and reset it,
 * with everything kept in the "pref" preferences. Field n drives the entry steps. With no stored
 * hash, the first Next keeps the typed PIN and moves to SET_PIN_2, where a matching second entry
 * saves its hash and sets "pinenable". With a stored hash the step is CHECK_PIN, where the typed
 * PIN must hash to the stored value. After either success the entry panel is hidden and the panel
 * with the enable switch is shown, and the reset dialog wipes the hash and clears the flag.
 */
package com.teltano.businessnotes.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.Utils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.rey.material.widget.Switch;

public class SetPINCodeActivity extends AppCompatActivity implements View.OnClickListener {

    TextView tvCancel,tvNext,tvPinEnabled,tvPinReset,tvHint;
    EditText etPin;
    LinearLayout llEnablePin;
    SharedPreferences sPref;
    RelativeLayout rlSetPin;
    CoordinatorLayout clMain;
    /**
     * First entry kept between SET_PIN_1 and SET_PIN_2; only its hash is written to preferences.
     */
    String pin;
    Switch switchPin;
    /**
     * Current entry step, one of the three constants below.
     */
    int n = 0;
    final int SET_PIN_1 = 0;
    final int SET_PIN_2 = 1;
    final int CHECK_PIN = 2;

    /**
     * метод onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin_code);
        sPref = getSharedPreferences("pref", MODE_PRIVATE);

        initToolbar();
        initView();
    }

    private void initView() {
        clMain = (CoordinatorLayout) findViewById(R.id.clMain);
        rlSetPin = (RelativeLayout) findViewById(R.id.rl_set_pin);
        llEnablePin = (LinearLayout) findViewById(R.id.ll_enable_pin);
        etPin = (EditText) findViewById(R.id.et_pin);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvNext = (TextView) findViewById(R.id.tv_next);
        tvPinEnabled = (TextView) findViewById(R.id.tv_pin_enabled);
        tvPinReset = (TextView) findViewById(R.id.tv_pin_reset);
        switchPin = (Switch) findViewById(R.id.switch_pin);

        etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        etPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                String pin__ = editable.toString();
                // Input longer than four digits is cut back to the first four, with the cursor at
                // the end and an error shown. setText re-enters this watcher, but the text then
                // has four characters, so it stops there.
                if(pin__.length()>4) {
                    etPin.setText(pin__.substring(0, 4));
                    etPin.setSelection(4);
                    etPin.setError(getString(R.string.pin_4_num));
                }
                // Next looks active only when exactly four digits are present.
                tvNext.setTextColor(ContextCompat.getColor(SetPINCodeActivity.this, (etPin.getText().toString().length()==4)?R.color.text_primary:R.color.text_secondary_transparent));
            }
        });

        switchPin.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // The switch writes "pinenable" at once, so toggling needs no separate save step.
                sPref.edit().putBoolean("pinenable", checked).commit();
                tvPinEnabled.setText(getString((checked) ? R.string.pin_enabled : R.string.pin_disabled));
            }
        });

        // An empty stored hash means no PIN is set yet, so the user starts by choosing one.
        // Otherwise the current PIN must be entered first.
        if (sPref.getString("pinhash", "").equals("")) {
            setTitle(getString(R.string.pin_set));
            n = SET_PIN_1;
        } else {
            setTitle(getString(R.string.pin));
            n = CHECK_PIN;
        }

        tvHint.setText(getString(R.string.pin_enter_next));
        tvNext.setTextColor(ContextCompat.getColor(this, R.color.text_secondary_transparent));

        tvCancel.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvPinReset.setOnClickListener(this);
    }

    private void initToolbar() {
        // Инициализируем Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Событие клика
     * @param view элемент
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_next:
                String pin_tmp = etPin.getText().toString();
                // Fewer than four digits leaves n unchanged and only shows a Snackbar.
                if (pin_tmp.length() == 4) {
                    switch (n) {
                        case SET_PIN_1:
                            // The field is cleared so the same four digits must be typed again as
                            // confirmation.
                            pin = pin_tmp;
                            n=SET_PIN_2;
                            tvHint.setText(getString(R.string.pin_enter_ok));
                            tvNext.setText(getString(R.string.ok));
                            etPin.setText("");
                            break;
                        case SET_PIN_2:
                            // On a mismatch n stays at SET_PIN_2, so the next Next compares again
                            // with the first entry while the field keeps the wrong second entry.
                            if (pin.equals(pin_tmp)) {
                                rlSetPin.setVisibility(View.GONE);
                                llEnablePin.setVisibility(View.VISIBLE);
                                String pin_hash = Utils.getHash(pin_tmp,"SHA-256");
                                // commit writes synchronously, so the hash and flag are stored
                                // before the enable panel is used.
                                sPref.edit().putString("pinhash",pin_hash).commit();
                                sPref.edit().putBoolean("pinenable",true).commit();
                                switchPin.setChecked(true);
                                tvPinEnabled.setText(getString(R.string.pin_enabled));
                                setTitle(getString(R.string.pin));
                            } else {
                                Snackbar.make(clMain,getString(R.string.pins_not_equal),Snackbar.LENGTH_LONG).show();
                            }
                            break;
                        case CHECK_PIN:
                            String pin_hash = Utils.getHash(pin_tmp,"SHA-256");
                            String pin_hash_old = sPref.getString("pinhash","");
                            if (pin_hash.equals(pin_hash_old)){
                                rlSetPin.setVisibility(View.GONE);
                                llEnablePin.setVisibility(View.VISIBLE);
                                // The switch and its label are set from the stored flag, which
                                // defaults to disabled if it was never written.
                                boolean ep = sPref.getBoolean("pinenable",false);
                                switchPin.setChecked(ep);
                                tvPinEnabled.setText(getString(!ep ? R.string.pin_disabled : R.string.pin_enabled));
                            } else  Snackbar.make(clMain,getString(R.string.pin_not_correct),Snackbar.LENGTH_LONG).show();
                            break;
                    }
                } else Snackbar.make(clMain,getString(R.string.pin_4_num),Snackbar.LENGTH_LONG).show();
                break;
            case R.id.tv_pin_reset:
                dialogPinReset();
                break;
        }
    }

    void dialogPinReset() {
        new MaterialDialog.Builder(this)
                .title(R.string.pin_reset)
                .content(R.string.pin_reset_really)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .theme(Theme.LIGHT)
                .positiveText(R.string.reset)
                .negativeText(getString(R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                        // Clearing the hash makes the next opening start at SET_PIN_1, and the
                        // flag is turned off before the activity closes.
                        sPref.edit().putString("pinhash","").commit();
                        sPref.edit().putBoolean("pinenable",false).commit();
                        finish();
                    }
                })
                .show();
    }
}
