/*
 * Shows the contents of one folder tab as a RecyclerView, either as a vertical list or as a
 * staggered tile grid, depending on MainActivity.viewMode. newInstance stores the base folder id
 * in the arguments and onCreate reads it back, while onAttach keeps the host MainActivity, which
 * setAdapter and dataUpdate need. Each view build runs initViews, then setAdapter, then
 * dataUpdate, which reloads rows from the main table through the activity's dblib and toggles the
 * empty-folder panel. Which rows appear depends on the tab's stack in MainActivity.tabStacks: a
 * stack whose bottom entry has id 0 lists archived items, and any other stack lists the children
 * of the folder at its top.
 */
package com.teltano.businessnotes.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.activitys.MainActivity;
import com.teltano.businessnotes.adapters.RecyclerFilesListAdapter;
import com.teltano.businessnotes.adapters.RecyclerFilesTileAdapter;
import com.teltano.businessnotes.items.FileItem;
import com.teltano.businessnotes.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TabFragment extends Fragment {

    /**
     * Folder id this tab was created for; it is mapped to a tab index through
     * MainActivity.getTabIdFromFolderId before each query.
     */
    public int baseFolderID;
    public SharedPreferences sPref;

    List<FileItem> files;

    LinearLayout llFolderEmpty;
    TextView tvFolderEmpty;
    public RecyclerView rvMain;
    public RecyclerFilesListAdapter recyclerListAdapter;
    public RecyclerFilesTileAdapter recyclerTileAdapter;

    MainActivity mainActivity;

    /**
     * Puts the folder id in the arguments bundle so onCreate can read it after the fragment is
     * recreated; setRetainInstance keeps the same instance across activity recreation.
     */
    public static TabFragment newInstance(int baseFolderID) {
        TabFragment f = new TabFragment();
        Bundle b = new Bundle();
        b.putInt("basefolderid", baseFolderID);
        f.setArguments(b);
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when the argument is missing.
        baseFolderID = getArguments().getInt("basefolderid", 0);
        sPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Left null when the host is not a MainActivity, and setAdapter and dataUpdate read
        // viewMode from it without a null check.
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup vg =(ViewGroup)getView();
        assert vg != null;
        // Rebuilds the view tree in place on a configuration change: the old children are dropped
        // and a freshly inflated layout is added to the same root, so the view fields and adapters
        // end up pointing at the new views.
        vg.removeAllViewsInLayout();
        View view = onCreateView(getActivity().getLayoutInflater(), vg, null);
        vg.addView(view);
        initViews(view);
    }

    void initViews(View v) {
        llFolderEmpty = (LinearLayout) v.findViewById(R.id.llFolderEmpty);
        tvFolderEmpty = (TextView) v.findViewById(R.id.tvFolderEmpty);
        rvMain = (RecyclerView) v.findViewById(R.id.rvMain);
        rvMain.setHasFixedSize(true);

        // A new list is created on every build, and it is the one handed to the adapter
        // constructors in setAdapter and refilled by dataUpdate.
        files = new ArrayList<>();
        setAdapter();
    }

    /**
     * Create Adapter's
     */
    public void setAdapter() {

        // viewMode 0 selects the list layout with no padding; any other value selects a vertical
        // staggered grid with mainActivity.columnCount columns and 5 dp padding on every side.
        if (mainActivity.viewMode == 0) {

            rvMain.setPadding(0, 0, 0, 0);
            rvMain.setLayoutManager(new LinearLayoutManager(getActivity()));

            recyclerListAdapter = new RecyclerFilesListAdapter((MainActivity) getActivity(), files);
            // With stable ids requested, the adapter's getItemId has to return a unique id per
            // item.
            recyclerListAdapter.setHasStableIds(true);
            rvMain.setAdapter(recyclerListAdapter);
        }
        else {

            int padding = Utils.dpToPx(mainActivity, 5);
            rvMain.setPadding(padding, padding, padding, padding);
            rvMain.setLayoutManager(new StaggeredGridLayoutManager(mainActivity.columnCount, StaggeredGridLayoutManager.VERTICAL));

            recyclerTileAdapter = new RecyclerFilesTileAdapter((MainActivity) getActivity(), files);
            recyclerTileAdapter.setHasStableIds(true);
            rvMain.setAdapter(recyclerTileAdapter);
        }
        // Rows are loaded only after the adapter for the current mode exists, because dataUpdate
        // notifies that adapter.
        dataUpdate();
    }

    /**
     * Notified DataSets
     */
    public void dataUpdate() {

        // Refills the existing list instead of replacing it, keeping the reference that was passed
        // to the adapter constructors.
        files.clear();
        files.addAll(createFileList());
        // Notifies only the adapter for the current viewMode; the other one may not have been
        // created yet.
        if (mainActivity.viewMode == 0)
            recyclerListAdapter.notifyDataSetChanged();
        else
            recyclerTileAdapter.notifyDataSetChanged();

        // The empty panel is shown only when the query returned no rows.
        llFolderEmpty.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
        // Picks the archive message when the tab's stack has id 0 at its bottom, the same test
        // createFileList uses to choose the archive query.
        tvFolderEmpty.setText(getString(MainActivity.tabStacks.get(((MainActivity) getActivity()).getTabIdFromFolderId(baseFolderID)).elementAt(0).id == 0 ? R.string.archive_empty : R.string.files_empty));
    }

    /**
     * Create List from Cursor
     * @return List
     */
    private List<FileItem> createFileList() {

        List<FileItem> result = new ArrayList<>();

        StringBuilder query = new StringBuilder();
        int tabid =  ((MainActivity) getActivity()).getTabIdFromFolderId(baseFolderID);

        // A bottom entry with id 0 means the archive, where every row with status '0' is listed
        // regardless of parent. Otherwise only rows with status '1' whose parent equals the id at
        // the top of the stack are listed; for example, a top id of 12 gives parent = '12' and
        // status = '1'. Both queries sort by type ascending.
        if (MainActivity.tabStacks.get(tabid).elementAt(0).id == 0) {
            query.append("Select * from main where status = '0' order by type ASC");
        }
        else {
            query.append("Select * from main where parent = '");
            query.append(String.valueOf(MainActivity.tabStacks.get(tabid).peek().id));
            query.append("' and status = '1' order by type ASC");
        }

        Cursor c = ((MainActivity) getActivity()).dblib.getCursor(query.toString());

        // Column indexes are looked up once, before the loop; an empty result skips straight to
        // close and returns an empty list.
        if (c.moveToFirst()) {
            int id = ((MainActivity) getActivity()).dblib.getindex(c, "id");
            int title = ((MainActivity) getActivity()).dblib.getindex(c, "title");
            int date = ((MainActivity) getActivity()).dblib.getindex(c, "date");
            int parent = ((MainActivity) getActivity()).dblib.getindex(c, "parent");
            int type = ((MainActivity) getActivity()).dblib.getindex(c, "type");
            int status = ((MainActivity) getActivity()).dblib.getindex(c, "status");
            int color = ((MainActivity) getActivity()).dblib.getindex(c, "color");

            do {
                FileItem item = new FileItem(c.getInt(id), c.getString(title), c.getLong(date), c.getInt(parent),
                        c.getInt(type), c.getInt(status), c.getInt(color));

                result.add(item);
            } while (c.moveToNext());
        }
        // Reached on both the empty and the non-empty path, so the cursor is always closed.
        c.close();

        return result;
    }

    /**
     * Set fragment background
     */
    public void setBackgroundColor(int color) {
        // rvMain stays null until initViews has run, so calls made before the view exists are
        // ignored.
        if (rvMain != null)
            rvMain.setBackgroundColor(color);
    }
}
