/*
 * Renders a note's content items in a RecyclerView, choosing a view holder by each item's type
 * code: 0 text, 1 audio, 2 image, 3 table, 4 task list. Binding checks the backing file of text,
 * image and audio items. For tables and task lists, it reads a database table named by the item's
 * path and builds the rows as views on the fly. Edits are handed to dialogs and actions on the
 * owning NoteActivity, mostly after a short delay. One MediaPlayer serves every audio item:
 * item_position and slider point at the item being played, and a Timer moves that slider while it
 * plays.
 */
package com.teltano.businessnotes.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.activitys.NoteActivity;
import com.teltano.businessnotes.database.DBLib;
import com.teltano.businessnotes.items.ContentItem;
import com.teltano.businessnotes.items.EditItem;
import com.teltano.businessnotes.items.TableCellItem;
import com.teltano.businessnotes.items.TaskListItem;
import com.teltano.businessnotes.utils.Utils;
import com.teltano.businessnotes.viewholders.ViewHolderAudio;
import com.teltano.businessnotes.viewholders.ViewHolderImage;
import com.teltano.businessnotes.viewholders.ViewHolderTable;
import com.teltano.businessnotes.viewholders.ViewHolderTaskList;
import com.teltano.businessnotes.viewholders.ViewHolderText;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.balysv.materialripple.MaterialRippleLayout;
import com.github.clans.fab.FloatingActionButton;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.Slider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The list in contents is the model. Removals and text clears are made on it here and followed by
 * notify calls. Positions captured in listeners at bind time are used later as indices into it.
 */
