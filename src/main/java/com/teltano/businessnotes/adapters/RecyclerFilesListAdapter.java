/*
 * Binds a list of folder and note records to RecyclerView rows and turns taps, long presses and
 * popup menu choices into broadcast intents sent through the hosting activity. Each item's checked
 * and moved flags, stored on the items in the shared notes list, decide whether a row is drawn
 * highlighted. They also decide whether a tap opens the item or toggles its selection: while any
 * item is checked, taps toggle instead of open. Note rows get a 128-pixel calendar icon drawn on
 * each bind from the note's time and color code, with paper and custom backgrounds cached in
 * bmpBG. Note rows also query the database and read a file for a text preview on each bind.
 */
package com.teltano.businessnotes.adapters;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.activitys.MainActivity;
import com.teltano.businessnotes.items.ContentItem;
import com.teltano.businessnotes.items.FileItem;
import com.teltano.businessnotes.utils.Utils;
import com.teltano.businessnotes.viewholders.ViewHolderFolderList;
import com.teltano.businessnotes.viewholders.ViewHolderNoteList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Positions index directly into notes, so view type, id and click target all follow that list;
 * code that changes the list must notify the adapter.
 */
public class RecyclerFilesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Shared with the caller; the handlers below change checked and moved on these items in place,
	 * so a selection survives rebinds until unCheck or unMoved clears it.
	 */
	public List<FileItem> notes;
	private MainActivity activity;
	/**
	 * This class fills a slot only while it is null, so each background is built once and reused
	 * for every later row.
	 */
	Bitmap[] bmpBG = new Bitmap[4];  // 0 = yellow, 1 = white, 2 = cells, 3 = my background

	public RecyclerFilesListAdapter(MainActivity activity, List<FileItem> notes){
		this.activity = activity;
		this.notes = notes;
	}

	@Override
	public int getItemCount() {
		return notes.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The item's type doubles as the view type: 1 is a folder and 2 a note, matching the cases
		// below.
		return notes.get(position).type;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes whenever items shift in the list.
		return position;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
													  int viewType) {
		RecyclerView.ViewHolder viewHolder;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Unknown types fall back to the folder layout so a holder is always returned.
		switch (viewType) {
			case 1:
				View vhf = inflater.inflate(R.layout.view_holder_list_folder, parent, false);
				viewHolder = new ViewHolderFolderList(vhf);
				break;
			case 2:
				View vhn = inflater.inflate(R.layout.view_holder_list_note, parent, false);
				viewHolder = new ViewHolderNoteList(vhn);
				break;
			default:
				View vhd = inflater.inflate(R.layout.view_holder_list_folder, parent, false);
				viewHolder = new ViewHolderFolderList(vhd);
				break;
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		// Holders of any type other than 1 or 2 are left unbound.
		switch (holder.getItemViewType()) {
			case 1:
				ViewHolderFolderList vhf = (ViewHolderFolderList) holder;
				configureViewHolderFolder(vhf, position);
				break;
			case 2:
				ViewHolderNoteList vhn = (ViewHolderNoteList) holder;
				configureViewHolderNote(vhn, position);
				break;
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void configureViewHolderFolder(ViewHolderFolderList holder, final int position) {
		// item and position are captured by the listeners below, so each handler acts on the item
		// that sat at this position when the row was bound.
		final FileItem item = notes.get(position);
		final boolean uncheck = item.checked == 0 & item.moved ==0;     // Для определения, показывать цветной фон или нет

		holder.tvTitle.setText(item.title);
		holder.tvTime.setText(item.getTime());

		// A row is highlighted when it is checked or marked for moving; highlighted rows get an
		// action color ripple and that color lightened by 0.8 as background, others a gray ripple
		// and background 0.
		holder.ripple.setRippleColor(ContextCompat.getColor(activity, ((item.checked == 0) & (item.moved) == 0 ? R.color.color_gray : R.color.action_mode_color)));
		holder.ripple.setRippleBackground((item.checked == 0) & (item.moved ==0) ?
				0 : Utils.getColorLighter(ContextCompat.getColor(activity, R.color.action_mode_color), 0.8f));

		// The folder bitmap is built at 200 by 160 with the highlight flag, then tinted with the
		// folder's own color unless highlighted.
		holder.ivIcon.setImageBitmap(Utils.getFolderBackground(activity, 200, 160, !uncheck));
		holder.ivIcon.setColorFilter(uncheck ? item.color : ContextCompat.getColor(activity, R.color.action_mode_color));

		// Outside selection mode an item with status 1 opens: folders through pushstack, notes
		// through openNote; any other status asks to unarchive with status 1. Once any item is
		// checked, a tap only toggles this item's checked flag.
		holder.ripple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!getCheck()) {
					if (item.status == 1) {      // Если не архивная
						if (item.type == 1) {    // Если папка
							pushstack(item.id, item.title, item.color);
						} else {
							openNote(item.id);
						}
					} else {               // Если архивная
						archive(activity.getString(R.string.unarchive_title), activity.getString(item.type == 1 ? R.string.unarchive_folder_content : R.string.unarchive_note_content), item.id, 1);
					}
				} else {
					if (item.checked == 0) {
						item.checked = 1;
					} else {
						item.checked = 0;
					}
					checkSelect(position);
				}
			}
		});

		// A long press always toggles selection, so it is what checks the first item and starts
		// selection mode.
		holder.ripple.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (item.checked == 0) {
					item.checked = 1;
				} else {
					item.checked = 0;
				}
				checkSelect(position);
				return true;
			}
		});

		holder.ivMenu.setVisibility(View.VISIBLE);
		holder.ivMenu.setColorFilter(ContextCompat.getColor(activity, R.color.action_mode_color));
		// The menu icon opens the popup only when nothing is checked; during selection it acts
		// like a tap on the row.
		holder.ivMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getCheck()) {                // Если есть выделенные айтемы
					if (item.checked == 0) {
						item.checked = 1;
					} else {
						item.checked = 0;
					}
					checkSelect(position);
				} else {
					showPopupMenu(view, item.id, item.type, item.status, position, item.title, item.color);
				}
			}
		});
	}

	@SuppressWarnings("ConstantConditions")
	private void configureViewHolderNote(ViewHolderNoteList holder, final int position) {
		final FileItem item = notes.get(position);

		holder.ripple.setRippleColor(ContextCompat.getColor(activity, ((item.checked == 0) & (item.moved) == 0 ? R.color.color_gray : R.color.action_mode_color)));
		holder.ripple.setRippleBackground((item.checked == 0) & (item.moved) == 0 ?
				0 : Utils.getColorLighter(ContextCompat.getColor(activity, R.color.action_mode_color), 0.8f));

		final boolean uncheck = item.checked == 0 & item.moved == 0;

		holder.tvTitle.setText(item.title);

		// Codes 0 to 2 are paper styles, 3 is the custom background file, and 4 to 10 map to base
		// note colors 0 to 6; any other code, such as 11, falls to base_note_color_7.
		if (item.color == 0 | item.color == 1 | item.color == 2) {
			int line_color = ContextCompat.getColor(activity, item.color == 0 ? R.color.paper_yellow_line : item.color == 1 ? R.color.paper_white_line : R.color.paper_cells_line);
			holder.ivIcon.setImageBitmap(getCalendarPaper(item.color, item.time, !uncheck));
			holder.divider.setBackgroundColor(line_color);
		} else if (item.color == 3) {
			int line_color = ContextCompat.getColor(activity, R.color.color_gray);
			holder.ivIcon.setImageBitmap(getCalendarMyBg(item.time, !uncheck));
			holder.divider.setBackgroundColor(line_color);
		} else {
			int line_color = ContextCompat.getColor(activity, item.color == 4 ? R.color.base_note_color_0 :
					item.color == 5 ? R.color.base_note_color_1 :
							item.color == 6 ? R.color.base_note_color_2 :
									item.color == 7 ? R.color.base_note_color_3 :
											item.color == 8 ? R.color.base_note_color_4 :
													item.color == 9 ? R.color.base_note_color_5 :
															item.color == 10 ? R.color.base_note_color_6 : R.color.base_note_color_7);
			holder.ivIcon.setImageBitmap(getCalendarColor(line_color, item.time, !uncheck));
			holder.divider.setBackgroundColor(line_color);
		}

		// Selected notes get the action color as a tint. Unselected ones get a transparent one, which
		// leaves the drawn calendar without a tint.
		holder.ivIcon.setColorFilter(uncheck ? Color.TRANSPARENT : ContextCompat.getColor(activity, R.color.action_mode_color));

		// Runs a database query on each bind; only the first content row feeds the preview.
		List<ContentItem> itemList = getContentList(item.id);

		String text;

		// A content row with inner == 0 holds a path that is used as stored. Any other value means
		// the path is relative to the app directory. A note without content rows shows no text.
		text = itemList.isEmpty() ? "" : Utils.readNote(itemList.get(0).inner == 0 ? itemList.get(0).path : getRealPath(itemList.get(0).path));

		// An empty preview hides the text view so the row collapses.
		if (text.equals("")) {
			holder.tvText.setVisibility(View.GONE);
		} else {
			holder.tvText.setVisibility(View.VISIBLE);
			int maxlength = 50;
			// Texts of 50 characters or more are cut to their first 49 plus an ellipsis, so a
			// 60-character note shows 49 characters and three dots; shorter texts are shown whole.
			holder.tvText.setText(text.length() >= maxlength ? text.substring(0, maxlength - 1) + "..." : text);
		}

		// Same tap, long press and menu handling as folder rows, acting on this note item.
		holder.ripple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!getCheck()) {
					if (item.status == 1) {      // Если не архивная
						if (item.type == 1) {    // Если папка
							pushstack(item.id, item.title, item.color);
						} else {
							openNote(item.id);
						}
					} else {               // Если архивная
						archive(activity.getString(R.string.unarchive_title), activity.getString(item.type == 1 ? R.string.unarchive_folder_content : R.string.unarchive_note_content), item.id, 1);
					}
				} else {
					if (item.checked == 0) {
						item.checked = 1;
					} else {
						item.checked = 0;
					}
					checkSelect(position);
				}
			}
		});

		holder.ripple.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (item.checked == 0) {
					item.checked = 1;
				} else {
					item.checked = 0;
				}
				checkSelect(position);
				return true;
			}
		});

		holder.ivMenu.setVisibility(View.VISIBLE);
		holder.ivMenu.setColorFilter(ContextCompat.getColor(activity, R.color.action_mode_color));
		holder.ivMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getCheck()) {                // Если есть выделенные айтемы
					if (item.checked == 0) {
						item.checked = 1;
					} else {
						item.checked = 0;
					}
					checkSelect(position);
				} else {
					showPopupMenu(view, item.id, item.type, item.status, position, item.title, item.color);
				}
			}
		});
	}

	/**
	 * Draws a 128 by 128 calendar with a header and body in base_color. offset is 128 / 20 = 6 and
	 * 128 * 0.4 = 51.2 truncates to 51, so the header spans y 6 to 51 and the body 51 to 122.
	 */
	Bitmap getCalendarColor(int base_color, long time, boolean check_status) {
		int x = 128;
		int y = 128;
		int offset = x / 20;

		Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);

		float center_x = x / 2f;
		float center_y = y / 2f;

		Rect rect_top = new Rect(offset, offset, x - offset, (int) (y * 0.4f));
		Rect rect_bot = new Rect(offset, (int) (y * 0.4f), x - offset, y - offset);

		// Selected icons use alpha 200 for the header and 150 for the body; unselected ones use
		// 255 and 10, leaving the body nearly clear.
		paint.setColor(Utils.getColorAlpha(base_color, check_status ? 200 : 255));
		canvas.drawRect(new RectF(rect_top), paint);

		paint.setColor(Utils.getColorAlpha(base_color, check_status ? 150 : 10));
		canvas.drawRect(new RectF(rect_bot), paint);

		// Order matters: date and border go over the fills, and the check mark comes last because
		// it erases pixels and would otherwise be painted over.
		drawDate(canvas, paint, center_x, x, time);
		drawBorder(canvas, paint, x, offset);
		if (check_status) drawCheckMark(canvas, paint, x);

		return bitmap;
	}

	/**
	 * Like getCalendarColor but fills the face with a paper bitmap for base_color 0, 1 or 2, which
	 * also index bmpBG; selected icons get gray fills and never touch the cache.
	 */
	Bitmap getCalendarPaper(int base_color, long time, boolean check_status) {
		int x = 128;
		int y = 128;
		int offset = x / 20;

		Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);

		float center_x = x / 2f;
		float center_y = y / 2f;

		Rect rect_top = new Rect(offset, offset, x - offset, (int) (y * 0.4f));
		Rect rect_bot = new Rect(offset, (int) (y * 0.4f), x - offset, y - offset);

		if (!check_status) {
			// Only the first unselected note of each paper style builds the 128 by 128 paper;
			// later rows reuse it.
			if (bmpBG[base_color] == null) // Если бэкграунд еще не загружался - создаем
				bmpBG[base_color] = Utils.getPaper(activity, 128, 128, base_color, 1);

			Rect src = new Rect(0, 0, 128, 128);
			RectF dst = new RectF(offset, offset, x - offset, y - offset);
			// The paper is scaled from its full 128 square into the 116 square inside the 6-pixel
			// margin.
			canvas.drawBitmap(bmpBG[base_color], src, dst, paint);

			// The header is the paper's line color at alpha 100 laid over the paper.
			paint.setColor(Utils.getColorAlpha(ContextCompat.getColor(activity, base_color == 0 ? R.color.paper_yellow_line : base_color == 1 ? R.color.paper_white_line : R.color.paper_cells_line), 100));
			canvas.drawRect(new RectF(rect_top), paint);
		} else {
			paint.setColor(Utils.getColorAlpha(Color.GRAY, 200));
			canvas.drawRect(new RectF(rect_top), paint);

			paint.setColor(Utils.getColorAlpha(Color.GRAY, 150));
			canvas.drawRect(new RectF(rect_bot), paint);
		}

		drawDate(canvas, paint, center_x, x, time);
		drawBorder(canvas, paint, x, offset);
		if (check_status) drawCheckMark(canvas, paint, x);

		return bitmap;
	}

	/**
	 * Draws the calendar over the background thumbnail found under the app directory.
	 */
	Bitmap getCalendarMyBg(long time, boolean check_status) {
		int x = 128;
		int y = 128;
		int offset = x / 20;

		Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);

		float center_x = x / 2f;
		float center_y = y / 2f;

		Rect rect_top = new Rect(offset, offset, x - offset, (int) (y * 0.4f));
		Rect rect_bot = new Rect(offset, (int) (y * 0.4f), x - offset, y - offset);

		if (!check_status) {

			String path = getRealPath("Background/bg_thumb.nomedia");
			File file = new File(path);
			// Without the thumbnail the icon falls back to a plain calendar in base_note_color_0;
			// this check runs only for unselected icons, since selected ones draw gray fills.
			if (!file.exists()) {
				return getCalendarColor(ContextCompat.getColor(activity, R.color.base_note_color_0), time, check_status);
			}

			// The decoded file is kept in slot 3, while Utils.getBackgroundFromBmp runs on it
			// again for every icon drawn.
			if (bmpBG[3] == null) // Если бэкграунд еще не загружался - создаем
				bmpBG[3] = BitmapFactory.decodeFile(path);

			// Alpha 127 draws the background at about half opacity; the later setColor replaces
			// that alpha with 128 for the header.
			paint.setAlpha(127);
			Bitmap bmp = Utils.getBackgroundFromBmp(bmpBG[3], x, y);
			Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			RectF dst = new RectF(offset, offset, x - offset, y - offset);

			canvas.drawBitmap(bmp, src, dst, paint);
			paint.setColor(Utils.getColorAlpha(ContextCompat.getColor(activity, R.color.color_gray), 128));
			canvas.drawRect(new RectF(rect_top), paint);
		} else {
			paint.setColor(Utils.getColorAlpha(Color.GRAY, 200));
			canvas.drawRect(new RectF(rect_top), paint);

			paint.setColor(Utils.getColorAlpha(Color.GRAY, 150));
			canvas.drawRect(new RectF(rect_bot), paint);
		}

		drawDate(canvas, paint, center_x, x, time);
		drawBorder(canvas, paint, x, offset);
		if (check_status) drawCheckMark(canvas, paint, x);

		return bitmap;
	}

	/**
	 * Writes month, day and year in English at fixed fractions of the width. For x = 128: month at
	 * size 32 on baseline 40, day at size 48 on baseline 96, year at size 19 on baseline 117.
	 */
	void drawDate(Canvas canvas, Paint paint, float center_x, int x, long time) {
		Date date = new Date(time);
		SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy", Locale.ENGLISH);
		SimpleDateFormat sdf_month = new SimpleDateFormat("MMM", Locale.ENGLISH);
		SimpleDateFormat sdf_num = new SimpleDateFormat("dd", Locale.ENGLISH);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint.setColor(Color.WHITE);

		paint.setTextSize((int) (x * 0.25f));
		// The paint is shared, so the shadow is cleared right after the month and does not reach
		// the day or year.
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		canvas.drawText(sdf_month.format(date).toUpperCase(), center_x, (int) (x * 0.32f), paint);
		paint.clearShadowLayer();

		paint.setColor(Color.BLACK);
		paint.setTextSize((int) (x * 0.38f));
		canvas.drawText(sdf_num.format(date).toUpperCase(), center_x, (int) (x * 0.75f), paint);

		paint.setColor(ContextCompat.getColor(activity, R.color.text_secondary));
		paint.setTextSize((int) (x * 0.15f));
		canvas.drawText(sdf_year.format(date).toUpperCase(), center_x, (int) (x * 0.92f), paint);
	}

	/**
	 * Switches the shared paint to stroke style for the rest of this bitmap. x is used for both
	 * sides, so the icon is taken as square; the corner radius is 128 / 20 = 6.
	 */
	void drawBorder(Canvas canvas, Paint paint, int x, int offset) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		int corner_radius = x / 20;
		canvas.drawRoundRect(new RectF(offset, offset, x - offset, x - offset), corner_radius, corner_radius, paint);
	}

	/**
	 * CLEAR mode makes the lines erase to transparency, cutting a check shape through the icon.
	 * For px = 128: size 42, both offsets 43, points a (45,66), b (58,77), c (82,50), and stroke
	 * width 42 / 6 = 7 after integer division.
	 */
	void drawCheckMark(Canvas canvas, Paint paint, int px) {
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		int size = px / 3;

		int y_offset = (px - size) / 2;
		int x_offset = (px - size) / 2;

		Point a = new Point((int) (size * 0.07f) + x_offset, (int) (size * 0.57f) + y_offset);
		Point b = new Point((int) (size * 0.36f) + x_offset, (int) (size * 0.82f) + y_offset);
		Point c = new Point((int) (size * 0.93f) + x_offset, (int) (size * 0.18f) + y_offset);

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(size / 6);

		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
		canvas.drawLine(b.x, b.y, c.x, c.y, paint);
	}

	// Рассылка update для каждого элемента списка с id из массива
	public void updateFoID(int[] arrays) {
		// Each id is found by linear search; ids not in the list are skipped, and the first match
		// sends an update with its current type, title and color.
		for (int id : arrays) {
			FileItem fileItem = null;
			for (int i = 0; i < notes.size(); i++)
				if (notes.get(i).id == id) {
					fileItem = notes.get(i);
					break;
				}
			if (fileItem != null)
				update(fileItem.type, fileItem.id, fileItem.title, fileItem.color);
		}
	}

	/**
	 * Collects every content row whose note_id matches, in cursor order. Column indexes are looked
	 * up once on the first row, an empty result gives an empty list, and each item is built with
	 * id 0 and a last argument of 0.
	 */
	private List<ContentItem> getContentList(int _idfile) {
		List<ContentItem> itemList = new ArrayList<>();
		int idx_content_type, idx_content_text, idx_content_path, idx_content_isinner;

		Cursor cursor = activity.dblib.getCursor("Select * from notes where note_id = '" + String.valueOf(_idfile) + "'");
		int content_id, content_type, content_isinner;
		String content_text, content_path;
		ContentItem item;

		if (cursor.moveToFirst()) {
			idx_content_type = activity.dblib.getindex(cursor, "type");
			idx_content_text = activity.dblib.getindex(cursor, "text");
			idx_content_path = activity.dblib.getindex(cursor, "path");
			idx_content_isinner = activity.dblib.getindex(cursor, "inner");
			do {
				content_id = 0;
				content_type = cursor.getInt(idx_content_type);
				content_text = cursor.getString(idx_content_text);
				content_path = cursor.getString(idx_content_path);
				content_isinner = cursor.getInt(idx_content_isinner);
				item = new ContentItem(activity, content_id, content_type, content_text, content_path, content_isinner, 0);
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		// The cursor is closed on both the empty and non-empty paths.
		cursor.close();
		return itemList;
	}

	/**
	 * Joins the stored app directory and the relative path as plain strings, adding no separator
	 * between them.
	 */
	public String getRealPath(String path) {
		return activity.sPref.getString("appdirectory", "") + path;
	}

	private void showPopupMenu(View v, final int id, final int type, final int status, final int position, final String title, final int color) {
		PopupMenu popupMenu = new PopupMenu(activity, v);
		popupMenu.setGravity(Gravity.END);

		int menu_id;
		// Type 1 picks a folder menu, anything else a note menu; status 0 picks the archive
		// variant of each.
		if (type == 1) {
			menu_id = status == 0 ? R.menu.popup_menu_folder_archive : R.menu.popup_menu_folder;
		} else {
			menu_id = status == 0 ? R.menu.popup_menu_note_archive : R.menu.popup_menu_note;
		}
		popupMenu.inflate(menu_id);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled;
				switch (item.getItemId()) {
					case R.id.popur_menu_folder_move:
					case R.id.popur_menu_note_move:
						// Setting moved before the broadcast lets move redraw the list with this
						// row highlighted.
						notes.get(position).moved = 1;
						move(id);
						handled = true;
						break;
					case R.id.popur_menu_folder_rename:
						// Rename is sent as an update carrying the title and color captured when
						// the menu was built.
						update(1, id, title, color);
						handled = true;
						break;
					case R.id.popur_menu_note_rename:
						update(2, id, title, color);
						handled = true;
						break;
					case R.id.popur_menu_folder_archive:
						archive(activity.getString(R.string.archive_title), activity.getString(R.string.archive_folder_content), id, 0);
						handled = true;
						break;
					case R.id.popur_menu_folder_unarchive:
						archive(activity.getString(R.string.unarchive_title), activity.getString(R.string.unarchive_folder_content), id, 1);
						handled = true;
						break;
					case R.id.popur_menu_folder_delete:
						// The dialog title gets the item's title appended in single quotes.
						delete(1, activity.getString(R.string.delete_folder_title) + " '" + title + "'", activity.getString(R.string.delete_folder_content), id);
						handled = true;
						break;
					case R.id.popur_menu_note_archive:
						archive(activity.getString(R.string.archive_title), activity.getString(R.string.archive_note_content), id, 0);
						handled = true;
						break;
					case R.id.popur_menu_note_unarchive:
						archive(activity.getString(R.string.unarchive_title), activity.getString(R.string.unarchive_note_content), id, 1);
						handled = true;
						break;
					case R.id.popur_menu_note_delete:
						delete(2, activity.getString(R.string.delete_note_title) + " '" + title + "'", activity.getString(R.string.delete_note_content), id);
						handled = true;
						break;
					default:
						handled = false;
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
	 * Each action below is a broadcast whose action string and extra keys form the contract with
	 * its receiver, so renaming one needs the matching change on the receiving side.
	 */
	private void pushstack(int id, String title, int color) {
		Intent in = new Intent("pushstack");
		in.putExtra("id", id);
		in.putExtra("title", title);
		in.putExtra("color", color);
		activity.sendBroadcast(in);
	}

	/**
	 * status is the target state: callers pass 0 to archive and 1 to unarchive.
	 */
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

	private void openNote(int id) {
		Intent in = new Intent("opennote");
		in.putExtra("id", id);
		activity.sendBroadcast(in);
	}

	/**
	 * Sends the ids of all checked items, not just the toggled one, then redraws only the toggled
	 * row so its highlight updates.
	 */
	private void checkSelect(int position) {
		ArrayList<Integer> list = new ArrayList<>();
		for (int i = 0; i < notes.size(); i++) {
			if (notes.get(i).checked == 1)
				list.add(notes.get(i).id);
		}

		int[] _index_check_items = Utils.convertListIntToArray(list);
		Intent in = new Intent("checkitem");
		in.putExtra("checklistid", _index_check_items);
		activity.sendBroadcast(in);

		notifyItemChanged(position);
	}

	/**
	 * Redraws every row so the moved flag set from the menu shows.
	 */
	public void move(int id) {
		Intent i = new Intent("move");
		i.putExtra("moveid", id);
		activity.sendBroadcast(i);
		notifyDataSetChanged();
	}

	/**
	 * Clears selection on every item and redraws all rows; afterwards getCheck is false and taps
	 * open items again.
	 */
	public void unCheck() {
		for (int i = 0; i < notes.size(); i++)
			notes.get(i).checked = 0;
		notifyDataSetChanged();
	}

	/**
	 * Clears every moved flag and redraws all rows, removing move highlights.
	 */
	public void unMoved() {
		for (int i = 0; i < notes.size(); i++)
			notes.get(i).moved = 0;
		notifyDataSetChanged();
	}

	/**
	 * True as soon as one checked item is found and false for an empty list; this decides whether
	 * taps open items or toggle selection.
	 */
	private boolean getCheck() {
		if (notes.size() != 0) {
			for (int i = 0; i < notes.size(); i++) {
				if (notes.get(i).checked == 1) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
}
