package com.teltano.businessnotes.activitys;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.adapters.RecyclerHelpAdapter;
import com.teltano.businessnotes.items.HelpItem;
import com.teltano.businessnotes.utils.Utils;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {
    RelativeLayout rlHelp;
    public RecyclerView rvHelp;
    Toolbar toolbar;
    /**
     * The two id arrays are parallel. Index i in each describes the same question.
     */
    int[] quest_ids = {R.string.help_question_1, R.string.help_question_2, R.string.help_question_3, R.string.help_question_4, R.string.help_question_5, R.string.help_question_6};
    int[] answer_ids = {R.string.help_answer_1, R.string.help_answer_2, R.string.help_answer_3, R.string.help_answer_4, R.string.help_answer_5, R.string.help_answer_6};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initToolbar();
        initRecyclerView();
    }

    private void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.rlHelp = (RelativeLayout) findViewById(R.id.rl_help);
        setSupportActionBar(this.toolbar);
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        this.toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.this.finish();
            }
        });
        setTitle(getString(R.string.drawer_menu_help));
        this.rlHelp.setBackgroundColor(Utils.getColorLighter(ContextCompat.getColor(this, R.color.colorAccent), 0.95f));
    }

    private void initRecyclerView() {
        this.rvHelp = (RecyclerView) findViewById(R.id.rv_help);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        this.rvHelp.setLayoutManager(lm);
        RecyclerHelpAdapter recyclerAdapter = new RecyclerHelpAdapter(this, createContentList());
        this.rvHelp.setAdapter(recyclerAdapter);
    }

    private ArrayList<HelpItem> createContentList() {
        ArrayList<HelpItem> itemList = new ArrayList<>();
        for (int i = 0; i < this.quest_ids.length; i++) {
            itemList.add(new HelpItem(getString(this.quest_ids[i]), getString(this.answer_ids[i])));
        }
        return itemList;
    }
}
