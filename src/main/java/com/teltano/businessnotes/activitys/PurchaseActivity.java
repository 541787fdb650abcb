package com.teltano.businessnotes.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.teltano.businessnotes.R;

import billing.BillingService;

/**
 * The "remove ads" offer opened from NoteActivity's banner. A paid purchase sets "proversion",
 * which hides the banner.
 */
public class PurchaseActivity extends AppCompatActivity {
    Toolbar toolbar;
    Button btnBuy;
    SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        sPref = getSharedPreferences("pref", MODE_PRIVATE);
        initToolbar();
        btnBuy = (Button) findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
    }

    private void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        this.toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PurchaseActivity.this.finish();
            }
        });
        setTitle(getString(R.string.purchase_title));
    }

    private void buy() {
        if (new BillingService().purchase("proversion")) {
            sPref.edit().putBoolean("proversion", true).apply();
            finish();
        } else {
            Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
        }
    }
}
