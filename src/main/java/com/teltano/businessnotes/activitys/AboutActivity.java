/*
 * Shows the about screen: a toolbar whose back arrow closes the activity, the installed version, a
 * tappable e-mail line and a list of the libraries used. onCreate inflates the layout, runs
 * initToolbar and initRecyclerView, and then fills the text views. createContentList reads the
 * three resource-id arrays together by index to build the items for RecyclerLibrariesAdapter. Two
 * backgrounds are lighter shades of the accent color, produced by Utils.getColorLighter.
 */
package com.teltano.businessnotes.activitys;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.adapters.RecyclerLibrariesAdapter;
import com.teltano.businessnotes.items.AboutLibrariesItem;
import com.teltano.businessnotes.utils.Utils;

import java.util.ArrayList;

public class AboutActivity extends AppCompatActivity {
    RelativeLayout rlAbout;
    RecyclerView rvAbout;
    Toolbar toolbar;
    TextView tvAppVersion;
    TextView tvEmail;
    TextView tvLibUses;
    /**
     * The three arrays are parallel: index i in each gives the name, description and link of the
     * same library. An entry added to one must go at the same position in all three.
     * createContentList counts by this array's length, so a shorter about or link array would
     * throw ArrayIndexOutOfBoundsException.
     */
    int[] libs_name_ids = {R.string.fab_libs_name, R.string.tab_strip_name, R.string.ripple_name, R.string.material_name, R.string.cropper_name, R.string.photo_view_name, R.string.expand_name, R.string.exp4j_name, R.string.material_dialog_name, R.string.ripple_effect_name, R.string.jxl_name};
    int[] libs_about_ids = {R.string.fab_libs_about, R.string.tab_strip_about, R.string.ripple_about, R.string.material_about, R.string.cropper_about, R.string.photo_view_about, R.string.expand_about, R.string.exp4j_about, R.string.material_dialog_about, R.string.ripple_effect_about, R.string.jxl_about};
    int[] libs_link_ids = {R.string.fab_libs_link, R.string.tab_strip_link, R.string.ripple_link, R.string.material_link, R.string.cropper_link, R.string.photo_view_link, R.string.expand_link, R.string.exp4j_link, R.string.material_dialog_link, R.string.ripple_effect_link, R.string.jxl_link};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Both init methods look up views, so they must run after setContentView has inflated the
        // layout.
        initToolbar();
        initRecyclerView();
        this.tvAppVersion = (TextView) findViewById(R.id.tv_app_version);
        this.tvEmail = (TextView) findViewById(R.id.tv_email);
        this.tvLibUses = (TextView) findViewById(R.id.tv_lib_uses);
        this.tvLibUses.setBackgroundColor(Utils.getColorLighter(ContextCompat.getColor(this, R.color.colorAccent), 0.85f));
        try {
            // Flag 0 requests no extra package data, because only versionName is read.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For a versionName of 1.2, the text is the version label, a space, then 1.2.
            String version = getString(R.string.version) + " " + pInfo.versionName;
            this.tvAppVersion.setText(version);
        } catch (Exception e) {
            // If the package info cannot be read, the version line is hidden
            // rather than left blank.
            this.tvAppVersion.setVisibility(View.GONE);
        }
        // Only e-mail addresses in the text become links.
        Linkify.addLinks(this.tvEmail, Linkify.EMAIL_ADDRESSES);
        this.tvEmail.setLinksClickable(true);
    }

    private void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.rlAbout = (RelativeLayout) findViewById(R.id.rl_about);
        setSupportActionBar(this.toolbar);
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        this.toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing ends only this activity.
                AboutActivity.this.finish();
            }
        });
        setTitle(getString(R.string.drawer_menu_about));
        this.rlAbout.setBackgroundColor(Utils.getColorLighter(ContextCompat.getColor(this, R.color.colorAccent), 0.95f));
    }

    private void initRecyclerView() {
        this.rvAbout = (RecyclerView) findViewById(R.id.rv_about);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        this.rvAbout.setLayoutManager(lm);
        // The adapter gets the list once here, and nothing in this activity refreshes it later.
        RecyclerLibrariesAdapter recyclerAdapter = new RecyclerLibrariesAdapter(createContentList());
        this.rvAbout.setAdapter(recyclerAdapter);
    }

    private ArrayList<AboutLibrariesItem> createContentList() {
        ArrayList<AboutLibrariesItem> itemList = new ArrayList<>();
        // Each index yields one AboutLibrariesItem, so the list has as many items as libs_name_ids
        // has entries.
        for (int i = 0; i < this.libs_name_ids.length; i++) {
            itemList.add(new AboutLibrariesItem(getString(this.libs_name_ids[i]), getString(this.libs_about_ids[i]), getString(this.libs_link_ids[i])));
        }
        return itemList;
    }
}
