/*
 * Shows a list of folders and notes as tiles in a RecyclerView and turns taps on them into
 * broadcasts to the host activity. Each item's type chooses its holder and layout, and binding
 * sizes text and padding from the activity's column count, orientation and folderSize. Tile
 * backgrounds need the tile's measured size, so they are drawn after a delayed retry, and the
 * width and height are written back into the shared FileItem list so later binds draw at once.
 * Bitmaps kept in bmpBG are shared by all tiles. Selection lives in each item's checked flag:
 * clicks and long presses toggle it, and checkSelect broadcasts every checked id.
 */
package com.teltano.businessnotes.adapters;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.activitys.MainActivity;
import com.teltano.businessnotes.database.DBLib;
import com.teltano.businessnotes.items.ContentItem;
import com.teltano.businessnotes.items.FileItem;
import com.teltano.businessnotes.items.TaskListItem;
import com.teltano.businessnotes.utils.Utils;
import com.teltano.businessnotes.viewholders.ViewHolderFolderTile;
import com.teltano.businessnotes.viewholders.ViewHolderNoteTile;
import com.rey.material.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecyclerFilesTileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Host activity. It supplies columnCount, folderSize, the database helper and preferences, and
     * it sends every broadcast this adapter makes.
     */
    private MainActivity activity;
    /**
     * Public list shared with the caller. Items are changed in place (checked, moved, tile_width,
     * tile_height), so the caller sees those changes.
     */
    public List<FileItem> notes;

    public RecyclerFilesTileAdapter(MainActivity activity, List<FileItem> notes) {
        this.activity = activity;
        this.notes = notes;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is also the view type: 1 gives a folder tile and 2 a note tile. Any other
        // value gets a folder layout in onCreateViewHolder but is not bound in onBindViewHolder.
        return notes.get(position).type;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id names a slot in the list, not a particular item, and it
        // changes when items are inserted or removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case 1:
                View vhf = inflater.inflate(R.layout.view_holder_tile_folder, parent, false);
                viewHolder = new ViewHolderFolderTile(vhf);
                break;
            case 2:
                View vhn = inflater.inflate(R.layout.view_holder_tile_note, parent, false);
                viewHolder = new ViewHolderNoteTile(vhn);
                break;
            default:
                View vhd = inflater.inflate(R.layout.view_holder_tile_folder, parent, false);
                viewHolder = new ViewHolderFolderTile(vhd);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A holder whose type is neither 1 nor 2 is left showing whatever its inflated layout
        // holds.
        switch (holder.getItemViewType()) {
            case 1:
                ViewHolderFolderTile vhf = (ViewHolderFolderTile) holder;
                configureViewHolderFolder(vhf, position);
                break;
            case 2:
                ViewHolderNoteTile vhn = (ViewHolderNoteTile) holder;
                configureViewHolderNote(vhn, position);
                break;
        }
    }

    /**
     * Binds a folder tile. It picks the text size and side padding, applies the checked or moved
     * look and the title and time, then sets the background, either at once from the stored size
     * or later through setBGFolder. Last it installs the click and long-click handlers.
     */
    private void configureViewHolderFolder(final ViewHolderFolderTile holder, final int position) {
        final FileItem item = notes.get(position);

        int textSize;
        int textViewHeight;
        int paddingLeftRight = 0;
        // A folderSize of 0 shows the side views and uses the smaller sizes. Any other value hides
        // them and uses larger sizes. For example, portrait with two columns and folderSize 0
        // gives 22 sp text and 10 dp padding.
        if (activity.folderSize == 0) {
            holder.viewLeft.setVisibility(View.VISIBLE);
            holder.viewRight.setVisibility(View.VISIBLE);
            // Landscape and undefined both take the larger sizes in the else branch.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Every column count other than 1, 2 or 3, including 0, falls to the last branch.
                if (activity.columnCount == 1)
                    textSize = 30;
                else if (activity.columnCount == 2)
                    textSize = 22;
                else if (activity.columnCount == 3)
                    textSize = 16;
                else
                    textSize = 12;
                paddingLeftRight = Utils.dpToPx(activity, activity.columnCount == 1 ? 20f : activity.columnCount == 2 ? 10f : activity.columnCount == 3 ? 5f : 2f);
            } else {
                if (activity.columnCount == 1)
                    textSize = 40;
                else if (activity.columnCount == 2)
                    textSize = 30;
                else if (activity.columnCount == 3)
                    textSize = 25;
                else
                    textSize = 16;
                paddingLeftRight = Utils.dpToPx(activity, activity.columnCount == 1 ? 25f : activity.columnCount == 2 ? 15f : activity.columnCount == 3 ? 10f : 5f);
            }
        } else {
            holder.viewLeft.setVisibility(View.GONE);
            holder.viewRight.setVisibility(View.GONE);
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (activity.columnCount == 1)
                    textSize = 60;
                else if (activity.columnCount == 2)
                    textSize = 40;
                else if (activity.columnCount == 3)
                    textSize = 30;
                else
                    textSize = 18;
                paddingLeftRight = Utils.dpToPx(activity, activity.columnCount == 1 ? 30f : activity.columnCount == 2 ? 20f : activity.columnCount == 3 ? 12f : 10f);
            } else {
                if (activity.columnCount == 1)
                    textSize = 70;
                else if (activity.columnCount == 2)
                    textSize = 50;
                else if (activity.columnCount == 3)
                    textSize = 40;
                else
                    textSize = 25;
                paddingLeftRight = Utils.dpToPx(activity, activity.columnCount == 1 ? 40f : activity.columnCount == 2 ? 25f : activity.columnCount == 3 ? 20f : 12f);
            }
        }
        // The sp text size is converted as dp to get the title height in pixels, and the check
        // icon is made square at that height.
        textViewHeight = Utils.dpToPx(activity, textSize);

        holder.rlCenter.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
        holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.tvTitle.setHeight(textViewHeight);
        // Integer division: a 22 sp title gives a 7 sp time.
        holder.tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / 3);
        holder.ivCheck.getLayoutParams().height = textViewHeight;
        holder.ivCheck.getLayoutParams().width = textViewHeight;


        // A tile looks unselected only when it is neither checked nor moved. The non-short-circuit
        // & evaluates both sides.
        boolean uncheck = item.checked == 0 & item.moved == 0 ? true : false;

        // Checked or moved tiles get a darkened background, a black ripple, an icon tinted in the
        // action-mode colour and a visible check mark.
        holder.ripple.setRippleBackground(uncheck ? Color.TRANSPARENT : Utils.getColorLighter(R.color.black, 0.8f));
        holder.ripple.setRippleColor(uncheck ? item.color : ContextCompat.getColor(activity, R.color.black));
        holder.ivIcon.setColorFilter(uncheck ? item.color : ContextCompat.getColor(activity, R.color.action_mode_color));
        holder.ivCheck.setVisibility(uncheck ? View.GONE : View.VISIBLE);

        holder.tvTitle.setText(item.title);
        holder.tvTime.setText(item.getTime());
        // A tile_height of 0 means the tile has never been measured, so setBGFolder measures it
        // later. Otherwise the stored height is applied right away.
        if (item.tile_height == 0) {
            setBGFolder(holder, position, item, uncheck);
        } else {
            holder.ripple.getLayoutParams().height = item.tile_height;
            // Slot 4 holds one folder background that is shared by every folder tile. It is built
            // at the first size asked for and then reused.
            if (bmpBG[4] == null)
                bmpBG[4] = Utils.getFolderBackground(activity, item.tile_width, item.tile_height, false);
            holder.ivIcon.setImageBitmap(bmpBG[4]);
        }

        holder.ripple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any item is checked, a tap toggles selection instead of opening. With
                // status 1 a folder is pushed onto the stack and a note is opened. Any other
                // status broadcasts an unarchive request carrying status 1.
                if (!getCheck()) {
                    if (item.status == 1) {
                        if (item.type == 1)
                            pushstack(item.id, item.title, item.color);
                        else
                            openNote(item.id);
                    } else
                        archive(activity.getString(R.string.unarchive_title), activity.getString(item.type == 1 ? R.string.unarchive_folder_content : R.string.unarchive_note_content), item.id, 1);

                } else {
                    // Flips the flag between 0 and 1. checkSelect then broadcasts the full
                    // selection and redraws this position.
                    if (item.checked == 0) item.checked = 1;
                    else item.checked = 0;
                    checkSelect(position);
                }
            }
        });

        // A long press toggles selection whether or not selection mode is active. Returning true
        // consumes the event, so the click handler does not also run.
        holder.ripple.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (item.checked == 0) item.checked = 1;
                else item.checked = 0;
                checkSelect(position);
                return true;
            }
        });
    }

    /**
     * Bitmap cache for the whole adapter. Slots 0–2 hold paper bitmaps for note colours 0–2, slot
     * 3 holds the decoded thumbnail for colour 3, and slot 4 holds the folder background. This
     * class never clears it.
     */
    Bitmap[] bmpBG = new Bitmap[5];

    // Retries every 50 ms until the tile has been measured
    void setBGFolder(final ViewHolderFolderTile holder, final int position, final FileItem item, final boolean uncheck) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The list may have shrunk during the 50 ms, as in setBGNote.
                if (position >= notes.size()) return;
                // With folderSize 0 the width and height are halved. The height is 0.8 of the
                // measured width. For example, a width of 400 gives w 200 and h 160, or w 400 and
                // h 320 when folderSize is not 0.
                int w = activity.folderSize == 0 ? holder.ripple.getMeasuredWidth() / 2 : holder.ripple.getMeasuredWidth();
                int h = activity.folderSize == 0 ? (int) (holder.ripple.getMeasuredWidth() * 0.8f) / 2 : (int) (holder.ripple.getMeasuredWidth() * 0.8f);
                holder.ripple.getLayoutParams().height = h;
                if (bmpBG[4] == null)
                    bmpBG[4] = Utils.getFolderBackground(activity, w, h, false);
                // A zero size means layout has not happened yet, so the check is scheduled again.
                // tile_width stores the full measured width, not the halved w.
                if (w != 0 && h != 0) {
                    holder.ivIcon.setImageBitmap(bmpBG[4]);
                    notes.get(position).tile_width = holder.ripple.getMeasuredWidth();
                    notes.get(position).tile_height = h;
                } else {
                    setBGFolder(holder, position, item, uncheck);
                }
            }
        }, 50);
    }

    /**
     * Binds a note tile. Unlike folders, the text size depends only on orientation and column
     * count. It builds a text preview from the first content row and an extra preview from the
     * second, then sets the background and the handlers. An exception anywhere in the try block
     * stops binding at that point and is ignored.
     */
    private void configureViewHolderNote(final ViewHolderNoteTile holder, final int position) {
        try {
            final FileItem item = notes.get(position);

            int textSize, textViewHeight;
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (activity.columnCount == 1)
                    textSize = 60;
                else if (activity.columnCount == 2)
                    textSize = 40;
                else if (activity.columnCount == 3)
                    textSize = 30;
                else
                    textSize = 18;
            } else {
                if (activity.columnCount == 1)
                    textSize = 70;
                else if (activity.columnCount == 2)
                    textSize = 50;
                else if (activity.columnCount == 3)
                    textSize = 40;
                else
                    textSize = 25;
            }
            textViewHeight = Utils.dpToPx(activity, textSize);

            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            holder.tvTitle.setHeight(textViewHeight);
            // Float division for the body and integer division for the time: a 40 sp title gives
            // 16 sp text and a 13 sp time.
            holder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / 2.5f);
            holder.tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / 3);
            holder.ivCheck.getLayoutParams().height = textViewHeight;
            holder.ivCheck.getLayoutParams().width = textViewHeight;

            boolean uncheck = item.checked == 0 & item.moved == 0 ? true : false;

            holder.ripple.setRippleBackground(uncheck ? Color.TRANSPARENT : Utils.getColorLighter(R.color.black, 0.8f));
            holder.ripple.setRippleColor(ContextCompat.getColor(activity, uncheck ? R.color.color_gray : R.color.black));
            holder.ivCheck.setVisibility(uncheck ? View.GONE : View.VISIBLE);

            holder.tvTitle.setText(item.title);
            holder.tvTime.setText(item.getTime());

            // The note's content rows are queried from the database again on every bind.
            List<ContentItem> itemList = getContentList(item.id);

            // The first content row is the note text. When inner is 0 its path is used as it
            // stands, otherwise it is prefixed with the app directory. A note without content rows
            // shows no text.
            String text = itemList.isEmpty() ? "" : Utils.readNote(itemList.get(0).inner == 0 ? itemList.get(0).path : getRealPath(itemList.get(0).path));
            if (text.equals(""))
                holder.tvText.setVisibility(View.GONE);
            else {
                holder.tvText.setVisibility(View.VISIBLE);
                // Text of 50 or more characters is cut to its first 49 characters plus "...", so
                // 60 characters become a 52-character preview. Text of 49 characters is shown in
                // full.
                holder.tvText.setText(text.length() >= 50 ? text.substring(0, 49) + "..." : text);
            }

            // The second content row chooses the extra preview: type 2 is an image file, 4 a task
            // list read from the table named in its path, and 1 or 3 a voice or table icon with a
            // caption. Other types leave flContent as the last binding left it.
            if (itemList.size() > 1) {
                int type = itemList.get(1).type;
                if (type == 2) {
                    // The image path is always resolved through the activity's app directory,
                    // whatever the row's inner flag says.
                    String path = activity.getRealPath(itemList.get(1).path);
                    File image = new File(path);
                    if (image.exists()) {
                        View view = activity.getLayoutInflater().inflate(R.layout.tile_content_image, null);
                        ((ImageView) view.findViewById(R.id.iv_image)).setImageBitmap(BitmapFactory.decodeFile(path));
                        TextView tvText = (TextView) view.findViewById(R.id.tv_text);
                        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / 2.5f);
                        tvText.setText(itemList.get(1).text);
                        tvText.setVisibility(itemList.get(1).text.equals("") ? View.GONE : View.VISIBLE);
                        holder.flContent.setVisibility(View.VISIBLE);
                        // Holders are recycled, so the old preview has to be removed before the
                        // new one is added, or previews would pile up in flContent.
                        holder.flContent.removeAllViews();
                        holder.flContent.addView(view);
                    } else
                        holder.flContent.setVisibility(View.GONE);
                } else if (type == 4) {
                    holder.flContent.setVisibility(View.VISIBLE);
                    holder.flContent.removeAllViews();
                    holder.flContent.addView(createTaskListLayout(itemList.get(1).text, itemList.get(1).path, createTaskList(itemList.get(1).path), textSize));
                } else if (type == 1 || type == 3) {
                    View view = activity.getLayoutInflater().inflate(R.layout.tile_content_more, null);
                    ImageView ivIcon = ((ImageView) view.findViewById(R.id.iv_image));
                    ivIcon.getLayoutParams().height = textViewHeight;
                    ivIcon.getLayoutParams().width = textViewHeight;
                    ivIcon.setImageResource(type == 1 ? R.drawable.ic_voice : R.drawable.ic_table);
                    ivIcon.setColorFilter(ContextCompat.getColor(activity, R.color.note_tile_text));
                    TextView tvText = (TextView) view.findViewById(R.id.tv_text);
                    tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / 2.5f);
                    tvText.setText(itemList.get(1).text);
                    tvText.setVisibility(itemList.get(1).text.equals("") ? View.GONE : View.VISIBLE);

                    holder.flContent.setVisibility(View.VISIBLE);
                    holder.flContent.removeAllViews();
                    holder.flContent.addView(view);
                }
            } else {
                holder.flContent.setVisibility(View.GONE);
            }

            // A note counts as measured if either stored dimension is nonzero. Note backgrounds
            // are redrawn on each bind from the stored size, not cached whole.
            if (item.tile_height != 0 || item.tile_width != 0) {
                holder.ripple.getLayoutParams().height = item.tile_height;
                holder.ivIcon.setImageBitmap(getNoteBackground(item.tile_width, item.tile_height, item.color, uncheck));
            } else
                setBGNote(holder, position, item, uncheck);

            holder.ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!getCheck()) {
                        if (item.status == 1) {
                            if (item.type == 1)
                                pushstack(item.id, item.title, item.color);
                            else
                                openNote(item.id);
                        } else
                            archive(activity.getString(R.string.unarchive_title), activity.getString(item.type == 1 ? R.string.unarchive_folder_content : R.string.unarchive_note_content), item.id, 1);
                    } else {
                        if (item.checked == 0) item.checked = 1;
                        else item.checked = 0;
                        checkSelect(position);
                    }
                }
            });

            holder.ripple.setOnLongClickListener(new View.OnLongClickListener() {
                                                     @Override
                                                     public boolean onLongClick(View v) {
                                                         if (item.checked == 0) item.checked = 1;
                                                         else item.checked = 0;
                                                         checkSelect(position);
                                                         return true;
                                                     }
                                                 }
            );
        } catch (Exception e) {
        }
    }

    // Retries every 50 ms until the tile has been measured
    void setBGNote(final ViewHolderNoteTile holder, final int position, final FileItem item, final boolean uncheck) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Guards against both a null list and a list that has become shorter before the
                // delayed run.
                if (notes != null && position < notes.size()) {
                    int ripWidth = holder.ripple.getMeasuredWidth();
                    int ripHeight = holder.ripple.getMeasuredHeight();
                    // The minimum height is 0.8 of the width, and the drawn height is the larger
                    // of that and the measured height so long content is covered. For example,
                    // width 300 gives 240, and a measured height of 320 keeps 320.
                    int h = (int) (ripWidth * 0.8f);
                    holder.ripple.setMinimumHeight(h);
                    h = h > ripHeight ? h : ripHeight;
                    if (ripWidth != 0 && h != 0) {
                        holder.ivIcon.setImageBitmap(getNoteBackground(ripWidth, h, item.color, uncheck));
                        notes.get(position).tile_width = ripWidth;
                        notes.get(position).tile_height = h;
                    } else
                        setBGNote(holder, position, item, uncheck);
                }
            }
        }, 50);
    }

    /**
     * Reads every row of the table whose name is passed in, ordered by ID, into TaskListItems. It
     * opens and closes its own DBLib, while the column indexes are looked up through the
     * activity's helper. The checked column is named "chek".
     */
    private List<TaskListItem> createTaskList(String table) {
        List<TaskListItem> taskList = new ArrayList<>();
        DBLib dblib = new DBLib(activity);
        Cursor c = dblib.getCursor("Select * from " + table + " ORDER BY ID ASC");
        if (c.moveToFirst()) {
            int id = activity.dblib.getindex(c, "id");
            int check = activity.dblib.getindex(c, "chek");
            int text = activity.dblib.getindex(c, "text");
            // The loop starts only after moveToFirst succeeds, so an empty table gives an empty
            // list.
            while (true) {
                TaskListItem item = new TaskListItem(c.getInt(id), c.getInt(check), c.getString(text));
                taskList.add(item);
                if (!c.moveToNext()) break;
            }
        }
        c.close();
        dblib.closeDBLib();
        return taskList;
    }

    /**
     * Builds a vertical layout holding a bold title and then one inflated row per task, with a
     * checkbox and struck or plain text depending on check == 1.
     */
    private LinearLayout createTaskListLayout(String title, String task_list_name, List<TaskListItem> taskList, int textSize) {
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(activity);

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final int content_task_list_color = ContextCompat.getColor(activity, R.color.content_task_list_color);

        TextView tvTitle = new TextView(activity);
        // The later setTextSize call wins, so the title ends up at textSize / 3 sp, for example 40
        // → 13.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        tvTitle.setText(title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / 3);

        int padding = Utils.dpToPx(activity, 5f);
        tvTitle.setPadding(padding, padding, padding, padding);
        linearLayout.addView(tvTitle, llLayoutParams);

        for (int i = 0; i < taskList.size(); i++) {
            View view = activity.getLayoutInflater().inflate(R.layout.item_task_tile, null, true);

            CheckBox chbCheck = (CheckBox) view.findViewById(R.id.chb_task);
            chbCheck.setChecked(taskList.get(i).check == 1);

            TextView tvCheck = (TextView) view.findViewById(R.id.tv_task);
            tvCheck.setText(Utils.getStrokeText(activity, taskList.get(i).text, taskList.get(i).check == 1));
            // Integer division: a 40 sp title gives 10 sp task text.
            tvCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / 4);

            // The divider shows under every row except the last.
            view.findViewById(R.id.divider).setVisibility(i == taskList.size() - 1 ? View.GONE : View.VISIBLE);

            linearLayout.addView(view, llLayoutParams);
        }

        return linearLayout;
    }

    /**
     * Draws a rounded rectangle inset by 5 dp into a new bitmap of size w × h. Unselected colours
     * 0–2 use a cached paper texture. Colour 3 uses a background thumbnail at half alpha, or base
     * colour 0 when that file is missing. Colours 4–10 map to base colours 0–6, and any other
     * value to base colour 7. Checked or moved tiles use the action-mode colour.
     */
    Bitmap getNoteBackground(int w, int h, int color, boolean uncheck) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);
        int corner_radius = Utils.dpToPx(activity, 5f);
        int padding = Utils.dpToPx(activity, 5f);
        Rect rectSRC = new Rect(0, 0, w - padding * 2, h - padding * 2);
        RectF rectF = new RectF(padding, padding, w - padding, h - padding);

        if (uncheck) {
            if (color == 0 || color == 1 || color == 2) {
                // The opaque rounded shape is drawn first. SRC_IN then keeps paper pixels only
                // where that shape was painted, which gives the texture rounded corners.
                canvas.drawRoundRect(rectF, corner_radius, corner_radius, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                // The paper is rebuilt only when it is missing or shorter than h. A taller cached
                // bitmap is reused, and rectSRC takes its top-left region sized to the inset
                // rectangle.
                if (bmpBG[color] == null)
                    bmpBG[color] = Utils.getPaper(activity, w, h, color, 2);
                else if (bmpBG[color].getHeight() < h)
                    bmpBG[color] = Utils.getPaper(activity, w, h, color, 2);
                canvas.drawBitmap(bmpBG[color], rectSRC, rectF, paint);
                drawBorder(canvas, paint, rectF, corner_radius);
            } else if (color == 3) {
                String bgPath = getRealPath("Background/bg_thumb.nomedia");
                File bgFile = new File(bgPath);
                if (bgFile.exists()) {
                    if (bmpBG[3] == null)
                        bmpBG[3] = BitmapFactory.decodeFile(bgPath);
                    // An alpha of 127 draws the thumbnail at about half opacity. The same paint,
                    // still at that alpha, then draws the border.
                    paint.setAlpha(127);
                    Bitmap bgm = Utils.getBackgroundFromBmp(bmpBG[3], w, h);
                    canvas.drawBitmap(bgm, new Rect(0, 0, bgm.getWidth(), bgm.getHeight()), rectF, paint);
                    drawBorder(canvas, paint, rectF, corner_radius);
                } else
                    drawColor(canvas, paint, ContextCompat.getColor(activity, R.color.base_note_color_0), rectF, corner_radius);
            } else
                drawColor(canvas, paint, ContextCompat.getColor(activity,
                        color == 4 ? R.color.base_note_color_0
                                : color == 5 ? R.color.base_note_color_1
                                : color == 6 ? R.color.base_note_color_2
                                : color == 7 ? R.color.base_note_color_3
                                : color == 8 ? R.color.base_note_color_4
                                : color == 9 ? R.color.base_note_color_5
                                : color == 10 ? R.color.base_note_color_6
                                : R.color.base_note_color_7), rectF, corner_radius);
        } else
            drawColor(canvas, paint, ContextCompat.getColor(activity, R.color.action_mode_color), rectF, corner_radius);

        return bitmap;
    }

    /**
     * Fills the shape, then outlines it. Because drawBorder switches the shared paint to STROKE,
     * fills must happen before the border is drawn.
     */
    void drawColor(Canvas canvas, Paint paint, int color, RectF rectF, int corner_radius) {
        paint.setColor(color);
        canvas.drawRoundRect(rectF, corner_radius, corner_radius, paint);
        drawBorder(canvas, paint, rectF, corner_radius);
    }

    /**
     * Changes the passed paint's style and colour, so any later drawing with that paint is a gray
     * outline.
     */
    void drawBorder(Canvas canvas, Paint paint, RectF rectF, int corner_radius) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRoundRect(rectF, corner_radius, corner_radius, paint);
    }

    /**
     * Returns the rows of the notes table for this note id as ContentItems holding type, text,
     * path and inner, in cursor order. It returns an empty list when there are none. It uses the
     * activity's shared helper and closes only the cursor.
     */
    private List<ContentItem> getContentList(int note_id) {
        List<ContentItem> itemList = new ArrayList<>();
        Cursor c = activity.dblib.getCursor("Select * from notes where note_id = '" + String.valueOf(note_id) + "'");
        if (c.moveToFirst()) {
            int type = activity.dblib.getindex(c, "type");
            int text = activity.dblib.getindex(c, "text");
            int path = activity.dblib.getindex(c, "path");
            int inner = activity.dblib.getindex(c, "inner");
            do {
                ContentItem item = new ContentItem(activity, 0, c.getInt(type), c.getString(text), c.getString(path), c.getInt(inner), 0);
                itemList.add(item);
            } while (c.moveToNext());
        }
        c.close();
        return itemList;
    }

    /**
     * Joins the stored appdirectory preference and the relative path by plain concatenation, with
     * no separator added.
     */
    public String getRealPath(String path) {
        return activity.sPref.getString("appdirectory", "") + path;
    }

    /**
     * Each of these helpers sends a broadcast with a fixed action name and extras. The activity or
     * another registered receiver does the actual work.
     */
    private void pushstack(int id, String title, int color) {
        Intent in = new Intent("pushstack");
        in.putExtra("id", id);
        in.putExtra("title", title);
        in.putExtra("color", color);
        activity.sendBroadcast(in);
    }

    private void archive(String title, String content, int id, int status) {
        Intent in = new Intent("toarchive");
        in.putExtra("title", title);
        in.putExtra("content", content);
        in.putExtra("id", id);
        in.putExtra("status", status);
        activity.sendBroadcast(in);
    }

    private void delete(int type, String title, String content, int id) {
        Intent in = new Intent("delete");
        in.putExtra("type", type);
        in.putExtra("title", title);
        in.putExtra("content", content);
        in.putExtra("id", id);
        activity.sendBroadcast(in);
    }

    private void update(int type, int id, String title, int color) {
        Intent in = new Intent("update");
        in.putExtra("type", type);
        in.putExtra("id", id);
        in.putExtra("title", title);
        in.putExtra("color", color);
        activity.sendBroadcast(in);
    }

    /**
     * For each id, finds the first matching item by a linear search and broadcasts an update with
     * its current type, title and colour. Ids that are not in the list are skipped.
     */
    public void updateFoID(int[] array_check_items_id) {
        for (int id : array_check_items_id) {
            FileItem fileItem = null;
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).id == id) {
                    fileItem = notes.get(i);
                    break;
                }
            }
            if (fileItem != null)
                update(fileItem.type, fileItem.id, fileItem.title, fileItem.color);
        }
    }

    private void openNote(int id) {
        Intent in = new Intent("opennote");
        in.putExtra("id", id);
        activity.sendBroadcast(in);
    }

    /**
     * Collects the ids of all checked items in list order and broadcasts them as an int array,
     * which is empty when nothing is checked. It then redraws only the given position so that
     * tile's check mark and colours change.
     */
    private void checkSelect(int position) {
        ArrayList<Integer> list_id = new ArrayList<>();

        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).checked == 1)
                list_id.add(notes.get(i).id);
        }

        int[] array_id = Utils.convertListIntToArray(list_id);

        Intent in = new Intent("checkitem");
        in.putExtra("checklistid", array_id);

        activity.sendBroadcast(in);

        notifyItemChanged(position);
    }

    /**
     * Broadcasts the move request, then redraws every tile, since moved flags may change the look
     * of any of them.
     */
    public void move(int id) {
        Intent in = new Intent("move");
        in.putExtra("moveid", id);
        activity.sendBroadcast(in);
        notifyDataSetChanged();
    }

    /**
     * Clears selection on every item and redraws every tile, because any of them may have been
     * showing as checked.
     */
    public void unCheck() {
        for (int i = 0; i < notes.size(); i++)
            notes.get(i).checked = 0;
        notifyDataSetChanged();
    }

    public void unMoved() {
        for (int i = 0; i < notes.size(); i++)
            notes.get(i).moved = 0;
        notifyDataSetChanged();
    }

    /**
     * Returns true as soon as one checked item is found. An empty list gives false. Click handlers
     * use it to decide between opening an item and toggling selection.
     */
    private boolean getCheck() {
        if (notes.size() != 0) {
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).checked == 1)
                    return true;
            }
            return false;
        } else
            return false;
    }
}