public class RecyclerNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Source of preferences, paths, the database helper and every dialog; most user actions are
     * forwarded to it.
     */
    private NoteActivity activity;
    /**
     * Shared with the caller by reference. The adapter removes entries and writes text,
     * audio_state and audio_position into its items.
     */
    public List<ContentItem> contents;
    /**
     * The single player for all audio items. It is null whenever nothing is loaded, and several
     * methods test that to decide whether something is playing.
     */
    private MediaPlayer mp;
    /**
     * Moves the playing item's slider; cancelled by pauseAudio and stopAudio.
     */
    private Timer timerPlay;
    /**
     * Index in contents of the audio item being played, or last targeted by a slider release; -1
     * until the first one.
     */
    private int item_position = -1;
    /**
     * Slider of the holder item_position refers to. pauseAudio sets it to null, which stops the
     * timer from moving it.
     */
    private Slider slider;

    /**
     * The list is kept by reference, so changes the caller makes to it need a notify call before
     * they show.
     */
    public RecyclerNoteAdapter(NoteActivity activity, List<ContentItem> list) {
        this.activity = activity;
        contents = list;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type field is used directly as the view type, so the codes switched on when
        // creating and binding holders must match it.
        return contents.get(position).type;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when an item before it is removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (type) {
            case 0:
                holder = new ViewHolderText(inflater.inflate(R.layout.view_holder_text, parent, false));
                break;
            case 1:
                holder = new ViewHolderAudio(inflater.inflate(R.layout.view_holder_audio, parent, false));
                break;
            case 2:
                holder = new ViewHolderImage(inflater.inflate(R.layout.view_holder_image, parent, false));
                break;
            case 3:
                holder = new ViewHolderTable(inflater.inflate(R.layout.view_holder_table, parent, false));
                break;
            case 4:
                holder = new ViewHolderTaskList(inflater.inflate(R.layout.view_holder_task_list, parent, false));
                break;
            // Any other code gets an empty layout inside a ViewHolderText. The binding switch has
            // no case for such a code, so that holder is never bound.
            default:
                holder = new ViewHolderText(inflater.inflate(R.layout.view_holder_empty, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This is the code getItemViewType gave for the position, so each cast matches the holder
        // created for that code.
        switch (holder.getItemViewType()) {
            case 0:
                ViewHolderText vht = (ViewHolderText) holder;
                configureViewHolderText(vht, position);
                break;
            case 2:
                ViewHolderImage vhi = (ViewHolderImage) holder;
                configureViewHolderImage(vhi, position);
                break;
            case 1:
                ViewHolderAudio vha = (ViewHolderAudio) holder;
                configureViewHolderAudio(vha, position);
                break;
            case 3:
                ViewHolderTable vhtb = (ViewHolderTable) holder;
                configureViewHolderTable(vhtb, position);
                break;
            case 4:
                ViewHolderTaskList vhts = (ViewHolderTaskList) holder;
                configureViewHolderTaskList(vhts, position);
                break;
        }
    }

    /**
     * Shows a text item in its EditText and styles it from the preferences. The size is the entry
     * of Utils.arrayFontSize at the index stored under fontsize (3 if absent), parsed as sp. The
     * color comes from fontcolor, and bold and italic from two flags. Each bind also hooks the
     * text tools and the undo/redo helper to this EditText.
     */
    private void configureViewHolderText(final ViewHolderText holder, final int position) {
        final ContentItem item = contents.get(position);
        String path;

        if (item != null) {
            // With one item in the list the text fills the screen; otherwise it wraps its content.
            itemSetHeight(holder.rlRoot, holder.etText);
            // Column count and row id are zero because only table menus use them.
            itemSetMenu(holder.ivMenu, item, position, 0, 0);

            // inner 0 means the stored path is used as it is; any other value resolves it through
            // getRealPath.
            if (item.inner == 0) path = item.path;
            else path = activity.getRealPath(item.path);

            File file = new File(path);

            // A missing file does not hide the text: the stored text is shown with a red not-exist
            // message after it.
            if (file.exists()) holder.etText.setText(item.text);
            else holder.etText.setText(getErrorText(item.text,
                    activity.getString(R.string.file_not_exist)));

            // EditText set focus change
            holder.etText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // The text tools bar is visible exactly while this EditText has focus.
                @Override
                public void onFocusChange(View view, boolean b) {
                    activity.llTextTools.setVisibility(b ? View.VISIBLE : View.GONE);
                }
            });

            // EditText request focus
            final Handler handler_t = new Handler();
            // Run 100 ms later rather than during binding. The undo/redo helper is then pointed at
            // this EditText, so it follows the text holder bound last.
            handler_t.postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.etText.requestFocus();
                    activity.editTextUndoRedo.setEditText(holder.etText);
                }
            }, 100);

            // EditText set text settings
            holder.etText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Integer.parseInt(Utils.arrayFontSize[activity.sPref.getInt("fontsize", 3)]));

            // Black when no color has been saved.
            holder.etText.setTextColor(activity.sPref.getInt("fontcolor", Color.BLACK));

            boolean style_bold = activity.sPref.getBoolean("fontstylebold", false);
            boolean style_italic = activity.sPref.getBoolean("fontstyleitalic", false);

            // Both flags give BOLD_ITALIC, one gives BOLD or ITALIC, and neither gives NORMAL.
            holder.etText.setTypeface(null, style_bold ? style_italic ? Typeface.BOLD_ITALIC :
                    Typeface.BOLD : style_italic ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }

    /**
     * Shows an image item with an optional description. Here the path always goes through
     * getRealPath, whatever inner holds.
     */
    private void configureViewHolderImage(final ViewHolderImage holder, final int position) {
        final ContentItem item = contents.get(position);

        if (item != null) {
            final String path = activity.getRealPath(item.path);

            itemSetMenu(holder.ivMenu, item, position, 0, 0);

            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)
                    holder.ivImage.getLayoutParams();

            // With no description the text view is hidden and the image gets a 30 dp right margin;
            // with one, the margin is dropped. The params are set on every bind because holders
            // are recycled and keep old values.
            if (item.text.equals("")) {
                holder.tvText.setVisibility(View.GONE);
                relativeParams.setMargins(0, 0, Utils.dpToPx(activity, 30), 0);
            } else {
                holder.tvText.setVisibility(View.VISIBLE);
                holder.tvText.setText(item.text);
                holder.tvText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the position and text captured at bind time.
                        activity.dialogChangeDescription(position, item.id, item.type, item.text);
                    }
                });
                relativeParams.setMargins(0, 0, 0, 0);
            }

            holder.ivImage.setLayoutParams(relativeParams);
            File image = new File(path);

            // The image is decoded in full from the resolved path on every bind and framed by
            // Utils.getImageBorder. A tap opens the image viewer on Utils.getImagePath(path)
            // rather than on path itself.
            if (image.exists()) {
                holder.ivImage.setVisibility(View.VISIBLE);
                holder.ivImage.setImageBitmap(Utils.getImageBorder(activity,
                        BitmapFactory.decodeFile(path)));
                holder.ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.startImageViewActivity(Utils.getImagePath(path));
                    }
                });
            } else {
                // On a missing file the image is hidden, and the description is shown even when
                // empty, followed by the red not-exist message.
                holder.ivImage.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.VISIBLE);
                holder.tvText.setText(getErrorText(item.text,
                        activity.getString(R.string.file_not_exist)));
            }
        }
    }

    /**
     * Shows an audio item with a play button, a slider and a time label, and wires them to the
     * shared player. audio_state 1 shows play (stopped or paused) and 2 shows pause (playing); -1
     * leaves the button icon unchanged. The arithmetic treats audio_duration * 100 as the length
     * in milliseconds and audio_position as a fraction from 0 to 1.
     */
    private void configureViewHolderAudio(final ViewHolderAudio holder, final int position) {
        final ContentItem item = contents.get(position);

        if (item != null) {
            itemSetMenu(holder.ivMenu, item, position, 0, 0);

            if (item.text.equals("")) holder.tvText.setVisibility(View.GONE);
            else {
                holder.tvText.setVisibility(View.VISIBLE);
                holder.tvText.setText(item.text);
                holder.tvText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.dialogChangeDescription(position, item.id, item.type, item.text);
                    }
                });
            }

            File audio = new File(activity.getRealPath(item.path));

            if (audio.exists()) {
                holder.fabPlay.setVisibility(View.VISIBLE);
                holder.rlAudio.setVisibility(View.VISIBLE);
                if (item.audio_state != -1) {
                    playerSetState(holder.fabPlay, contents.get(position).audio_state, position);
                }
                // An item found playing when it is bound is restarted. Any current player is
                // stopped and its slider reset to 0. This holder's slider then becomes the target,
                // and playAudio seeks to the saved audio_position.
                if (item.audio_state == 2) {
                    pauseAudio(true);
                    item_position = position;
                    slider = holder.sliderAudio;
                    playAudio();
                }

                final Handler handler = new Handler();
                // The saved fraction is restored 100 ms after binding, without animation.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.sliderAudio.setPosition(item.audio_position, false);
                    }
                }, 100);

                holder.fabPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // To start, a player already running (for another item or this one) is
                        // stopped without resetting its slider. That item is set back to play and
                        // rebound, and then this item takes over item_position and slider. The
                        // slider keeps its place, so audio_position lets playback resume where it
                        // was paused.
                        if (item.audio_state == 1) {
                            if (mp != null) {
                                pauseAudio(false);
                                contents.get(item_position).audio_state = 1;
                                notifyItemChanged(item_position);
                            }
                            playerSetState(holder.fabPlay, 2, position);
                            item_position = position;
                            slider = holder.sliderAudio;
                            playAudio();
                        } else if (item.audio_state == 2) {
                            // Pausing leaves the slider where it is, and the next start seeks back
                            // to it.
                            pauseAudio(false);
                            playerSetState(holder.fabPlay, 1, position);
                        }
                    }
                });

                holder.sliderAudio.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Stopping the player on press also cancels the timer, so only the finger
                        // moves the slider. If another item was playing, it is reset to play and
                        // rebound; otherwise this button shows play.
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (mp != null) {
                                    pauseAudio(false);
                                    if (item_position != position) {
                                        contents.get(item_position).audio_state = 1;
                                        notifyItemChanged(item_position);
                                    } else playerSetState(holder.fabPlay, 1, position);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // On release, item_position and slider are pointed at this holder
                                // 400 ms later; playback is not started here.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        item_position = position;
                                        slider = holder.sliderAudio;
                                    }
                                }, 400);
                                break;
                        }
                        // Returning false leaves the touch to the Slider, so dragging still works.
                        return false;
                    }
                });

                holder.sliderAudio.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
                    @Override
                    public void onPositionChanged(Slider slider, boolean b, float oldPos,
                                                  float newPos, int oldValue, int newValue) {
                        // The new fraction is stored in the item, where rebinding and the next
                        // start read it. The label's x is (slider width - 55 dp) * fraction + 5
                        // dp: 5 dp from the left at 0, and 50 dp short of the right end at 1.
                        item.audio_position = newPos;
                        holder.tvTimer.setLeft((int) ((holder.sliderAudio.getWidth() - Utils.dpToPx(activity, 55)) * newPos)
                                + Utils.dpToPx(activity, 5));

                        // Position 0 shows the zero time and sets the play icon. Otherwise the
                        // label shows audio_duration * newValue formatted as mm:ss; with
                        // audio_duration 300 and a value of 50 that is 15 000.
                        if (newPos == 0) {
                            holder.tvTimer.setText(R.string.zero_time);
                            playerSetState(holder.fabPlay, 1, position);
                        } else holder.tvTimer.setText(Utils.getTimeFromFormat(item.audio_duration * newValue, "mm:ss"));
                    }
                });
            } else {
                // On a missing file the controls are hidden, and the description is shown with the
                // red message.
                holder.fabPlay.setVisibility(View.GONE);
                holder.rlAudio.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.VISIBLE);
                holder.tvText.setText(getErrorText(item.text, activity.getString(R.string.file_not_exist)));
            }
        }
    }

    /**
     * Shows a table item. On every bind its rows are read from the database table named by
     * item.path and rebuilt as a fresh TableLayout inside a HorizontalScrollView.
     */
    private void configureViewHolderTable(final ViewHolderTable holder, final int position) {
        final ContentItem item = contents.get(position);

        if (item != null) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder
                    .rlTable.getLayoutParams();

            // Same description and margin handling as image items, applied to the table container.
            if (item.text.equals("")) {
                holder.tvText.setVisibility(View.GONE);
                relativeParams.setMargins(0, 0, Utils.dpToPx(activity, 30), 0);
            } else {
                holder.tvText.setVisibility(View.VISIBLE);
                holder.tvText.setText(item.text);
                holder.tvText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.dialogChangeDescription(position, item.id, item.type, item.text);
                    }
                });
                relativeParams.setMargins(0, 0, 0, 0);
            }

            holder.rlTable.setLayoutParams(relativeParams);
            HorizontalScrollView hsv = new HorizontalScrollView(activity);

            List<List<TableCellItem>> table_list = createTableList(item.path);
            // The rows are read once and reused below for the menu's column count.
            hsv.addView(createTableLayout(position, item.path, table_list));

            // A recycled holder still holds its previous table, so its views are removed first.
            // getTable relies on this rl_table, scroll view, table nesting.
            holder.rlTable.removeAllViews();
            holder.rlTable.addView(hsv);

            // The first row is the title row: its size is the column count and its id goes to the
            // menu. The table is expected to hold at least one row.
            List<TableCellItem> row = table_list.get(0);
            itemSetMenu(holder.ivMenu, item, position, row.size(), row.get(0).item_id);
        }
    }

    /**
     * Shows a task list item, rebuilt from its database table on every bind in the same way as
     * tables.
     */
    private void configureViewHolderTaskList(final ViewHolderTaskList holder, final int position) {
        final ContentItem item = contents.get(position);

        if (item != null) {
            itemSetMenu(holder.ivMenu, item, position, 0, 0);

            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder
                    .rlTaskList.getLayoutParams();

            if (item.text.equals("")) {
                holder.tvText.setVisibility(View.GONE);
                relativeParams.setMargins(0, 0, Utils.dpToPx(activity, 30), 0);
            } else {
                holder.tvText.setVisibility(View.VISIBLE);
                holder.tvText.setText(item.text);
                holder.tvText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.dialogChangeDescription(position, item.id, item.type, item.text);
                    }
                });
                relativeParams.setMargins(0, 0, 0, 0);
            }

            holder.rlTaskList.setLayoutParams(relativeParams);
            // Old task views are removed first, because holders are recycled.
            holder.rlTaskList.removeAllViews();
            holder.rlTaskList.addView(createTaskListLayout(position, item.path, createTaskList(item.path)));
        }
    }

    /**
     * State 1 shows the play icon and any other value the pause icon. The state is also written
     * into the item, so a later bind shows the same icon.
     */
    private void playerSetState(FloatingActionButton fab, int state, int pos) {
        Drawable drawable = ContextCompat.getDrawable(activity, state == 1 ?
                R.drawable.ic_play : R.drawable.ic_pause);

        fab.setImageDrawable(drawable);
        contents.get(pos).audio_state = state;
    }

    /**
     * Plays the item at item_position from its saved fraction. Callers set item_position and
     * slider first and stop any earlier player, because mp is replaced here without being
     * released.
     */
    private void playAudio() {
        mp = new MediaPlayer();
        mp.setLooping(false);
        mp.setVolume(1.0f, 1.0f);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pauseAudio(true);
            }
        });

        try {
            // Resolved through getRealPath, whatever inner holds.
            mp.setDataSource(activity.getRealPath(contents.get(item_position).path));
            mp.prepare();
        } catch (IOException e) {
            // A file that can't be opened or prepared is not started: the item shows play again.
            mp.release();
            mp = null;
            contents.get(item_position).audio_state = 1;
            notifyItemChanged(item_position);
            Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        // Playback starts before the seek.
        mp.start();

        // The saved fraction is turned into milliseconds: with audio_position 0.5 and
        // audio_duration 300, seekTo gets 0.5 * 300 * 100 = 15 000. Position 0 skips the seek.
        if (contents.get(item_position).audio_position != 0) {
            mp.seekTo((int) ((contents.get(item_position).audio_position
                    * contents.get(item_position).audio_duration) * 100));
        }

        // The period is audio_duration ms, a hundredth of the length, so the slider moves about
        // 100 times over a full play; a value of 300 ticks every 300 ms.
        timerPlay = new Timer();
        timerPlay.schedule(new timerPlayTask(), 0, contents.get(item_position).audio_duration);
    }

    /**
     * Stops and releases the player and its timer. With set_start_pos the slider goes back to 0;
     * otherwise it stays, and so does the position. The timer and slider references are dropped,
     * so ticks already queued do nothing. Any exception is swallowed.
     */
    private void pauseAudio(boolean set_start_pos) {
        if (mp != null) {
            try {
                stopPlayer();

                if (timerPlay != null) timerPlay.cancel();
                if (set_start_pos) slider.setValue(0, false);
                timerPlay = null;
                slider = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Public stop, used here before menus and dialogs. It also marks the playing item as play and
     * rebinds it, but keeps the slider reference. A failing lookup, such as item_position out of
     * range after a removal, is ignored.
     */
    public void stopAudio() {
        if (mp != null) {
            stopPlayer();
            if (timerPlay != null) timerPlay.cancel();
            try {
                contents.get(item_position).audio_state = 1;
                notifyItemChanged(item_position);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stop, reset and release in that order, then null, so later checks on mp see no player.
     */
    private void stopPlayer() {
        if (mp != null) {
            try {
                mp.stop();
                mp.reset();
                mp.release();
                mp = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads every row of the named table, ordered by ID, into rows of cells. The columns are taken
     * to be id followed by COLUMN_0, COLUMN_1 and so on, so a cursor with n+1 columns gives n
     * cells per row. Each cell keeps its column name (cursor column i + 1), its row id and its
     * text. Row 0 holds the column titles, and an empty table gives an empty list.
     */
    private List<List<TableCellItem>> createTableList(String table) {
        List<List<TableCellItem>> table_list = new ArrayList<>();
        // A separate DBLib runs the query and is closed at the end, while column indices come from
        // the activity's own helper.
        DBLib dblib = new DBLib(activity);
        Cursor c = dblib.getCursor("Select * from " + table + " ORDER BY ID ASC");

        if (c.moveToFirst()) {
            int id = activity.dblib.getindex(c, "id");
            // Every column but id is a cell column: for id, COLUMN_0 and COLUMN_1 the array has 2
            // entries.
            int[] col = new int[c.getColumnCount() - 1];

            for (int i = 0; i < col.length; i++) {
                col[i] = activity.dblib.getindex(c, "COLUMN_" + String.valueOf(i));
            }

            do {
                List<TableCellItem> rowList = new ArrayList<>();
                for (int i = 0; i < col.length; i++) {
                    rowList.add(new TableCellItem(c.getColumnName(i + 1),
                            c.getInt(id), c.getString(col[i])));
                }
                table_list.add(rowList);
            } while (c.moveToNext());
        }
        c.close();
        dblib.closeDBLib();
        return table_list;
    }

    /**
     * Builds a grid one column wider than the data: column 0 holds row numbers, row 0 the column
     * titles, and the corner shows №. For 3 columns and 4 rows in table_list it makes 4 TableRows
     * of 4 cells. The gray table background shows through the 1 px cell margins as grid lines. j
     * is the grid column, so data column k sits at j = k + 1.
     */
    private TableLayout createTableLayout(final int recycler_item_pos, final String table_name,
                                          List<List<TableCellItem>> table_list) {

        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams();
        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
        tableRowParams.setMargins(1, 1, 1, 1);
        TableLayout tableLayout = new TableLayout(activity);
        tableLayout.setBackgroundColor(Color.GRAY);

        int table_color = Utils.getColorLighter(ContextCompat.getColor(activity,
                R.color.content_table_color), 0.8f);

        final int num_width = Utils.dpToPx(activity, 30);
        final int cell_width = Utils.dpToPx(activity, 50);

        for (int i = 0; i < table_list.size(); i++) {
            final List<TableCellItem> row = table_list.get(i);
            TableRow tableRow = new TableRow(activity);
            tableRow.setGravity(Gravity.CENTER);

            for (int j = 0; j < row.size() + 1; j++) {
                TextView tvCell = new myTextView(activity);

                if (i == 0 && j == 0) {
                    tvCell.setMinWidth(num_width);
                    tvCell.setTypeface(null, Typeface.BOLD);
                    tvCell.setText("№");
                    tvCell.setBackgroundColor(table_color);
                } else if (i == 0) {
                    final int column_num = j;
                    final int row_num = i;
                    final String title = row.get(j - 1).text;
                    final int column_count = row.size();
                    final int row_id = row.get(0).item_id;
                    tvCell.setMinWidth(cell_width);
                    tvCell.setTypeface(null, Typeface.BOLD);
                    tvCell.setText(title);
                    tvCell.setBackgroundResource(R.drawable.header_color_selector);
                    tvCell.setOnClickListener(columnHeaderClick(recycler_item_pos,
                            column_num, row_num, table_name, title, column_count, row_id));
                } else if (j == 0) {
                    final int column_num = j;
                    final int row_num = i;
                    final int column_count = row.size();
                    final int row_count = table_list.size();
                    final int row_id = row.get(0).item_id;
                    final int row_prev_id = table_list.get(i - 1).get(0).item_id;
                    final int row_next_id = (i == table_list.size() - 1) ?
                            -1 : table_list.get(i + 1).get(0).item_id;
                    tvCell.setMinWidth(num_width);
                    tvCell.setTypeface(null, Typeface.BOLD);
                    tvCell.setText(String.valueOf(i));
                    tvCell.setBackgroundResource(R.drawable.header_color_selector);
                    tvCell.setOnClickListener(rowHeaderClick(recycler_item_pos, column_num,
                            row_num, column_count, table_name, row_count, row_id, row_prev_id, row_next_id));
                } else {
                    final int column_num = j;
                    final int row_num = i;
                    final String text = row.get(j - 1).text;
                    final int item_id = row.get(j - 1).item_id;
                    tvCell.setMinWidth(cell_width);
                    tvCell.setText(row.get(j - 1).text);
                    // Backgrounds alternate by row parity. resetTableColor uses the same rule, so
                    // a reset restores this look.
                    tvCell.setBackgroundResource(i % 2 == 0 ? R.drawable.cell_color_selector1
                            : R.drawable.cell_color_selector2);
                    // The cell's item_id is the id of its row.
                    tvCell.setOnClickListener(cellClick(table_name, text, item_id,
                            recycler_item_pos, column_num, row_num));
                }
                tableRow.addView(tvCell, tableRowParams);
            }
            tableLayout.addView(tableRow, tableLayoutParams);
        }
        return tableLayout;
    }

    /**
     * On a column header tap, stops audio and highlights the column. 300 ms later it opens the
     * column dialog with the 0-based data column, the grid column minus 1.
     */
    private View.OnClickListener columnHeaderClick(final int recycler_item_pos, final int column_num, final int row_num,
                                                   final String table_name, final String title, final int column_count,
                                                   final int row_id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudio();
                changeTableColor(recycler_item_pos, column_num, row_num);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.dialogChangeColumn(recycler_item_pos, column_num - 1, row_num,
                                table_name, title, column_count, row_id);
                    }
                }, 300);
            }
        };
    }

    /**
     * On a row header tap, highlights the row and opens the row dialog 300 ms later. column_num is
     * 0 here, so -1 is passed as the column. row_count - 1 is the number of data rows: 4 rows in
     * the list give 3.
     */
    private View.OnClickListener rowHeaderClick(final int recycler_item_pos, final int column_num, final int row_num,
                                                final int column_count, final String table_name, final int row_count,
                                                final int row_id, final int row_prev_id, final int row_next_id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudio();
                changeTableColor(recycler_item_pos, column_num, row_num);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.dialogChangeRow(recycler_item_pos, column_num - 1, row_num,
                                column_count, table_name, row_count - 1, row_id, row_prev_id, row_next_id);
                    }
                }, 300);
            }
        };
    }

    /**
     * On a cell tap, clears any highlight and opens the cell dialog 300 ms later with the grid
     * column and row. A null text is passed as an empty string.
     */
    private View.OnClickListener cellClick(final String table_name, final String text, final int row_id,
                                           final int recycler_item_pos, final int column_num, final int row_num) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudio();
                resetTableColor(recycler_item_pos);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.dialogChangeCell(table_name, text == null ? "" : text, row_id,
                                recycler_item_pos, column_num, row_num, 0);
                    }
                }, 300);
            }
        };
    }

    /**
     * Highlights data cells only; the loops start at 1, skipping the number column and the title
     * row. A column header tap has row_num 0, so only the column matches; a row header tap has
     * column_num 0, so only the row matches. A table that is not on screen is left alone.
     */
    private void changeTableColor(int recycler_item_pos, int column_num, int row_num) {
        try {
            resetTableColor(recycler_item_pos);
            TableLayout table = getTable(recycler_item_pos);

            if (table != null) {
                for (int i = 1; i < table.getChildCount(); i++) {
                    TableRow row = (TableRow) table.getChildAt(i);

                    for (int j = 1; j < row.getChildCount(); j++) {
                        TextView tv = (TextView) row.getChildAt(j);

                        if (j == column_num) tv.setBackgroundColor(ContextCompat.getColor(activity,
                                R.color.content_table_color_choice));
                        if (i == row_num) tv.setBackgroundColor(ContextCompat.getColor(activity,
                                R.color.content_table_color_choice));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the alternating backgrounds of all data cells; a table not on screen is left as it
     * is.
     */
    private void resetTableColor(int recycler_item_pos) {
        try {
            TableLayout table = getTable(recycler_item_pos);

            if (table != null) {
                for (int i = 1; i < table.getChildCount(); i++) {
                    TableRow row = (TableRow) table.getChildAt(i);

                    for (int j = 1; j < row.getChildCount(); j++) {
                        TextView tv = (TextView) row.getChildAt(j);
                        tv.setBackgroundResource(i % 2 == 0 ? R.drawable.cell_color_selector1
                                : R.drawable.cell_color_selector2);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the live TableLayout of the item at position through the layout manager and the
     * nesting built when binding tables. Returns null if the item has no view, for example when
     * scrolled off, or if the nesting differs, since any exception is swallowed.
     */
    private TableLayout getTable(int position) {
        TableLayout layout = null;
        try {
            View itemView = activity.rvMain.getLayoutManager().findViewByPosition(position);
            layout = (TableLayout) ((HorizontalScrollView) ((RelativeLayout) itemView.findViewById(R.id.rl_table))
                    .getChildAt(0)).getChildAt(0);
        } catch (Exception ignored) {
        }
        return layout;
    }

    /**
     * Reads the named task table in ID order into items holding id, chek flag and text; an empty
     * table gives an empty list.
     */
    private List<TaskListItem> createTaskList(String table) {
        List<TaskListItem> taskList = new ArrayList<>();
        DBLib dblib = new DBLib(activity);
        Cursor c = dblib.getCursor("Select * from " + table + " ORDER BY ID ASC");
        if (c.moveToFirst()) {
            int id = activity.dblib.getindex(c, "id");
            int check = activity.dblib.getindex(c, "chek");
            int text = activity.dblib.getindex(c, "text");
            do {
                taskList.add(new TaskListItem(c.getInt(id), c.getInt(check), c.getString(text)));
            } while (c.moveToNext());
        }
        c.close();
        dblib.closeDBLib();
        return taskList;
    }

    /**
     * Inflates one row per task with a checkbox, text and divider, striking the text through when
     * chek is 1. Each row passes the ids of its neighbours to the task dialog, with -1 at either
     * end. The divider is hidden under the last task.
     */
    private LinearLayout createTaskListLayout(final int recycler_item_pos, final String task_list_name,
                                              final List<TaskListItem> taskList) {
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int task_color = ContextCompat.getColor(activity, R.color.content_task_list_color);

        for (int i = 0; i < taskList.size(); i++) {
            final View view = activity.getLayoutInflater().inflate(R.layout.item_task, null, true);
            final MaterialRippleLayout rlTask = (MaterialRippleLayout) view.findViewById(R.id.rl_task);
            View divider = view.findViewById(R.id.divider);
            final CheckBox chbTask = (CheckBox) view.findViewById(R.id.chb_task);
            final TextView tvTask = (TextView) view.findViewById(R.id.tv_task);

            // The checked state is set before the listener is attached, so filling the row does
            // not write to the database.
            chbTask.setChecked(taskList.get(i).check == 1);
            // The task id is carried on the checkbox tag and read back in the listener.
            chbTask.setTag(taskList.get(i).id);

            tvTask.setText(Utils.getStrokeText(activity, taskList.get(i).text,
                    taskList.get(i).check == 1));

            final int task_num = i;
            final String task_text = taskList.get(i).text;
            final int task_id = taskList.get(i).id;

            final int task_prev_id = i == 0 ? -1 : taskList.get(i - 1).id;
            final int task_next_id = i == taskList.size() - 1 ? -1 : taskList.get(i + 1).id;

            divider.setVisibility(i == taskList.size() - 1 ? View.GONE : View.VISIBLE);

            rlTask.setRippleColor(task_color);
            rlTask.setOnClickListener(taskClick(recycler_item_pos, task_num, taskList.size(),
                    task_list_name, task_text, task_id, task_prev_id, task_next_id));

            chbTask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // A toggle is saved at once as 1 or 0, and the strike-through is redrawn from
                    // the current text without rebinding the list.
                    activity.dblib.taskListChangeCheck(task_list_name, (Integer) chbTask.getTag(), b ? 1 : 0);
                    tvTask.setText(Utils.getStrokeText(activity, tvTask.getText().toString(), b));
                }
            });

            linearLayout.addView(view, llLayoutParams);
        }
        return linearLayout;
    }

    /**
     * Joins s1 in the secondary text color with s2 in red. A non-empty s1 gets a newline so s2
     * starts below it: Memo gives Memo, a line break, then the red message. An empty s1 gives only
     * the red message.
     */
    private Spanned getErrorText(String s1, String s2) {
        Spannable span1 = new SpannableString(s1 + (s1.equals("") ? "" : "\n"));
        Spannable span2 = new SpannableString(s2);
        span1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity,
                R.color.text_secondary)), 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity,
                R.color.red)), 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return (Spanned) TextUtils.concat(span1, span2);
    }

    /**
     * Opens the task dialog 300 ms after the tap, stopping audio inside the delayed run rather
     * than at tap time.
     */
    private View.OnClickListener taskClick(final int recycler_item_pos, final int task_num,
                                           final int task_count, final String task_list_name,
                                           final String task_text, final int task_id,
                                           final int task_prev_id, final int task_next_id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopAudio();
                        activity.dialogChangeTask(recycler_item_pos, task_num, task_count,
                                task_list_name, task_text, task_id, task_prev_id, task_next_id);
                    }
                }, 300);
            }
        };
    }

    /**
     * When the list holds only one item, the root and EditText fill the parent; otherwise both
     * wrap their content. Both cases are set on every bind because holders are recycled.
     */
    private void itemSetHeight(RelativeLayout rlRoot, EditText etText) {
        if (contents.size() == 1) {
            rlRoot.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            etText.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            rlRoot.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            etText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Tints the menu icon and binds a popup for this item. column_count and row_id matter only for
     * table menus.
     */
    private void itemSetMenu(ImageView ivMenu, final ContentItem item, final int position,
                             final int column_count, final int row_id) {
        ivMenu.setColorFilter(ContextCompat.getColor(activity, R.color.action_mode_color));
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view, position, item, column_count, row_id);
            }
        });
    }

    /**
     * Stops audio, then shows a popup whose menu is picked by type; any type other than 0 to 3
     * gets the task list menu. Each handled id returns true and any other returns false. pos and
     * the item were captured at bind time, so they refer to the list as it was then.
     */
    private void showPopupMenu(View v, final int pos, final ContentItem contentItem,
                               final int column_count, final int row_id) {
        stopAudio();

        PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.setGravity(Gravity.END);
        popupMenu.inflate(contentItem.type == 0
                ? R.menu.popup_menu_content_text
                : contentItem.type == 2
                ? R.menu.popup_menu_content_image
                : contentItem.type == 1
                ? R.menu.popup_menu_content_audio
                : contentItem.type == 3
                ? R.menu.popup_menu_content_table
                : R.menu.popup_menu_content_task_list);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;

                switch (item.getItemId()) {
                    // Text
                    case R.id.popup_menu_content_text_copy:
                        // The note title and the text go to Utils.copyToClipboards, and the
                        // snackbar appears only when it returns true.
                        if (Utils.copyToClipboards(activity,
                                activity.etTitle.getText().toString(), contentItem.text)) {
                            Snackbar.make(activity.clMain, activity.getString(
                                    R.string.text_copied_to_clipboard), Snackbar.LENGTH_LONG).show();
                        }
                        handled = true;
                        break;
                    case R.id.popup_menu_content_text_clear:
                        dialogContentDelete(pos, contentItem.id, contentItem.type, contentItem.path,
                                activity.getString(R.string.delete_text_title),
                                activity.getString(R.string.delete_text_content));
                        handled = true;
                        break;
                    case R.id.popup_menu_content_text_send:
                        // Get file for send
                        String text_path = contentItem.inner == 0 ? contentItem.path
                                : activity.getRealPath(contentItem.path);
                        // Share note
                        Utils.shareNote(activity, contentItem.type, text_path, contentItem.text);
                        handled = true;
                        break;
                    case R.id.popup_menu_content_text_about:
                        // Get file for properties
                        String file_path = contentItem.inner == 0 ? contentItem.path
                                : activity.getRealPath(contentItem.path);
                        // Show properties
                        showContentProperties(contentItem.type, file_path);
                        handled = true;
                        break;

                    // Image
                    case R.id.popup_menu_content_image_delete:
                        dialogContentDelete(pos, contentItem.id, contentItem.type, contentItem.path,
                                activity.getString(R.string.delete_image_title),
                                activity.getString(R.string.delete_image_content));
                        handled = true;
                        break;
                    case R.id.popup_menu_content_image_change:
                        // The existence check uses the resolved path, while the crop activity gets
                        // Utils.getImagePath of the stored path.
                        File file = new File(activity.getRealPath(contentItem.path));
                        if (file.exists()) { // If image exist
                            activity.startCropActivity(pos, Utils.getImagePath(contentItem.path),
                                    contentItem.text, 7);
                        } else
                            Toast.makeText(activity, activity.getString(R.string.file_not_exist),
                                    Toast.LENGTH_LONG).show();

                        handled = true;
                        break;
                    case R.id.popup_menu_content_image_description:
                        activity.dialogChangeDescription(pos, contentItem.id,
                                contentItem.type, contentItem.text);
                        handled = true;
                        break;
                    case R.id.popup_menu_content_image_send:
                        // Get file for send
                        String image_path = contentItem.inner == 0 ? contentItem.path
                                : activity.getRealPath(contentItem.path);
                        // Shares the file given by Utils.getImagePath, not the stored path.
                        image_path = Utils.getImagePath(image_path);
                        // Share image
                        Utils.shareImage(activity, image_path);
                        handled = true;
                        break;
                    case R.id.popup_menu_content_image_about:
                        // Get file for properties
                        String image_path2 = contentItem.inner == 0 ? contentItem.path
                                : activity.getRealPath(contentItem.path);
                        // Show properties
                        showContentProperties(contentItem.type, image_path2);
                        handled = true;
                        break;

                    // Audio
                    case R.id.popup_menu_content_audio_delete:
                        dialogContentDelete(pos, contentItem.id, contentItem.type, contentItem.path,
                                activity.getString(R.string.delete_audio_title),
                                activity.getString(R.string.delete_audio_content));
                        handled = true;
                        break;
                    case R.id.popup_menu_content_audio_description:
                        activity.dialogChangeDescription(pos, contentItem.id,
                                contentItem.type, contentItem.text);
                        handled = true;
                        break;
                    case R.id.popup_menu_content_audio_send:
                        // Get file for send
                        String audio_path = contentItem.inner == 0 ? contentItem.path
                                : activity.getRealPath(contentItem.path);
                        // Share note
                        Utils.shareNote(activity, contentItem.type, audio_path, contentItem.text);
                        handled = true;
                        break;
                    case R.id.popup_menu_content_audio_about:
                        // Get file for properties
                        String audio_path2 = contentItem.inner == 0 ? contentItem.path
                                : activity.getRealPath(contentItem.path);
                        // Show properties
                        showContentProperties(contentItem.type, audio_path2);
                        handled = true;
                        break;

                    // Table
                    case R.id.popup_menu_content_table_delete:
                        dialogContentDelete(pos, contentItem.id, contentItem.type, contentItem.path,
                                activity.getString(R.string.delete_table_title),
                                activity.getString(R.string.delete_table_content));
                        handled = true;
                        break;
                    case R.id.popup_menu_content_table_description:
                        activity.dialogChangeDescription(pos, contentItem.id,
                                contentItem.type, contentItem.text);
                        handled = true;
                        break;
                    case R.id.popup_menu_content_table_add_row:
                        activity.addRowToEnd(pos, contentItem.path, column_count);
                        handled = true;
                        break;
                    case R.id.popup_menu_content_table_add_column:
                        // At most 20 columns: at 19 the add dialog still opens, and at 20 a toast
                        // shows the limit.
                        if (column_count < 20) {
                            activity.dialogAddColumnToEnd(pos, column_count, contentItem.path, "", row_id);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.table_should_contain_no_more_than)
                                    + " " + String.valueOf(20) + " "
                                    + activity.getString(R.string.columns), Toast.LENGTH_SHORT).show();
                        }
                        handled = true;
                        break;
                    case R.id.popup_menu_content_table_save_as_xls:
                        // Exports the table named by the item's path.
                        saveAsXls(contentItem.path);
                        handled = true;
                        break;

                    // Task list
                    case R.id.popup_menu_content_task_list_delete:
                        dialogContentDelete(pos, contentItem.id, contentItem.type, contentItem.path,
                                activity.getString(R.string.delete_list_title),
                                activity.getString(R.string.delete_list_content));
                        handled = true;
                        break;
                    case R.id.popup_menu_content_task_list_description:
                        activity.dialogChangeDescription(pos, contentItem.id,
                                contentItem.type, contentItem.text);
                        handled = true;
                        break;
                    case R.id.popup_menu_content_task_list_add_task:
                        activity.dialogAddTaskToEnd(pos, contentItem.path);
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
        popupMenu.show();
    }

    /**
     * Confirms, then deletes or clears a content item, with a branch for each type.
     */
    private void dialogContentDelete(final int pos, final int id, final int type,
                                     final String path, String title, String content) {
        new MaterialDialog.Builder(activity)
                .theme(Theme.LIGHT)
                .title(title)
                .content(content)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Text is never removed, only cleared, and always the item at index 0,
                        // whatever pos is. An EditItem holding the old text and an empty one is
                        // added to the undo history first.
                        if (type == 0) {
                            activity.editTextUndoRedo.mEditHistory.add(new EditItem(0, contents.get(0).text, ""));
                            // The history list reference, its max size and its position are
                            // captured now and written back 100 ms later, after the item has been
                            // rebound.
                            final ArrayList<EditItem> mmHistory = activity.editTextUndoRedo.mEditHistory.mmHistory;
                            final int mmMaxHistorySize = activity.editTextUndoRedo.mEditHistory.mmMaxHistorySize;
                            final int mmPosition = activity.editTextUndoRedo.mEditHistory.mmPosition;
                            contents.get(0).text = "";
                            notifyItemChanged(0);

                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.editTextUndoRedo.mEditHistory.mmHistory = mmHistory;
                                    activity.editTextUndoRedo.mEditHistory.mmMaxHistorySize = mmMaxHistorySize;
                                    activity.editTextUndoRedo.mEditHistory.mmPosition = mmPosition;
                                    activity.setUndoRedoIcon();
                                    activity.setSaveState(1);
                                    activity.llTextTools.setVisibility(View.VISIBLE);
                                }
                            }, 100);
                        } else if (type == 2 || type == 1) {
                            // Image or audio: the row is removed from the database first. Only on
                            // success is the note's change date updated, the item removed and the
                            // file deleted. Images also delete the Utils.getImagePath variant of
                            // the file.
                            if (activity.dblib.noteContentDelete(id)) {
                                activity.dblib.fileChangeDate(activity.note_id, Calendar.getInstance()
                                        .getTimeInMillis());
                                contents.remove(pos);
                                // A full refresh is used, because ids equal positions and shift
                                // on removal. When only one item is left, itemSetHeight then makes
                                // the remaining text item fill the screen and it is rebound too.
                                notifyDataSetChanged();
                                Utils.deleteFileFromPath(activity.getRealPath(path));
                                if (type == 2) {
                                    Utils.deleteFileFromPath(Utils.getImagePath(activity.getRealPath(path)));
                                }
                            }
                        } else if (type == 3 || type == 4) {
                            // Table or task list: on success the item's own database table is
                            // dropped as well.
                            if (activity.dblib.noteContentDelete(id)) {
                                activity.dblib.dropTable(path);
                                activity.dblib.fileChangeDate(activity.note_id, Calendar.getInstance()
                                        .getTimeInMillis());
                                contents.remove(pos);
                                notifyDataSetChanged();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Shows path and size in a dialog, plus pixel size for images or duration for audio; a missing
     * file gives a toast instead. For images the existence check uses the given path, but the
     * details use Utils.getImagePath(path).
     */
    private void showContentProperties(int type, String path) {
        File file = new File(path);
        if (file.exists()) {
            if (type == 2) path = Utils.getImagePath(path);

            StringBuilder sb = new StringBuilder();
            sb.append(activity.getString(R.string.file_path)).append(" ").append(path).append("\n");
            sb.append(activity.getString(R.string.file_size)).append(" ").append(Utils.getFileSize(path));

            if (type == 2) {
                // The bitmap is decoded in full just to read its width and height.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                sb.append("\n").append(activity.getString(R.string.image_width))
                        .append(" ").append(String.valueOf(bitmap.getWidth())).append("\n");
                sb.append(activity.getString(R.string.image_height))
                        .append(" ").append(String.valueOf(bitmap.getHeight()));
            } else if (type == 1) {
                // The duration is shown as duration * 100 formatted as mm:ss, then a dot and
                // duration % 10: 1234 gives the time for 123 400 and the digit 4.
                int duration = Utils.getAudioDuration(path);
                sb.append("\n").append(activity.getString(R.string.audio_duration))
                        .append(" ").append(Utils.getTimeFromFormat(duration * 100, "mm:ss"))
                        .append(".").append(String.valueOf(duration % 10));
            }

            new MaterialDialog.Builder(activity)
                    .title(R.string.properties)
                    .theme(Theme.LIGHT)
                    .content(sb.toString())
                    .negativeText(R.string.cancel)
                    .show();
        } else
            Toast.makeText(activity, activity.getString(R.string.file_not_exist), Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the table to a spreadsheet file in the app directory taken from preferences, named by
     * Utils.getFileName. The cell in row i, data column j goes to column j, row i, and row 0 is
     * flagged as the header.
     */
    private void saveAsXls(String table_name) {
        List<List<TableCellItem>> table_list = createTableList(table_name);
        String path = activity.sPref.getString("appdirectory", "") + Utils.getFileName(3,
                activity.sPref.getString("appdirectory", ""), table_name);

        WritableWorkbook wb = Utils.createWorkbook(path);
        WritableSheet ws = Utils.createSheet(wb, activity.getString(R.string.sheet_1), 0);

        if (table_list != null) {
            try {
                for (int i = 0; i < table_list.size(); i++) {
                    List<TableCellItem> row = table_list.get(i);
                    for (int j = 0; j < row.size(); j++) {
                        Utils.writeCell(j, i, row.get(j).text, i == 0, ws);
                    }
                }
                // The workbook is written and then closed, and the path dialog appears only when
                // both succeed; any failure gives an error toast instead.
                wb.write();
                wb.close();
                activity.dialogShowPath(path);
            } catch (Exception ignore) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on the Timer's thread and posts to the UI thread, where the slider moves to
     * currentPosition / (audio_duration * 100): 15 000 ms into an item with audio_duration 300
     * gives 0.5. The null checks cover ticks that arrive after pauseAudio has cleared the
     * references.
     */
    private class timerPlayTask extends TimerTask {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (slider != null && mp != null) {
                        slider.setPosition((((float) mp.getCurrentPosition()
                                / (contents.get(item_position).audio_duration * 100))), false);
                    }
                }
            });
        }
    }

    /**
     * Cell view for tables: 10 sp black centered text with 5 dp padding.
     */
    private class myTextView extends TextView {

        public myTextView(Context context) {
            super(context);
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            this.setTextColor(Color.BLACK);
            this.setGravity(Gravity.CENTER);
            int padding = Utils.dpToPx(activity, 5);
            this.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Collects the displayed text of one grid column from the data rows, skipping the title row.
     * column_num counts the number column as 0, so 1 is the first data column. An item that is not
     * on screen gives an empty list.
     */
    public ArrayList<String> getCellssList(int recycler_item_pos, int column_num) {
        ArrayList<String> cellsList = new ArrayList<>();
        try {
            TableLayout table = getTable(recycler_item_pos);

            if (table != null) {
                for (int i = 1; i < table.getChildCount(); i++) {
                    TableRow row = (TableRow) table.getChildAt(i);

                    for (int j = 1; j < row.getChildCount(); j++) {
                        TextView tv = (TextView) row.getChildAt(j);
                        if (j == column_num) cellsList.add(tv.getText().toString());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return cellsList;
    }

}
