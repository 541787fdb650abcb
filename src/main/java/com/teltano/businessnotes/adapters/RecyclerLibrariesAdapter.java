/*
 * Binds each AboutLibrariesItem to a row showing its name, description and link text. Web URLs in
 * the link text are made tappable.
 */
package com.teltano.businessnotes.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.items.AboutLibrariesItem;

import java.util.ArrayList;
import java.util.List;

public class RecyclerLibrariesAdapter extends RecyclerView.Adapter<RecyclerLibrariesAdapter.LibrariesViewHolder> {

    private List<AboutLibrariesItem> libraries;

    public RecyclerLibrariesAdapter(ArrayList<AboutLibrariesItem> items) {
        this.libraries = items;
    }

    @Override
    public LibrariesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_use_libraries, viewGroup, false);
        return new LibrariesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LibrariesViewHolder holder, final int position) {
        holder.tvName.setText(libraries.get(position).name);
        holder.tvAbout.setText(libraries.get(position).text);
        holder.tvLlink.setText(libraries.get(position).link);
        // Linkify scans the text that is already set, so it has to run after setText, and again on
        // every bind because setText replaces the earlier spans.
        Linkify.addLinks(holder.tvLlink, Linkify.WEB_URLS);
        holder.tvLlink.setLinksClickable(true);
    }

    @Override
    public int getItemCount() {
        return libraries.size();
    }

    static class LibrariesViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvAbout, tvLlink;

        LibrariesViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_name_libraries);
            tvAbout = (TextView) view.findViewById(R.id.tv_about_libraries);
            tvLlink = (TextView) view.findViewById(R.id.tv_link_libraries);
        }
    }
}
