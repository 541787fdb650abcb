package com.teltano.businessnotes.activitys;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.adapters.RecyclerCreateTableAdapter;
import com.teltano.businessnotes.adapters.RecyclerNoteAdapter;
import com.teltano.businessnotes.database.DBLib;
import com.teltano.businessnotes.items.ContentItem;
import com.teltano.businessnotes.items.EditItem;
import com.teltano.businessnotes.items.TitleItem;
import com.teltano.businessnotes.layoutmanager.CustomLayoutManager;
import com.teltano.businessnotes.listeners.CreateTaskTouchHelper;
import com.teltano.businessnotes.listeners.OnStartDragListener;
import com.teltano.businessnotes.utils.GetPathFromURI;
import com.teltano.businessnotes.utils.TextViewUndoRedo;
import com.teltano.businessnotes.utils.Utils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.andexert.library.RippleView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class NoteActivity extends AppCompatActivity implements OnStartDragListener {
    public SharedPreferences sPref;
    public DBLib dblib;

    public CoordinatorLayout clMain; // корневой эелемент
    public RecyclerNoteAdapter recyclerAdapter; // адаптер
    public RecyclerView rvMain; // основной список

    List<TitleItem> list_titles; // вспомагательный список заголовков для напоминальника и таблиц
    RecyclerCreateTableAdapter createTableAdapter; // адаптер вспомагательного списка
    ItemTouchHelper helperTable; // слушатель движения вспомагательного списка
    Uri outputPhotoUri;

    MaterialDialog audioRecordDialog,
                   changeCellDialog,
                   addColumnDialog,
                   addColumnToEndDialog,
                   changeColumnDialog,
                   changeRowDialog,
                   addRowDialog,
                   deleteRowDialog,
                   deleteColumnDialog,
                   tableCreateDialog,
                   taskListCreateDialog,
                   changeTaskDialog,
                   changeDescriptionDialog,
                   calculatorDialog;

    public View tableCreateDialogPositiveAction,
                taskListCreateDialogPositiveAction,
                changeColumnDialogPositiveAction,
                calculatorDialogPositiveAction,
                calculatorDialogNeutralAction,
                changeTaskDialogPositiveAction;

    Snackbar allertTitle;
    Bitmap myBgBmp;
    boolean bgExist, stateError; // bgExist = true, если существует изображение заднего фона

    FloatingActionButton fabImage, fabAudio, fabList, fabTable, fabStart, fabDelete;
    FloatingActionMenu fabMenu;

    AppBarLayout appBarLayout;
    Toolbar toolbar;
    RelativeLayout rlBtns;
    public LinearLayout llTextTools;
    public ImageView ivUndo, ivRedo, ivSave, ivCalc, ivPalette;
    public TextViewUndoRedo editTextUndoRedo;
    public EditText etTitle;
    EditText etNoteName;
    RippleView rvPalette;
    public int note_id, note_bg_color, bar_color, folder_color;

    String dialog_table_name, dialog_title;
    int dialog_column_count, dialog_row_count, dialog_row_prev_id, dialog_row_next_id;
    int dialog_item_pos, dialog_item_type, dialog_item_id;
    int dialog_column_num, dialog_row_num, dialog_row_id;

    TextView tvTimer;
    EditText etCell, etColumn, etTableText, etAudioText, etListTitle, etTask, etCalcDisplay;
    RecyclerView rvTableColumnsName;
    TextView tvRowCount;

    ImageView ivBG;
    BroadcastReceiver receiver;

    ImageView[] ivBackground;
    int bgCheck = 0;

    boolean lastNumeric, lastDot;
    MediaPlayer mp;
    Timer timerRec, timerPlay;
    private MediaRecorder recorder;

    public int audio_duration, audio_tact;
    String audio_record_path;
    long timer_start;

    int[] changeCellBtnIds = {R.drawable.ic_calc, R.drawable.ic_sygma, R.drawable.ic_copy,R.drawable.ic_cancel};
    int[] changeColumnBtnIds = {R.drawable.ic_arrow_left, R.drawable.ic_arrow_right, R.drawable.ic_add, R.drawable.ic_sygma, R.drawable.ic_delete};
    int[] changeRowBtnIds = {R.drawable.ic_arrow_up, R.drawable.ic_arrow_down, R.drawable.ic_add, R.drawable.ic_delete};
    ImageView[] changeCellBtn, changeColumnBtn, changeRowBtn;
    int change_cell_display = 0; // для переключения панели калькулятора и панели функции "Сумма"


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        Intent intent = getIntent();
        note_id = intent.getIntExtra("note_id" ,0);
        folder_color = intent.getIntExtra("foldercolor", -16743192);
        sPref = getSharedPreferences("pref", MODE_PRIVATE);
        dblib = new DBLib(this);

        clMain = (CoordinatorLayout) findViewById(R.id.clMain);
        ivBG = (ImageView) findViewById(R.id.iv_background);

        initToolbar();
        initFab();
        initRecyclerView(savedInstanceState);

        loadNote();

        if(!sPref.getBoolean("proversion",false)){
            loadBanner();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public void onResume() {
        super.onResume();

        // ловим что идет скроллинг списка
        IntentFilter filter = new IntentFilter();
        filter.addAction("nestedscroll");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("nestedscroll")) {
                    if(appBarLayout.getTop() < 0){
                        fabMenu.hideMenuButton(true);
                    } else {
                        setSupportActionBar(toolbar);
                        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                back();
                            }
                        });
                        fabMenu.showMenuButton(true);
                    }
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(filter));

        ivPalette.setColorFilter(Color.WHITE);
        setUndoRedoIcon();

        if(sPref.getBoolean("proversion",false)){
            findViewById(R.id.frame_ad_banner).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(receiver);
        stopAudio();
        recyclerAdapter.stopAudio();

        // переименовываем заголовок, если он изменен
        String title = etTitle.getText().toString();
        if(!title.equals(note_title) && title.length() >= 1 && title.length() <= 20){
            dblib.fileChangeTitle(note_id, title); // обновляем заголовок в базе данных
            note_title = title;
            dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dblib.closeDBLib();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // сохраняем состояния скросинга
        Parcelable listState = rvMain.getLayoutManager().onSaveInstanceState();
        outState.putParcelable("recyclerstate", listState);

        // сохраняем все диалоги, если они открыты
        if(audioRecordDialog != null){
            outState.putBoolean("audiorecorddialog", audioRecordDialog.isCancelled());
            outState.putString("audiorecordpath", audio_record_path);
            outState.putString("audiorecordtext", etAudioText.getText().toString());
        }

        if(tableCreateDialog != null){
            outState.putBoolean("tablecreatedialog", tableCreateDialog.isCancelled());
            outState.putInt("tablecreaterowcount", Integer.parseInt(tvRowCount.getText().toString()));
            outState.putStringArrayList("tablecreatetitlelist", TaskItemsToStringList(list_titles));
            outState.putString("tablecreatertext", etTableText.getText().toString());
        }

        if(taskListCreateDialog != null){
            outState.putBoolean("tasklistcreatedialog", taskListCreateDialog.isCancelled());
            outState.putStringArrayList("tasklistcreateitemlists", TaskItemsToStringList(list_titles));
            outState.putString("tasklistcreatetext", etListTitle.getText().toString());
        }

        if(changeCellDialog != null){
            outState.putBoolean("changecelldialog", changeCellDialog.isCancelled());
            outState.putString("dialogtablename", dialog_table_name);
            outState.putString("dialogtext", etCell.getText().toString());
            outState.putInt("dialogrowid", dialog_row_id);
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogcomunnum", dialog_column_num);
            outState.putInt("dialogrownum", dialog_row_num);
            outState.putInt("dialogdisplay", change_cell_display);
        }

        if(changeColumnDialog != null){
            outState.putBoolean("changecolumndialog", changeColumnDialog.isCancelled());
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogcomunnum", dialog_column_num);
            outState.putInt("dialogrownum", dialog_row_num);
            outState.putString("dialogtablename", dialog_table_name);
            outState.putString("dialogtitle", etColumn.getText().toString());
            outState.putInt("dialogcomuncount", dialog_column_count);
            outState.putInt("dialogrowid", dialog_row_id);
        }

        if(addColumnDialog != null){
            outState.putBoolean("addcolumndialog", addColumnDialog.isCancelled());
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogcomunnum", dialog_column_num);
            outState.putInt("dialogrownum", dialog_row_num);
            outState.putString("dialogtablename", dialog_table_name);
            outState.putString("dialogtitle", dialog_title);
            outState.putInt("dialogcomuncount", dialog_column_count);
            outState.putInt("dialogrowid", dialog_row_id);
        }

        if(addColumnToEndDialog != null){
            outState.putBoolean("addcolumntoenddialog", addColumnToEndDialog.isCancelled());
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogcomuncount", dialog_column_count);
            outState.putString("dialogtablename", dialog_table_name);
            outState.putString("dialogtitle", addColumnToEndDialog.getInputEditText().getText().toString());
            outState.putInt("dialogrowid", dialog_row_id);
        }

        if(deleteColumnDialog != null){
            outState.putBoolean("deletecolumndialog", deleteColumnDialog.isCancelled());
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogcomunnum", dialog_column_num);
            outState.putInt("dialogrownum", dialog_row_num);
            outState.putString("dialogtablename", dialog_table_name);
            outState.putString("dialogtitle", dialog_title);
            outState.putInt("dialogcomuncount", dialog_column_count);
            outState.putInt("dialogrowid", dialog_row_id);
        }

        if(changeRowDialog != null){
            outState.putBoolean("changerowdialog", changeRowDialog.isCancelled());
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogcomunnum", dialog_column_num);
            outState.putInt("dialogrownum", dialog_row_num);
            outState.putInt("dialogcomuncount", dialog_column_count);
            outState.putString("dialogtablename", dialog_table_name);
            outState.putInt("dialogrowcount", dialog_row_count);
            outState.putInt("dialogrowid", dialog_row_id);
            outState.putInt("dialogrowprevid", dialog_row_prev_id);
            outState.putInt("dialogrownextid", dialog_row_next_id);
        }

        if(addRowDialog != null){
            outState.putBoolean("addrowdialog", addRowDialog.isCancelled());
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogcomunnum", dialog_column_num);
            outState.putInt("dialogrownum", dialog_row_num);
            outState.putInt("dialogcomuncount", dialog_column_count);
            outState.putString("dialogtablename", dialog_table_name);
            outState.putInt("dialogrowcount", dialog_row_count);
            outState.putInt("dialogrowid", dialog_row_id);
            outState.putInt("dialogrowprevid", dialog_row_prev_id);
            outState.putInt("dialogrownextid", dialog_row_next_id);
        }

        if(deleteRowDialog != null){
            outState.putBoolean("deleterowdialog", deleteRowDialog.isCancelled());
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogcomunnum", dialog_column_num);
            outState.putInt("dialogrownum", dialog_row_num);
            outState.putInt("dialogcomuncount", dialog_column_count);
            outState.putString("dialogtablename", dialog_table_name);
            outState.putInt("dialogrowcount", dialog_row_count);
            outState.putInt("dialogrowid", dialog_row_id);
            outState.putInt("dialogrowprevid", dialog_row_prev_id);
            outState.putInt("dialogrownextid", dialog_row_next_id);
        }

        if(calculatorDialog != null){
            outState.putBoolean("calculatordialog", calculatorDialog.isCancelled());
            outState.putString("dialogcalcvalue",etCalcDisplay == null ? "" : etCalcDisplay.getText().toString());
        }

        if(changeDescriptionDialog != null){
            outState.putBoolean("changedescriptiondialog", changeDescriptionDialog.isCancelled());
            outState.putInt("dialogitempos", dialog_item_pos);
            outState.putInt("dialogitemid", dialog_item_id);
            outState.putInt("dialogitemtype", dialog_item_type);
            outState.putString("dialogdescription", changeDescriptionDialog.getInputEditText().getText().toString());
        }

        // сохраняем весь стэк UNDO REDO
        outState.putStringArrayList("undostacks", undoStacksToString(editTextUndoRedo.mEditHistory.mmHistory));
        outState.putInt("undomaxhistorysize", editTextUndoRedo.mEditHistory.mmMaxHistorySize);
        outState.putInt("undoposition", editTextUndoRedo.mEditHistory.mmPosition);

        // сохраняем состояние кнопки сохранения
        outState.putInt("savestate", (int) ivSave.getTag());

        // сохраняем адрес снимка с камеры
        outState.putParcelable("outputphotouri", outputPhotoUri);

        // сохраняем данные в загдавном плоске заметки
        outState.putString("savedinstance", recyclerAdapter.contents.get(0).text);

        // сохраняем дату аудио записей (позиция времени и состояние кнопки)
        int size = recyclerAdapter.contents.size();
        float array_audio_position[] = new float[size];
        int[] array_audio_state = new int[size];
        for(int i = 0; i < size; i++) {
            array_audio_position[i] = recyclerAdapter.contents.get(i).audio_position;
            array_audio_state[i] = recyclerAdapter.contents.get(i).audio_state;
        }
        outState.putFloatArray("arrayaudioposition", array_audio_position);
        outState.putIntArray("arrayaudiostate", array_audio_state);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // восстанавливаем состояние скроллинга
            Parcelable listState = savedInstanceState.getParcelable("recyclerstate");
            if(listState != null) {
                rvMain.getLayoutManager().onRestoreInstanceState(listState);
            }

            // Восстанавливаем диалоги, если они открыты
            if(!savedInstanceState.getBoolean("audiorecorddialog", true)){
                dialogRecordAudio(savedInstanceState.getString("audiorecordpath"), savedInstanceState.getString("audiorecordtext") );
            }

            if(!savedInstanceState.getBoolean("tablecreatedialog", true)){
                dialogCreateTable(savedInstanceState.getStringArrayList("tablecreatetitlelist"),
                        savedInstanceState.getInt("tablecreaterowcount"), savedInstanceState.getString("tablecreatertext"));
            }

            if(!savedInstanceState.getBoolean("tasklistcreatedialog", true)){
                dialogCreateTaskList(savedInstanceState.getStringArrayList("tasklistcreateitemlists"),
                        savedInstanceState.getString("tasklistcreatetext"));
            }

            if(!savedInstanceState.getBoolean("changecelldialog", true)){
                dialogChangeCell(savedInstanceState.getString("dialogtablename"),
                        savedInstanceState.getString("dialogtext"),
                        savedInstanceState.getInt("dialogrowid"),
                        savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogcomunnum"),
                        savedInstanceState.getInt("dialogrownum"),
                        savedInstanceState.getInt("dialogdisplay"));
            }

            if(!savedInstanceState.getBoolean("changecolumndialog", true)){
                dialogChangeColumn(savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogcomunnum"),
                        savedInstanceState.getInt("dialogrownum"),
                        savedInstanceState.getString("dialogtablename"),
                        savedInstanceState.getString("dialogtitle"),
                        savedInstanceState.getInt("dialogcomuncount"),
                        savedInstanceState.getInt("dialogrowid"));
            }

            if(!savedInstanceState.getBoolean("addcolumndialog", true)){
                dialogAddColumn(savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogcomunnum"),
                        savedInstanceState.getInt("dialogrownum"),
                        savedInstanceState.getString("dialogtablename"),
                        savedInstanceState.getString("dialogtitle"),
                        savedInstanceState.getInt("dialogcomuncount"),
                        savedInstanceState.getInt("dialogrowid"));
            }

            if(!savedInstanceState.getBoolean("addcolumntoenddialog", true)){
                dialogAddColumnToEnd(savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogcomuncount"),
                        savedInstanceState.getString("dialogtablename"),
                        savedInstanceState.getString("dialogtitle"),
                        savedInstanceState.getInt("dialogrowid"));
            }

            if(!savedInstanceState.getBoolean("deletecolumndialog", true)){
                dialogDeleteColumn(savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogcomunnum"),
                        savedInstanceState.getInt("dialogrownum"),
                        savedInstanceState.getString("dialogtablename"),
                        savedInstanceState.getString("dialogtitle"),
                        savedInstanceState.getInt("dialogcomuncount"),
                        savedInstanceState.getInt("dialogrowid"));
            }

            if(!savedInstanceState.getBoolean("changerowdialog", true)){
                dialogChangeRow(savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogcomunnum"),
                        savedInstanceState.getInt("dialogrownum"),
                        savedInstanceState.getInt("dialogcomuncount"),
                        savedInstanceState.getString("dialogtablename"),
                        savedInstanceState.getInt("dialogrowcount"),
                        savedInstanceState.getInt("dialogrowid"),
                        savedInstanceState.getInt("dialogrowprevid"),
                        savedInstanceState.getInt("dialogrownextid"));
            }

            if(!savedInstanceState.getBoolean("addrowdialog", true)){
                dialogAddRow(savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogcomunnum"),
                        savedInstanceState.getInt("dialogrownum"),
                        savedInstanceState.getInt("dialogcomuncount"),
                        savedInstanceState.getString("dialogtablename"),
                        savedInstanceState.getInt("dialogrowcount"),
                        savedInstanceState.getInt("dialogrowid"),
                        savedInstanceState.getInt("dialogrowprevid"),
                        savedInstanceState.getInt("dialogrownextid"));
            }

            if(!savedInstanceState.getBoolean("deleterowdialog", true)){
                dialogDeleteRow(savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogcomunnum"),
                        savedInstanceState.getInt("dialogrownum"),
                        savedInstanceState.getInt("dialogcomuncount"),
                        savedInstanceState.getString("dialogtablename"),
                        savedInstanceState.getInt("dialogrowcount"),
                        savedInstanceState.getInt("dialogrowid"),
                        savedInstanceState.getInt("dialogrowprevid"),
                        savedInstanceState.getInt("dialogrownextid"));
            }

            if(!savedInstanceState.getBoolean("calculatordialog", true)){
                dialogCalculator(savedInstanceState.getString("dialogcalcvalue"));
            }

            if(!savedInstanceState.getBoolean("changedescriptiondialog", true)){
                dialogChangeDescription(savedInstanceState.getInt("dialogitempos"),
                        savedInstanceState.getInt("dialogitemid"),
                        savedInstanceState.getInt("dialogitemtype"),
                        savedInstanceState.getString("dialogdescription"));
            }

            // восстанавливаем весь стэк UNDO REDO
            final ArrayList<String> s_list = savedInstanceState.getStringArrayList("undostacks");
            if(s_list != null) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (editTextUndoRedo != null) {
                            editTextUndoRedo.mEditHistory.mmHistory = stringToUndoStacks(s_list);
                            editTextUndoRedo.mEditHistory.mmMaxHistorySize = savedInstanceState.getInt("undomaxhistorysize");
                            editTextUndoRedo.mEditHistory.mmPosition = savedInstanceState.getInt("undoposition");
                            setUndoRedoIcon();
                        }
                    }
                }, 100);
            }

            // Восстанавливаем состояние кнопки сохранить
            setSaveState(savedInstanceState.getInt("savestate"));

            // Восстанавливаем адрес снимка с камеры
            outputPhotoUri = savedInstanceState.getParcelable("outputphotouri");

            // Восстанавливаем данные аудио записей (позиция времени и состояние кнопки)
            float[] array_audio_position = savedInstanceState.getFloatArray("arrayaudioposition");
            int[] array_audio_state = savedInstanceState.getIntArray("arrayaudiostate");
            if(array_audio_position != null && array_audio_state!= null ) {
                for(int i = 0; i < recyclerAdapter.contents.size(); i++){
                    recyclerAdapter.contents.get(i).audio_position = array_audio_position[i];
                    recyclerAdapter.contents.get(i).audio_state = array_audio_state[i];
                }
            }

            // Обновляем список
            recyclerAdapter.notifyDataSetChanged();
       }
        super.onRestoreInstanceState(savedInstanceState);
    }

    // конвертируем стэк UNDO REDO в строку
    ArrayList<String> undoStacksToString(ArrayList<EditItem> et_list){
        ArrayList<String> s_list = new ArrayList<>();
        for(int i = 0; i < et_list.size(); i++){
            StringBuilder sb = new StringBuilder();
            sb.append(String.valueOf(et_list.get(i).mmStart)).append("\u0002");

            String mmBefore = et_list.get(i).mmBefore;
            String mmAfter = et_list.get(i).mmAfter;

            // пустая строка заменяется символом с кодом 1
            if (mmBefore.equals("")) {
                mmBefore = (char) 1 + "";
            }
            sb.append(mmBefore).append("\u0002"); // разделитель - символ с кодом 2

            if (mmAfter.equals("")) {
                mmAfter = (char) 1 + "";
            }
            sb.append(mmAfter).append("\u0002");

            s_list.add(sb.toString());
        }
        return s_list;
    }

    // восстанавливаем стэк UNDO REDO из строки
    ArrayList<EditItem> stringToUndoStacks(ArrayList<String> s_list){
        ArrayList<EditItem> et_list = new ArrayList<>();

        for(int i = 0; i < s_list.size(); i++){
            String[] item = s_list.get(i).split("\002");
            et_list.add(new EditItem(Integer.parseInt(item[0]), (item[1].equals((char) 1 + ""))? "": item[1],
                    (item[2].equals((char) 1 + ""))? "": item[2]));
        }
        return et_list;
    }

    String note_title;
    void loadNote() {
        // Получаем данные заметки из базы данных
        Cursor c = dblib.getCursor("Select * from main where id = '" + String.valueOf(note_id) + "'");

        if (c.moveToFirst()) {
            int title = dblib.getindex(c, "title");
            int color = dblib.getindex(c, "color");

            do {
                // получаем данные из бд
                note_title = c.getString(title);
                note_bg_color = c.getInt(color);
            } while (c.moveToNext());
        }
        c.close();

        etTitle.setText(note_title);
        etTitle.addTextChangedListener(new TextWatcherP(etTitle));
        etTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        etTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    fabMenuClose(true);
                    recyclerAdapter.stopAudio();
                    expandTitle();
                } else {
                    collapseTitle();
                }
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                changeColor(note_bg_color);
            }
        }, 100);
    }

    private void initRecyclerView(Bundle savedInstanceState) {
        // Адаптер Undo Redo
        editTextUndoRedo = new TextViewUndoRedo(this);
        setUndoRedoIcon();

        // список
        LinearLayoutManager mLayoutManager = new CustomLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);

        // создаем RecyclerView и назначаем ему параметры
        rvMain = (RecyclerView) findViewById(R.id.rvMain);
        assert rvMain != null;
        rvMain.setLayoutManager(mLayoutManager);

        // создаем адаптер со списком, полученным в функции createContentList
        recyclerAdapter = new RecyclerNoteAdapter(this, createContentList(savedInstanceState));
        recyclerAdapter.setHasStableIds(true);
        rvMain.setAdapter(recyclerAdapter);
    }

    public void setUndoRedoIcon() {
        ivUndo.setColorFilter(editTextUndoRedo.getCanUndo() ? Color.WHITE : 0xFFC0C0C0);
        ivRedo.setColorFilter(editTextUndoRedo.getCanRedo() ? Color.WHITE : 0xFFC0C0C0);
    }

    /*
    формируем список итемов для главного списка
     */
    private List<ContentItem> createContentList(Bundle savedInstanceState) {
        List<ContentItem>  itemList = getContentList();

        if(savedInstanceState != null) {
            itemList.get(0).text = savedInstanceState.getString("savedinstance");
        } else{
            // Считываем текст заметки из файла или внутренней памяти
            itemList.get(0).text = Utils.readNote((itemList.get(0).inner == 0)?
                    itemList.get(0).path : getRealPath(itemList.get(0).path));
        }

        return itemList;
    }

    /*
    получаем контент заметки из базы данных
     */
    private List<ContentItem> getContentList() {
        List<ContentItem> itemList = new ArrayList<>(); // контент заметки
        Cursor c = dblib.getCursor("Select * from notes where note_id = '" + String.valueOf(note_id) + "'");

        if (c.moveToFirst()) {
            int id = dblib.getindex(c, "id");
            int type = dblib.getindex(c, "type");
            int text = dblib.getindex(c, "text");
            int path = dblib.getindex(c, "path");
            int inner = dblib.getindex(c, "inner");

            do {
                // получаем данные из бд и заносим в список
                int type_ = c.getInt(type);   // создавем контент
                ContentItem item = new ContentItem(this, c.getInt(id), type_, c.getString(text),
                        c.getString(path), c.getInt(inner), ContextCompat.getColor(this, (type_ == 0)?
                                R.color.content_text_color : (type_ == 2)? R.color.content_image_color :
                                (type_ == 1)? R.color.content_audio_color : (type_ == 3)?
                                R.color.content_table_color : R.color.content_task_list_color));
                itemList.add(item);
            } while (c.moveToNext());
        }
        c.close();

        itemList.add(1, new ContentItem(this,0, 5, "", "",0, 0));
        return itemList;
    }

    /*
    FLOATING ACTION BUTTONS
     */
    void initFab() {
        // Кнопки добовления контента в заутки
        fabMenu = (FloatingActionMenu) findViewById(R.id.fabMenu);
        fabImage = (FloatingActionButton) findViewById(R.id.fabImage);
        fabAudio = (FloatingActionButton) findViewById(R.id.fabAudio);
        fabTable = (FloatingActionButton) findViewById(R.id.fabTable);
        fabList = (FloatingActionButton) findViewById(R.id.fabList);

        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.showMenuButton(true);

        View.OnClickListener fabClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenuClose(true);
                recyclerAdapter.stopAudio();

                switch (view.getId()) {
                    case R.id.fabImage:
                        dialogChoiceImageSource();
                        break;
                    case R.id.fabAudio:
                        dialogRecordAudio("", "");
                        break;
                    case R.id.fabTable:
                        dialogCreateTable(null, -1,"");
                        break;
                    case R.id.fabList:
                        dialogCreateTaskList(null,"");
                        break;
                }
            }
        };

        fabImage.setOnClickListener(fabClick);
        fabAudio.setOnClickListener(fabClick);
        fabTable.setOnClickListener(fabClick);
        fabList.setOnClickListener(fabClick);
    }

    /*
        Диалоги
     */
    // диалог добовления картниы из галерии, камеры или рисования
    private void dialogChoiceImageSource() {
        final MaterialDialog choiceImageSource = new MaterialDialog.Builder(this)
                .title(R.string.choice_image_sourse)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_choice_img_sourse, true)
                .negativeText(getString(R.string.cancel))
                .build();

        // Инициализация всех вьюшек
        RelativeLayout rlCamera = (RelativeLayout) choiceImageSource.findViewById(R.id.rlCamera);
        RelativeLayout rlDraw = (RelativeLayout) choiceImageSource.findViewById(R.id.rlDraw);
        RelativeLayout rlGallery = (RelativeLayout) choiceImageSource.findViewById(R.id.rlGallery);

        FloatingActionButton fabDraw = (FloatingActionButton) choiceImageSource.findViewById(R.id.fabDraw);
        fabDraw.setColorFilter(Color.WHITE);

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rlCamera:
                        openCamera();
                        break;
                    case R.id.rlDraw:
                    case R.id.fabDraw:
                        openDrawing();
                        break;
                    case R.id.rlGallery:
                        openGallery(3);
                        break;
                }
                choiceImageSource.dismiss();
            }
        };

        rlCamera.setOnClickListener(onClick);
        rlDraw.setOnClickListener(onClick);
        fabDraw.setOnClickListener(onClick); // the fab is clickable itself, a tap on it doesn't reach rlDraw
        rlGallery.setOnClickListener(onClick);

        choiceImageSource.show();
    }

    private void dialogCreateTable(ArrayList<String> c_titles, int r_count, String text) {
        tableCreateDialog = new MaterialDialog.Builder(this)
                .title(R.string.add_table)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_create_new_list, true)
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        List<String> list = TaskItemsToStringList(list_titles);
                         addNoteContent(3,etTableText.getText().toString(), "",list.size(),
                                 Integer.parseInt(tvRowCount.getText().toString()), list);
                    }
                })
                .build();
        tableCreateDialogPositiveAction = tableCreateDialog.getActionButton(DialogAction.POSITIVE);
        tableCreateDialogPositiveAction.setEnabled(false);

        // Инициализация всех вьюшек
        etTableText = (EditText) tableCreateDialog.findViewById(R.id.et_list_title);
        etTableText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etTableText.setText(text);
        etTableText.setHint(R.string.table_description);
        showKeyboard(etTableText);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rvTableColumnsName =  (RecyclerView) tableCreateDialog.findViewById(R.id.rv_list_items_name);
        rvTableColumnsName.setLayoutManager(linearLayoutManager);

        // Кнопки увеличить - уменьничить количество строк
        RelativeLayout rlContent = (RelativeLayout) tableCreateDialog.findViewById(R.id.rl_content);
        View v = getLayoutInflater().inflate(R.layout.view_row_count,rlContent,true);
        tvRowCount = (TextView) v.findViewById(R.id.tv_row_count);
        RippleView rvRowMinus = (RippleView) v.findViewById(R.id.rv_row_minus);
        RippleView rvRowPlus = (RippleView) v.findViewById(R.id.rv_row_plus);
        rvRowMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count = Integer.parseInt(tvRowCount.getText().toString());
                if(count > 1) {
                    count--;
                } else{
                    Toast.makeText(NoteActivity.this, R.string.table_must_contain_one_row, Toast.LENGTH_SHORT).show();
                }
                tvRowCount.setText(String.valueOf(count));
            }
        });
        rvRowPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvRowCount.setText(String.valueOf(Integer.parseInt(tvRowCount.getText().toString()) + 1));
            }
        });

        // создаем список заголовков при создании или восстановлении из savedInstanceState
        if(c_titles != null){
            list_titles = StringListToTaskItems(c_titles);
            tvRowCount.setText(String.valueOf(r_count));
        } else {
            list_titles = getNewTaskItems();
        }

        createTableAdapter = new RecyclerCreateTableAdapter(this, this, list_titles, 0);
        rvTableColumnsName.setAdapter(createTableAdapter);

        ItemTouchHelper.Callback callback = new CreateTaskTouchHelper(createTableAdapter);

        helperTable = new ItemTouchHelper(callback);
        helperTable.attachToRecyclerView(rvTableColumnsName);
        tableCreateDialog.show();
    }

    void showKeyboard(final EditText et){
        et.requestFocus();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        }, 200);
    }

    void hideKeyboard(final EditText et){
        et.clearFocus();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        }, 200);
    }

    /* Редактирование ячеейки в таблице */
    public void dialogChangeCell(final String table_name, String text, int row_id, final int recycler_item_pos,
                                 int column_num, int row_num, int display) {
        dialog_table_name = table_name;
        dialog_row_id = row_id;
        dialog_item_pos = recycler_item_pos;
        dialog_column_num = column_num;
        dialog_row_num = row_num;
        change_cell_display = display;

        clearFocus();

        final String column_name = "COLUMN_" + String.valueOf(column_num-1);
        changeCellDialog = new MaterialDialog.Builder(this)
                .title(R.string.change_cell)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .theme(Theme.LIGHT)
                .customView(R.layout.dialog_change_cell, true)
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.cancel))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String text = etCell.getText().toString();
                        dblib.tableChangeCell(table_name, column_name, row_id, text);
                        dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                        tableChangedNotify(recycler_item_pos);
                        change_cell_display = 0;
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        change_cell_display = 0;
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        resetIcon(changeCellBtnIds);
                    }
                })
                .build();

        // Инициализация всех вьюшек
        RelativeLayout rlContent = (RelativeLayout) changeCellDialog.findViewById(R.id.rl_content);
        etCell = (EditText) changeCellDialog.findViewById(R.id.et_cell);
        etCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etCell.setError(null);
            }
        });

        etCell.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                etCell.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etCell.setText(text);
        etCell.setSelection(etCell.getText().toString().length());
        etCell.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean enable = !editable.toString().equals("");
                changeCellBtnSetIcon(2, enable);
                changeCellBtnSetIcon(3, enable);
            }
        });
        showKeyboard(etCell);

        View.OnClickListener btnOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_calc:
                        change_cell_display = ((change_cell_display == 1)? 0 : 1);
                        boolean visible = change_cell_display == 1;
                        initCalculator(etCell, rlContent, visible);
                        changeCellBtnSetIcon(0, visible);
                        changeCellBtnSetIcon(1, false);
                        hideKeyboard(etCell);
                        break;
                    case R.id.iv_sum:
                        change_cell_display = ((change_cell_display == 2)? 0 : 2);
                        visible = change_cell_display == 2;
                        initSum(rlContent, visible, recycler_item_pos, column_num, row_num);
                        changeCellBtnSetIcon(0, false);
                        changeCellBtnSetIcon(1, visible);
                        break;
                    case R.id.iv_copy:
                        if (!etCell.getText().toString().equals("")) {
                            boolean copy = Utils.copyToClipboards(NoteActivity.this, getString(R.string.cell_contents), etCell.getText().toString());
                            if(copy){
                                Toast.makeText(NoteActivity.this, R.string.content_of_cell_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.iv_cancel:
                        etCell.setText("");
                        changeCellBtnSetIcon(2,false);
                        changeCellBtnSetIcon(3,false);
                        break;
                }
            }
        };

        int[] iv_id = {R.id.iv_calc, R.id.iv_sum, R.id.iv_copy, R.id.iv_cancel};
        changeCellBtn = new ImageView[iv_id.length];

        for(int i =0; i < iv_id.length; i++) {
            changeCellBtn[i] = (ImageView) changeCellDialog.findViewById(iv_id[i]);
            changeCellBtn[i].setOnClickListener(btnOnClick);

            if (i == 0) changeCellBtnSetIcon(i, change_cell_display == 1);

            else if (i == 1) changeCellBtnSetIcon(i, change_cell_display == 2);

            else if (i == 2) changeCellBtnSetIcon(i, !text.equals(""));

            else if (i == 3) changeCellBtnSetIcon(i, !text.equals(""));
        }

        if(change_cell_display == 1){
            initCalculator(etCell, rlContent, true);
            changeCellBtnSetIcon(0, true);
            changeCellBtnSetIcon(1, false);
        } else if(change_cell_display == 2){
            initSum(rlContent, true, recycler_item_pos, column_num, row_num);
            changeCellBtnSetIcon(0, false);
            changeCellBtnSetIcon(1, true);
        }
        changeCellDialog.show();
    }

    void initCalculator(final EditText etScreen, RelativeLayout rlContent, boolean visible){
        lastNumeric = false;
        lastDot = false;
        rlContent.removeAllViews();
        if (visible) {
            String value = etScreen.getText().toString();

            if (!value.equals("")) {
                String lastsymbol = value.substring(value.length() - 1);
                if (lastsymbol.equals("\u00F7") || lastsymbol.equals("\u00D7")
                        || lastsymbol.equals("\u2212") || lastsymbol.equals("+")) {
                    lastNumeric = false;
                    lastDot = false;
                } else {
                    if (lastsymbol.equals(".")) {
                        lastNumeric = false;
                        lastDot = true;
                    } else {
                        lastNumeric = true;
                    }
                }
            }

            View v = getLayoutInflater().inflate(R.layout.num_pad, rlContent, true);

            View.OnClickListener calcOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.tv_0:
                            setSymbol(etScreen, "0");
                            break;
                        case R.id.tv_1:
                            setSymbol(etScreen, "1");
                            break;
                        case R.id.tv_2:
                            setSymbol(etScreen, "2");
                            break;
                        case R.id.tv_3:
                            setSymbol(etScreen, "3");
                            break;
                        case R.id.tv_4:
                            setSymbol(etScreen, "4");
                            break;
                        case R.id.tv_5:
                            setSymbol(etScreen, "5");
                            break;
                        case R.id.tv_6:
                            setSymbol(etScreen, "6");
                            break;
                        case R.id.tv_7:
                            setSymbol(etScreen, "7");
                            break;
                        case R.id.tv_8:
                            setSymbol(etScreen, "8");
                            break;
                        case R.id.tv_9:
                            setSymbol(etScreen, "9");
                            break;
                        case R.id.tv_c:
                            onBackspace(etScreen);
                            break;
                        case R.id.tv_div:
                            setOperator(etScreen, "\u00F7");
                            break;
                        case R.id.tv_multy:
                            setOperator(etScreen, "\u00D7");
                            break;
                        case R.id.tv_minus:
                            setOperator(etScreen, "\u2212");
                            break;
                        case R.id.tv_plus:
                            setOperator(etScreen, "+");
                            break;
                        case R.id.tv_dot:
                            setDot(etScreen);
                            break;
                        case R.id.tv_equal:
                            onEqual(etScreen);
                            break;
                    }
                }
            };

            int[] tv_ids = {R.id.tv_0, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6, R.id.tv_7,
                    R.id.tv_8, R.id.tv_9, R.id.tv_dot, R.id.tv_equal, R.id.tv_c, R.id.tv_div, R.id.tv_multy,
                    R.id.tv_minus, R.id.tv_plus};

            TextView[] tv = new TextView[tv_ids.length];
            for (int i = 0; i < tv_ids.length; i++) {
                tv[i] = (TextView) v.findViewById(tv_ids[i]);
                tv[i].setOnClickListener(calcOnClick);

            }

            v.findViewById(R.id.tv_c).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onClear(etScreen);
                    vibrate(50);
                    return false;
                }
            });
        }
    }

    void initSum(RelativeLayout rlContent, boolean visible, final int recycler_item_pos,
                 final int column_num, final int row_num){
        rlContent.removeAllViews();

        if (visible) {
            getLayoutInflater().inflate(R.layout.view_sum, rlContent, true);
            View.OnClickListener sumOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> cellsList = recyclerAdapter.getCellssList(recycler_item_pos, column_num);
                    double cellsSum = 0;
                    switch (view.getId()) {
                        case R.id.tv_sum_all:
                            for (String cell : cellsList) {
                                if(Utils.isFloat(cell)) {
                                    cellsSum += Double.parseDouble(cell);
                                }
                            }
                            break;
                        case R.id.tv_sum_above:
                            for (int i = 0; i < cellsList.size(); i++) {
                                if(i < row_num-1 && Utils.isFloat(cellsList.get(i))) {
                                    cellsSum += Double.parseDouble(cellsList.get(i));
                                }
                            }
                            break;
                        case R.id.tv_sum_below:
                            for (int i = 0; i < cellsList.size(); i++) {
                                if(i > row_num-1 && Utils.isFloat(cellsList.get(i))) {
                                    cellsSum += Double.parseDouble(cellsList.get(i));
                                }
                            }
                            break;
                    }
                    etCell.setText(String.valueOf(cellsSum));
                }
            };

            int[] tv_ids = {R.id.tv_sum_all, R.id.tv_sum_above, R.id.tv_sum_below};
            TextView[] tv = new TextView[tv_ids.length];
            for (int i = 0; i < tv_ids.length; i++) {
                tv[i] = (TextView) changeCellDialog.findViewById(tv_ids[i]);
                tv[i].setOnClickListener(sumOnClick);
            }
        }
    }

    void changeCellBtnSetIcon(int id, boolean active){
        // Установка иконки кнопки и цвета если "неактивна"
        Drawable icon = ContextCompat.getDrawable(this, changeCellBtnIds[id]);
        changeCellBtn[id].setImageDrawable(icon); // Установка иконки
        changeCellBtn[id].setColorFilter(ContextCompat.getColor(this, active ?
                R.color.colorPrimary : R.color.text_secondary_transparent)); // Установка цвета
    }

    void resetIcon(int[] res_ids){
        for (int id : res_ids) {
            if (id == R.drawable.ic_calc) {
                ivCalc.setColorFilter(Color.WHITE);
                continue;
            }
        }
    }

    void setSymbol(EditText et, String symbol){
        if (stateError) {
            et.setText(symbol);
            stateError = false;
        } else {
            et.append(symbol);
        }
        lastNumeric = true;
        et.setSelection(et.getText().toString().length());
    }

    void setOperator(EditText et, String operator){
        if (!lastNumeric || stateError) {
            String expression = et.getText().toString();
            if(!expression.equals("")) {
                String lastsymbol = expression.substring(expression.length() - 1);
                if (lastsymbol.equals("\u00F7") || lastsymbol.equals("\u00D7")
                        || lastsymbol.equals("\u2212") || lastsymbol.equals("+")) {
                    String newexpression = expression.substring(0, expression.length() - 1) + operator;
                    et.setText(newexpression);
                }
            }
        } else {
            et.append(operator);
            lastNumeric = false;
            lastDot = false;
        }
        et.setSelection(et.getText().toString().length());
    }

    void setDot(EditText et){
        if (lastNumeric && !stateError && !lastDot) {
            et.append(".");
            lastNumeric = false;
            lastDot = true;
        }
        et.setSelection(et.getText().toString().length());
    }

    void onBackspace(EditText et){
        if (stateError) {
            onClear(et);
        } else {
            String text = et.getText().toString();
            if (text.length() > 1) {
                String newtext = text.substring(0, text.length() - 1);
                et.setText(newtext);
                String ls_after = newtext.substring(newtext.length() - 1);
                switch (ls_after){
                    case "\u00F7":
                    case "\u00D7":
                    case "\u2212":
                    case "+":
                        lastNumeric = false;
                        lastDot = false;
                        break;
                    case ".":
                        lastNumeric = false;
                        lastDot = true;
                        break;
                    default:
                        lastNumeric = true;
                        if(newtext.contains("\u00F7") || newtext.contains("\u00D7")
                                || newtext.contains("\u2212") || newtext.contains("+")){
                            int index = 0;
                            for(int i = 0; i < newtext.length(); i++){
                                if (newtext.charAt(i) =='\u00F7' || newtext.charAt(i) =='\u00D7'
                                        || newtext.charAt(i) =='\u2212' || newtext.charAt(i) =='+'){
                                    index = i;
                                }
                            }
                            lastDot = newtext.substring(index + 1).contains(".");
                        } else{
                            lastDot = newtext.contains(".");
                        }
                        break;
                }
            } else {
                onClear(et);
            }
        }
        et.setSelection(et.getText().toString().length());
    }

    void onClear(EditText et){
        et.setText("");
        lastNumeric = false;
        stateError = false;
        lastDot = false;
    }

    void onEqual(EditText et) {
        if (lastNumeric && !stateError) {
            String expression_str = et.getText().toString().replaceAll(",", ".").
                    replaceAll("\u00F7", "/").replaceAll("\u00D7", "*").replaceAll("\u2212","-");
            if(Utils.isExpressionValid(expression_str)) {
                Expression expression = new ExpressionBuilder(expression_str).build();
                try {
                    String result = String.valueOf(new DecimalFormat("##.##").format(expression.evaluate()).
                            replaceAll(",", "."));
                    et.setText(result);
                    lastDot = result.contains(".");
                } catch (ArithmeticException ex) {
                    et.setText(R.string.calc_error);
                    stateError = true;
                    lastNumeric = false;
                    vibrate(100);
                }
            } else {
                et.setError(getString(R.string.calc_exp_not_valid));
            }
        }
        et.setSelection(et.getText().toString().length());
    }

    /* Диалог изменения, перемещения, удаления и вставки нового столбца */
    public void dialogChangeColumn(int recycler_item_pos, int column_num, int row_num, String table_name,
                                   String title, int column_count, int row_id) {
        dialog_item_pos = recycler_item_pos;
        dialog_column_num = column_num;
        dialog_row_num = row_num;
        dialog_table_name = table_name;
        dialog_column_count = column_count;
        dialog_row_id = row_id;

        clearFocus();

        changeColumnDialog = new MaterialDialog.Builder(this)
                .title(R.string.change_column)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_change_column, true)
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.cancel))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String title = etColumn.getText().toString();
                        dblib.tableChangeCell(table_name, "COLUMN_" + String.valueOf(column_num), row_id, title);
                        dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                        tableChangedNotify(recycler_item_pos);
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        resetIcon(changeColumnBtnIds);
                    }
                })
                .build();
        changeColumnDialogPositiveAction = changeColumnDialog.getActionButton(DialogAction.POSITIVE);

        // Инициализация всех вьюшек
        etColumn = (EditText) changeColumnDialog.findViewById(R.id.et_column_name);
        etColumn.setText(title);
        etColumn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().equals("")){
                    changeColumnDialogPositiveAction.setEnabled(false);
                    Toast.makeText(NoteActivity.this, R.string.column_header_should_not_be_empty, Toast.LENGTH_SHORT).show();
                } else{
                    changeColumnDialogPositiveAction.setEnabled(true);
                }
            }
        });
        showKeyboard(etColumn);

        View.OnClickListener btnOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_left:
                        if (column_num != 0) {
                            if (dblib.moveColumn(table_name, column_count, column_num, -1)) {
                                dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                                tableChangedNotify(recycler_item_pos);
                            }
                            changeColumnDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, R.string.column_is_leftmost, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.iv_right:
                        if (column_num != column_count - 1) {
                            if (dblib.moveColumn(table_name, column_count, column_num, 1)) {
                                dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                                tableChangedNotify(recycler_item_pos);
                            }
                            changeColumnDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, R.string.column_is_rightmost, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.iv_add:
                        if (column_count < 20) {
                            dialogAddColumn(recycler_item_pos, column_num, row_num, table_name, title, column_count, row_id);
                            changeColumnDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, getString(R.string.
                                    table_should_contain_no_more_than) +" "+ String.valueOf(20)+
                                    " " + getString(R.string.columns), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.iv_remove:
                        if (column_count > 1) {
                            dialogDeleteColumn(recycler_item_pos, column_num, row_num, table_name, title,
                                    column_count, row_id);
                            changeColumnDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, getString(R.string.
                                    table_must_contain_one_column), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

        int[] iv_id = {R.id.iv_left, R.id.iv_right, R.id.iv_add, R.id.iv_sum, R.id.iv_remove};
        changeColumnBtn = new ImageView[iv_id.length];

        for(int i =0; i < iv_id.length; i++){
            changeColumnBtn[i] = (ImageView) changeColumnDialog.findViewById(iv_id[i]);
            changeColumnBtn[i].setOnClickListener(btnOnClick);

            if (i == 0) changeColumnBtnSetIcon(i,column_num != 0);

            else if (i == 1) changeColumnBtnSetIcon(i,column_num != column_count - 1);

            else if (i == 2) changeColumnBtnSetIcon(i,column_count < 20);

            else if (i == 3) {
                changeColumnBtnSetIcon(i,true);
                changeColumnBtn[i].setVisibility(View.GONE);
            }

            else if (i == 4) changeColumnBtnSetIcon(i,column_count > 1);
        }
        changeColumnDialog.show();
    }

    /* Диалог Вставки нового столбца */
    void dialogAddColumn(final int recycler_item_pos, final int column_num, int row_num, final String table_name,
                         String title, final int column_count, final int row_id) {
        dialog_item_pos = recycler_item_pos;
        dialog_column_num = column_num;
        dialog_row_num = row_num;
        dialog_table_name = table_name;
        dialog_title = title;
        dialog_column_count = column_count;
        dialog_row_id = row_id;

        addColumnDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.add_column))
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_add_column, true)
                .negativeText(getString(R.string.back))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogChangeColumn(recycler_item_pos, column_num, row_num, table_name, title,
                                column_count, row_id);
                    }
                })
                .build();

        // Инициализация всех вьюшек
        etColumn = (EditText) addColumnDialog.findViewById(R.id.et_column_name);

        View.OnClickListener addOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = etColumn.getText().toString();
                int direct = 0;
                switch (view.getId()) {
                    case R.id.tv_add_on_left:
                        direct = 0;
                        break;
                    case R.id.tv_add_on_right:
                        direct = 1;
                        break;
                }
                if (!title.equals("")) {
                    if (dblib.addNewColumn(table_name, column_count, column_num + direct, row_id, title)) {
                        dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                        tableChangedNotify(recycler_item_pos);
                    }
                    addColumnDialog.dismiss();
                } else {
                    Toast.makeText(NoteActivity.this, getString(R.string.column_header_should_not_be_empty), Toast.LENGTH_SHORT).show();
                }
            }
        };

        TextView tvAddOnLeft = (TextView) addColumnDialog.findViewById(R.id.tv_add_on_left);
        TextView tvAddOnRight = (TextView) addColumnDialog.findViewById(R.id.tv_add_on_right);
        tvAddOnLeft.setOnClickListener(addOnClick);
        tvAddOnRight.setOnClickListener(addOnClick);
        addColumnDialog.show();
    }

    /* Диалог вставки нового столбца в конец таблицы */
    public void dialogAddColumnToEnd(final int recycler_item_pos, final int column_count, final String table_name,
                                     String title, final int row_id) {
        dialog_item_pos = recycler_item_pos;
        dialog_table_name = table_name;
        dialog_title = title;
        dialog_column_count = column_count;
        dialog_row_id = row_id;

        clearFocus();

        // Дилог вставки нового слолбца
        addColumnToEndDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.add_column))
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(R.string.add)
                .negativeText(getString(R.string.cancel))
                .input(getString(R.string.enter_title), title, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull final MaterialDialog dialog, CharSequence input) {
                        if (dblib.addNewColumn(table_name, column_count, column_count, row_id, input.toString())) {
                            dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                            tableChangedNotify(recycler_item_pos);
                        }
                    }
                })
                .build();
        addColumnToEndDialog.show();
    }

    /* Диалог удаления столбца */
    public void dialogDeleteColumn(final int recycler_item_pos, final int column_num, final int row_num, final String table_name,
                                   String title, final int column_count, final int row_id) {
        dialog_item_pos = recycler_item_pos;
        dialog_column_num = column_num;
        dialog_row_num = row_num;
        dialog_table_name = table_name;
        dialog_title = title;
        dialog_column_count = column_count;
        dialog_row_id = row_id;

        deleteColumnDialog = new MaterialDialog.Builder(this)
                .title(R.string.removing_column)
                .content(R.string.you_want_delete_column)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .positiveText(getString(R.string.yes))
                .negativeText(getString(R.string.back))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (dblib.deleteColumn(table_name, column_count, column_num)) {
                            dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                            tableChangedNotify(recycler_item_pos);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogChangeColumn(recycler_item_pos, column_num, row_num, table_name, title,
                                column_count, row_id);
                    }
                })
                .build();
        deleteColumnDialog.show();
    }

    void clearFocus(){
        View v = rvMain.getLayoutManager().findViewByPosition(0);
        if(v != null){
            EditText et = (EditText) v.findViewById(R.id.et_text);
            et.clearFocus();
        }
    }

    /* Уведомление о измениени в таблице при открытом диалоге выбора действия с
    * ячейкой таблицы (небольшая задержка чтоб окно успевало закрыться)  */
    void tableChangedNotify(final int recycler_item_pos){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerAdapter.notifyItemChanged(recycler_item_pos);
            }
        }, 100);
    }

    void changeColumnBtnSetIcon(int id, boolean active){
        // Установка иконки кнопки и цвета если "неактивна"
        Drawable icon = ContextCompat.getDrawable(this, changeColumnBtnIds[id]);
        changeColumnBtn[id].setImageDrawable(icon); // Установка иконки
        changeColumnBtn[id].setColorFilter(ContextCompat.getColor(this, active ?
                R.color.colorPrimary : R.color.text_secondary_transparent)); // Установка цвета
    }

    /* Диалог перемещение строки вверх вниз, добавление и удаление */
    public void dialogChangeRow(int recycler_item_pos, int column_num, int row_num, int column_count, String table_name,
                                int row_count, int row_id, int row_prev_id, int row_next_id) {
        dialog_item_pos = recycler_item_pos;
        dialog_column_num = column_num;
        dialog_row_num = row_num;
        dialog_column_count = column_count;
        dialog_table_name = table_name;
        dialog_row_count = row_count;
        dialog_row_id = row_id;
        dialog_row_prev_id = row_prev_id;
        dialog_row_next_id = row_next_id;

        clearFocus();

        // Диалог перемещения строк или удаления
        changeRowDialog = new MaterialDialog.Builder(this)
                .title(R.string.change_row)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_change_row, true)
                .negativeText(getString(R.string.cancel))
                .cancelable(false)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        resetIcon(changeRowBtnIds);
                    }
                })
                .build();

        // Инициализация всех вьюшек
        View.OnClickListener btnOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_up:
                        if (row_num != 1) {
                            if (dblib.moveRow(table_name, row_id, row_prev_id)) {
                                dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                                tableChangedNotify(recycler_item_pos);
                            }
                            changeRowDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, R.string.row_is_top, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.iv_down:
                        if (row_num != row_count) {
                            if (dblib.moveRow(table_name, row_id, row_next_id)) {
                                dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                                tableChangedNotify(recycler_item_pos);
                            }
                            changeRowDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, R.string.row_is_bottom, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.iv_add:
                        dialogAddRow(recycler_item_pos, column_num, row_num, column_count, table_name, row_count, row_id, row_prev_id, row_next_id);
                        changeRowDialog.dismiss();
                        break;
                    case R.id.iv_remove:
                        if (row_count > 1) {
                            dialogDeleteRow(recycler_item_pos, column_num, row_num, column_count, table_name, row_count, row_id, row_prev_id, row_next_id);
                            changeRowDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, getString(R.string.
                                    table_must_contain_one_row), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

        int[] iv_id = {R.id.iv_up, R.id.iv_down, R.id.iv_add, R.id.iv_remove};
        changeRowBtn = new ImageView[iv_id.length];

        for(int i =0; i < iv_id.length; i++){
            changeRowBtn[i] = (ImageView) changeRowDialog.findViewById(iv_id[i]);
            changeRowBtn[i].setOnClickListener(btnOnClick);
            if (i == 0) changeCRowBtnSetIcon(i, row_num != 1);
            else if (i == 1) changeCRowBtnSetIcon(i, row_num != row_count);
            else if (i == 2) changeCRowBtnSetIcon(i, true);
            else if (i == 3) changeCRowBtnSetIcon(i, row_count > 1);
        }
        changeRowDialog.show();
    }

    void changeCRowBtnSetIcon(int id, boolean active){
        // Установка иконки кнопки и цвета если "неактивна"
        Drawable icon = ContextCompat.getDrawable(this, changeRowBtnIds[id]);
        changeRowBtn[id].setImageDrawable(icon); // Установка иконки
        changeRowBtn[id].setColorFilter(ContextCompat.getColor(this, active ?
                R.color.colorPrimary : R.color.text_secondary_transparent)); // Установка цвета
    }

    /* Диалог Вставки новой строки */
    void dialogAddRow(final int recycler_item_pos, final int column_num, final int row_num, final int column_count,
                      final String table_name, final int row_count, final int row_id, final int row_prev_id, final int row_next_id) {
        dialog_item_pos = recycler_item_pos;
        dialog_column_num = column_num;
        dialog_row_num = row_num;
        dialog_column_count = column_count;
        dialog_table_name = table_name;
        dialog_row_count = row_count;
        dialog_row_id = row_id;
        dialog_row_prev_id = row_prev_id;
        dialog_row_next_id = row_next_id;

        // Дилог вставки новой строки
        addRowDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.add_row))
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_add_row, true)
                .negativeText(getString(R.string.back))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogChangeRow(recycler_item_pos, column_num, row_num, column_count, table_name, row_count, row_id, row_prev_id, row_next_id);
                    }
                })
                .build();

        View.OnClickListener addOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int add_id = 0;
                switch (view.getId()) {
                    case R.id.tv_add_on_top:
                        add_id = row_id;
                        break;
                    case R.id.tv_add_on_bottom:
                        add_id = row_next_id;
                        break;
                }
                if (dblib.addRowOnPosition(table_name, add_id, column_count)) {
                    dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                    tableChangedNotify(recycler_item_pos);
                }
                addRowDialog.dismiss();

            }
        };

        TextView tvAddOnTop = (TextView) addRowDialog.findViewById(R.id.tv_add_on_top);
        TextView tvAddOnBottom = (TextView) addRowDialog.findViewById(R.id.tv_add_on_bottom);
        tvAddOnTop.setOnClickListener(addOnClick);
        tvAddOnBottom.setOnClickListener(addOnClick);
        addRowDialog.show();
    }

    /* Добавляем строки в конец таблицы*/
    public void addRowToEnd(int recycler_item_pos, String table_name, int column_count) {
        if (dblib.addRowToEnd(table_name, column_count)) {
            dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
            tableChangedNotify(recycler_item_pos);
        }
    }

    /* Диалог удаления строки */
    public void dialogDeleteRow(final int recycler_item_pos, final int column_num, final int row_num, final int column_count,
                                final String table_name, final int row_count, final int row_id, final int row_prev_id, final int row_next_id) {
        dialog_item_pos = recycler_item_pos;
        dialog_column_num = column_num;
        dialog_row_num = row_num;
        dialog_column_count = column_count;
        dialog_table_name = table_name;
        dialog_row_count = row_count;
        dialog_row_id = row_id;
        dialog_row_prev_id = row_prev_id;
        dialog_row_next_id = row_next_id;

        // Диалог удаления
        deleteRowDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.removing_row))
                .content(getString(R.string.you_want_delete_row))
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .positiveText(getString(R.string.yes))
                .negativeText(getString(R.string.back))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (dblib.tableDeleteRow(table_name, row_id)) {
                            dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis());
                            tableChangedNotify(recycler_item_pos);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogChangeRow(recycler_item_pos, column_num, row_num, column_count, table_name,
                                row_count, row_id, row_prev_id, row_next_id);
                    }
                })
                .build();
        deleteRowDialog.show();
    }

    private void dialogCreateTaskList(ArrayList<String> c_items, String text) {
        taskListCreateDialog = new MaterialDialog.Builder(this)
                .title(R.string.add_list_list)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_create_new_list, true)
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.cancel))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        List<String> list = TaskItemsToStringList(list_titles);
                        addNoteContent(4,etListTitle.getText().toString(), "",list.size(),0, list);
                    }
                })
                .build();
        taskListCreateDialogPositiveAction = taskListCreateDialog.getActionButton(DialogAction.POSITIVE);
        taskListCreateDialogPositiveAction.setEnabled(false);

        // Инициализация всех вьюшек
        etListTitle = (EditText) taskListCreateDialog.findViewById(R.id.et_list_title);
        etListTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etListTitle.setText(text);
        etListTitle.setHint(R.string.task_list_description);
        showKeyboard(etListTitle);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rvTableColumnsName =  (RecyclerView) taskListCreateDialog.findViewById(R.id.rv_list_items_name);
        rvTableColumnsName.setLayoutManager(linearLayoutManager);

        // создаем список заголовков  через функию или при восстановлении из savedInstanceState
        if(c_items != null){
            list_titles = StringListToTaskItems(c_items);
        } else {
            list_titles = getNewTaskItems();
        }

        createTableAdapter = new RecyclerCreateTableAdapter(this, this, list_titles,1);
        rvTableColumnsName.setAdapter(createTableAdapter);

        ItemTouchHelper.Callback callback = new CreateTaskTouchHelper(createTableAdapter);

        helperTable = new ItemTouchHelper(callback);
        helperTable.attachToRecyclerView(rvTableColumnsName);
        taskListCreateDialog.show();
    }

    private List<TitleItem> getNewTaskItems() {
        List<TitleItem>  titleItemList = new ArrayList<>();
        titleItemList.add(new TitleItem(0, "", false));
        titleItemList.add(new TitleItem(1, "", false));
        return titleItemList;
    }

    private List<TitleItem> StringListToTaskItems(ArrayList<String> list) {
        List<TitleItem>  titleItemList = new ArrayList<>();
        for(String s : list) {
            titleItemList.add(new TitleItem(0, s, false));
        }
        titleItemList.add(new TitleItem(1, "", false));
        return titleItemList;
    }

    private ArrayList<String> TaskItemsToStringList(List<TitleItem> list) {
        ArrayList<String> taskItemList = new ArrayList<>();
        for(TitleItem t : list) {
            if(t.type == 0) taskItemList.add(t.title);
        }
        return taskItemList;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        helperTable.startDrag(viewHolder);
    }

    public void dialogChangeTask(final int recycler_item_pos, final int task_num, final int task_count, final String task_list_name,
                             String task_text, final int task_id, final int task_prev_id, final int task_next_id) {
        clearFocus();

        changeTaskDialog = new MaterialDialog.Builder(this)
                .title(R.string.change_task)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_change_task, true)
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.cancel))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String text = etTask.getText().toString();
                        dblib.taskListChangeText(task_list_name, task_id, text);
                        dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                        tableChangedNotify(recycler_item_pos);
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        resetIcon(changeRowBtnIds);
                    }
                })
                .build();
        changeTaskDialogPositiveAction = changeTaskDialog.getActionButton(DialogAction.POSITIVE);

        // Инициализация всех вьюшек
        etTask = (EditText) changeTaskDialog.findViewById(R.id.et_task_text);
        etTask.setText(task_text);
        etTask.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().equals("")){
                    changeTaskDialogPositiveAction.setEnabled(false);
                    Toast.makeText(NoteActivity.this, getString(R.string.task_not_be_empty), Toast.LENGTH_SHORT).show();
                } else{
                    changeTaskDialogPositiveAction.setEnabled(true);
                }
            }
        });

        View.OnClickListener btnOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_up:
                        if (task_num != 0) {
                            if (dblib.moveRow(task_list_name, task_id, task_prev_id)) {
                                dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                                tableChangedNotify(recycler_item_pos);
                            }
                            changeTaskDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, getString(R.string.task_is_top), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.iv_down:
                        if (task_num != task_count -1) {
                            if (dblib.moveRow(task_list_name, task_id, task_next_id)) {
                                dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                                tableChangedNotify(recycler_item_pos);
                            }
                            changeTaskDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, getString(R.string.task_is_bottom), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.iv_add:
                        dialogAddTask(recycler_item_pos, task_num, task_count, task_list_name, task_text, task_id, task_prev_id, task_next_id);
                        changeTaskDialog.dismiss();
                        break;
                    case R.id.iv_remove:
                        if (task_count > 1) {
                            dialogDeleteTask(recycler_item_pos, task_num, task_count, task_list_name, task_text, task_id, task_prev_id, task_next_id);
                            changeTaskDialog.dismiss();
                        } else {
                            Toast.makeText(NoteActivity.this, getString(R.string.task_must_contain_one_task), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

        int[] iv_id = {R.id.iv_up, R.id.iv_down, R.id.iv_add, R.id.iv_remove};
        changeRowBtn = new ImageView[iv_id.length];

        for(int i =0; i < iv_id.length; i++){
            changeRowBtn[i] = (ImageView) changeTaskDialog.findViewById(iv_id[i]);
            changeRowBtn[i].setOnClickListener(btnOnClick);
            if (i == 0) changeCRowBtnSetIcon(i, task_num != 0);
            else if (i == 1) changeCRowBtnSetIcon(i, task_num != task_count - 1);
            else if (i == 2) changeCRowBtnSetIcon(i, true);
            else if (i == 3) changeCRowBtnSetIcon(i, task_count > 1);
        }
        changeTaskDialog.show();
    }

    void dialogAddTask(final int recycler_item_pos, final int task_num, final int task_count, final String task_list_name,
                       String task_text, final int task_id, final int task_prev_id, final int task_next_id) {
        final MaterialDialog addTaskDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.add_task))
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_add_task, true)
                .negativeText(getString(R.string.back))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogChangeTask(recycler_item_pos, task_num, task_count,task_list_name,
                                task_text, task_id, task_prev_id, task_next_id);
                    }
                })
                .build();

        final EditText etTask = (EditText) addTaskDialog.findViewById(R.id.et_task_name);

        View.OnClickListener addOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = etTask.getText().toString();
                int add_id = 0;
                switch (view.getId()) {
                    case R.id.tv_add_on_top:
                        add_id = task_id;
                        break;
                    case R.id.tv_add_on_bottom:
                        add_id = task_next_id;
                        break;
                }

                if (!text.equals("")) {
                    if (dblib.addTaskOnPosition(task_list_name, add_id, text)) {
                        dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                        tableChangedNotify(recycler_item_pos);
                    }
                    addTaskDialog.dismiss();
                } else {
                    Toast.makeText(NoteActivity.this, getString(R.string.task_header_should_not_be_empty), Toast.LENGTH_SHORT).show();
                }
            }
        };

        TextView tvAddOnTop = (TextView) addTaskDialog.findViewById(R.id.tv_add_on_top);
        TextView tvAddOnBottom = (TextView) addTaskDialog.findViewById(R.id.tv_add_on_bottom);
        tvAddOnTop.setOnClickListener(addOnClick);
        tvAddOnBottom.setOnClickListener(addOnClick);
        addTaskDialog.show();
    }

    /* вставка задачи в конец списка*/
    public void dialogAddTaskToEnd(final int recycler_item_pos, final String task_list_name) {
        clearFocus();

        MaterialDialog addTaskToEndDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.add_task))
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(getString(R.string.add))
                .negativeText(getString(R.string.cancel))
                .input(getString(R.string.enter_task), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull final MaterialDialog dialog, CharSequence input) {
                        if (dblib.addTaskToEnd(task_list_name, input.toString())) {
                            dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                            tableChangedNotify(recycler_item_pos);
                        }
                    }
                })
                .build();
        addTaskToEndDialog.show();
    }

    /* Диалог удаления задачи */
    public void dialogDeleteTask(final int recycler_item_pos, final int task_num, final int task_count,
                                 final String task_list_name, final String task_text, final int task_id,
                                 final int task_prev_id, final int task_next_id) {

        // Диалог удаления
        MaterialDialog deleteTaskDialog = new MaterialDialog.Builder(this)
                .title(R.string.removing_task)
                .content(R.string.you_want_delete_task)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .positiveText(getString(R.string.yes))
                .negativeText(getString(R.string.back))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (dblib.tableDeleteRow(task_list_name, task_id)) {
                            dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis());
                            tableChangedNotify(recycler_item_pos);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogChangeTask(recycler_item_pos, task_num, task_count, task_list_name, task_text,
                                task_id, task_prev_id, task_next_id);
                    }
                })
                .build();
        deleteTaskDialog.show();
    }

    /* Диалог изменения описания контента */
    public void dialogChangeDescription(final int recycler_item_pos, final int id, final int type, String description) {
        dialog_item_pos = recycler_item_pos;
        dialog_item_id = id;
        dialog_item_type = type;

        clearFocus();

        // Дилог
        changeDescriptionDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.change_description))
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(R.string.save)
                .negativeText(getString(R.string.cancel))
                .input(getString((type == 2)? R.string.image_description :
                                 (type == 1)? R.string.audio_description :
                                 (type == 3)? R.string.table_description : R.string.task_list_description),
                        description, true, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                dblib.noteChangeText(id, input.toString());
                                dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis()); // обновляем дату изменения файла в базе данных
                                recyclerAdapter.contents.get(recycler_item_pos).text = input.toString();
                                recyclerAdapter.notifyItemChanged(recycler_item_pos);
                            }
                        })
                .build();
        changeDescriptionDialog.show();
    }

    /* добавляем контент в заметку */
    boolean addNoteContent(int type, String text, String path, int column_count, int row_count,
                           List<String> array){
        try{
            ContentValues cv = new ContentValues();
            cv.put("note_id", note_id);
            cv.put("type", type);
            cv.put("text", text);
            cv.put("path", path);
            cv.put("inner", 1);
            int id = (int) dblib.addNoteContent(cv);
            dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis());

            if(type == 3) {
                String table_name = "TABLE_" + String.valueOf(id);
                dblib.createNewTable(table_name, column_count);

                for(int i = 0; i < row_count+1; i++){
                    ContentValues row = new ContentValues();
                    for(int j = 0; j < column_count; j++) {
                        row.put("COLUMN_" + String.valueOf(j), (i == 0)? array.get(j) : "");
                    }
                    dblib.addRow(table_name, row);
                }

                path = table_name;
                dblib.noteChangePath(id, path);
            }

            if(type == 4){
                String tasklist_name = "TASKLIST_" + String.valueOf(id);
                dblib.createNewTaskList(tasklist_name);

                for(int i = 0; i < array.size(); i++){
                    ContentValues item = new ContentValues();
                    item.put("text", array.get(i));
                    item.put("chek", 0);
                    dblib.addRow(tasklist_name, item);
                }
                path = tasklist_name;
                dblib.noteChangePath(id, path);
            }
            recyclerAdapter.contents.add(new ContentItem(this,id, type, text, path, 1,
                    ContextCompat.getColor(this, (type == 0)? R.color.content_text_color :
                            (type == 2)? R.color.content_image_color :
                                    (type == 1)? R.color.content_audio_color :
                                    (type == 3)? R.color.content_table_color : R.color.content_task_list_color)));

            if(recyclerAdapter.contents.size() > 2) {
                recyclerAdapter.notifyItemInserted(recyclerAdapter.contents.size()-1);
            } else {
                recyclerAdapter.notifyDataSetChanged();
            }


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rvMain.smoothScrollToPosition(recyclerAdapter.getItemCount());
                }
            }, 300);
            return true;
        } catch(Exception e){
            return false;
        }
    }

    /*
    Разные методы
     */
    // закрываем меню fab
    public boolean fabMenuClose(boolean fast){
        if(fabMenu.isOpened()){
            fabMenu.close(fast);
            return true;
        } else {
            return false;
        }
    }

    // изменение фона
    public void changeColor(int nc) {
        ivBG.setImageBitmap(null);
        if(nc == 0 || nc == 1 || nc == 2){
            ivBG.setImageBitmap(Utils.getPaper(NoteActivity.this, ivBG.getMeasuredWidth(),
                    ivBG.getMeasuredHeight(), nc, 3));
        } else if (nc == 3) {
            String bgPath = getRealPath("Background/bg.nomedia");
            File bg = new File(bgPath);
            if (bg.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(bgPath);
                ivBG.setImageBitmap(Utils.getBackgroundFromBmp(bmp, ivBG.getMeasuredWidth(),
                        ivBG.getMeasuredHeight()));
            } else {
                ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_0));
            }
         } else if(nc == 4){
            ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_0));
        } else if (nc == 5){
            ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_1));
        } else if (nc == 6){
            ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_2));
        } else if (nc == 7){
            ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_3));
        } else if (nc == 8){
            ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_4));
        } else if (nc == 9){
            ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_5));
        } else if (nc == 10){
            ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_6));
        } else if (nc == 11){
            ivBG.setBackgroundColor(ContextCompat.getColor(this, R.color.base_note_color_7));
        } else{
            ivBG.setBackgroundColor(Color.WHITE);
        }

        bar_color = getBarColor(nc);

        // устанавливаем цвет TOOLBAR
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(bar_color));
        }

        // устанавливаем цвет статус бара и панели навигации (начиная с Lollipop)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(bar_color);
            getWindow().setNavigationBarColor(bar_color);
        }

        fabMenu.setMenuButtonColorNormal(bar_color);
        fabMenu.setMenuButtonColorPressed(Utils.getColorLighter(bar_color, 0.5f));
    }

    int getBarColor(int nc) {
        int set_bar_color = sPref.getInt("setbarcolor", 0);

        int result_color;
        if (set_bar_color == 0) {
            result_color = ContextCompat.getColor(this, R.color.colorPrimary);
        } else if (set_bar_color == 1) {
            result_color = folder_color;
        } else {
            if (nc == 0) {
                result_color = Utils.getColorDarker(ContextCompat.getColor(this, R.color.paper_yellow_line), 0.8f);
            } else if (nc == 1) {
                result_color = Utils.getColorDarker(ContextCompat.getColor(this, R.color.paper_white_line), 0.8f);
            } else if (nc == 2) {
                result_color = Utils.getColorDarker(ContextCompat.getColor(this, R.color.paper_cells_line), 0.8f);
            } else if (nc == 3 || nc == 4) {
                result_color = Utils.getColorDarker(ContextCompat.getColor(this, R.color.paper_cells_line), 0.8f);
            } else if (nc == 5 || nc == 6 || nc == 7 || nc == 8 || nc == 9 || nc == 10 || nc == 11) {
                int color = (nc == 5) ? R.color.base_note_color_1 : (nc == 6) ? R.color.base_note_color_2 : (nc == 7) ? R.color.base_note_color_3
                        : (nc == 8) ? R.color.base_note_color_4 : (nc == 9) ? R.color.base_note_color_5 : (nc == 10)
                        ? R.color.base_note_color_6 : R.color.base_note_color_7;
                result_color = Utils.getColorDarker(ContextCompat.getColor(this, color), 0.8f);
            } else {
                result_color = ContextCompat.getColor(this, R.color.colorPrimary);
            }
        }
        return result_color;
    }

    private void initToolbar() {
        // toolbar
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(NoteActivity.this, R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        etTitle = (EditText) findViewById(R.id.et_note_title);

        rlBtns = (RelativeLayout) findViewById(R.id.rlBtns);
        llTextTools = (LinearLayout) findViewById(R.id.llTextTools);
        ivUndo = (ImageView) findViewById(R.id.ivUndo);
        ivRedo = (ImageView) findViewById(R.id.ivRedo);
        ivSave = (ImageView) findViewById(R.id.ivSave);
        ivCalc = (ImageView) findViewById(R.id.ivCalc);
        ivPalette = (ImageView) findViewById(R.id.ivPalette);
        rvPalette  = (RippleView) findViewById(R.id.rvPalette);

        setSaveState(0); // устонавливаем иконку сохранения текста и трактуем состояние кнокпи сохранения

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenuClose(true);
                recyclerAdapter.stopAudio();
                switch (view.getId()) {
                    case R.id.ivUndo:
                        editTextUndoRedo.undo();
                        break;
                    case R.id.ivRedo:
                        editTextUndoRedo.redo();
                        break;
                    case R.id.ivSave:
                        saveNote((recyclerAdapter.contents.get(0).inner == 0)?
                                recyclerAdapter.contents.get(0).path :
                                getRealPath(recyclerAdapter.contents.get(0).path),
                                recyclerAdapter.contents.get(0).text);
                        dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis());
                        setSaveState(0);
                        break;
                    case R.id.ivCalc:
                        dialogCalculator("");
                        break;
                    case R.id.ivPalette:
                        dialogChangeNote();
                        break;
                }
            }
        };

        ivUndo.setOnClickListener(onClick);
        ivRedo.setOnClickListener(onClick);
        ivSave.setOnClickListener(onClick);
        ivCalc.setOnClickListener(onClick);
        ivPalette.setOnClickListener(onClick);
    }

    /*
   Управлени кнопкой сохранения
    */
    public void setSaveState(int state) {
        if (state == 0) {
            setSaveIcon(state);
        } else {
            if ((int) ivSave.getTag() == 0) { // сравниваем состояние кнопки
                setSaveIcon(state);
            }
        }
    }

    public String getRealPath(String path) {
        return sPref.getString("appdirectory", "") + path;
    }

    void setSaveIcon(int saved) {
        Drawable ic_save = ContextCompat.getDrawable(this, R.drawable.ic_save);
        ivSave.setImageDrawable(ic_save);
        ivSave.setColorFilter((saved == 0) ? 0xFFC0C0C0 : Color.WHITE);
        ivSave.setTag(saved);
    }

    /*
    Изменения заголовка
     */
    void expandTitle() {
        rlBtns.animate()
                .translationX(rlBtns.getWidth())
                .setInterpolator(new AccelerateInterpolator(2))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        rvPalette.setVisibility(View.VISIBLE);
                        rlBtns.setVisibility(View.GONE);
                        etTitle.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    private void collapseTitle() {
        rlBtns.animate().cancel(); // a running expand ends first, its listener would hide rlBtns afterwards
        rvPalette.setVisibility(View.GONE);
        rlBtns.setVisibility(View.VISIBLE);
        rlBtns.animate()
                .translationX(0)
                .setInterpolator(new AccelerateInterpolator(2))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        etTitle.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    public void dialogCalculator(final String value) {
        lastNumeric = false;
        lastDot = false;
        View v = rvMain.getLayoutManager().findViewByPosition(0);
        if (v != null) {
            final EditText et = (EditText) v.findViewById(R.id.et_text);
            final int indexStart = et.getSelectionStart();
            final int indexEnd  = et.getSelectionEnd();
            final String s1 = et.getText().toString();

            String value_tmp = value;
            if (value.equals("")) {
                String selected = s1.substring(indexStart, indexEnd);
                if(!selected.equals("")) value_tmp = selected;
            }

            // Диалог калькулятора
            calculatorDialog = new MaterialDialog.Builder(this)
                    .title(R.string.calculator)
                    .theme(Theme.LIGHT)
                    .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .customView(R.layout.view_calc, true)
                    .positiveText(getString(R.string.insert))
                    .neutralText(getString(R.string.copy))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            String s2 = etCalcDisplay.getText().toString();
                            et.setText(s1.substring(0, indexStart) + s2 + s1.substring(indexEnd));
                            et.setSelection(indexStart + s2.length());
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (!etCalcDisplay.getText().toString().equals("")) {
                                boolean copy = Utils.copyToClipboards(NoteActivity.this, getString(R.string.calc_equal), etCalcDisplay.getText().toString());
                                if(copy){
                                    Toast.makeText(NoteActivity.this, R.string.equal_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .build();

            // Инициализация всех вьюшек
            etCalcDisplay = (EditText) calculatorDialog.findViewById(R.id.et_calc_screen);
            calculatorDialogPositiveAction = calculatorDialog.getActionButton(DialogAction.POSITIVE);
            calculatorDialogNeutralAction = calculatorDialog.getActionButton(DialogAction.NEUTRAL);

            calculatorDialogPositiveAction.setEnabled(!value_tmp.equals(""));
            calculatorDialogNeutralAction.setEnabled(!value_tmp.equals(""));
            etCalcDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    etCalcDisplay.setError(null);
                }
            });

            etCalcDisplay.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    calculatorDialogPositiveAction.setEnabled(! charSequence.toString().equals(""));
                    calculatorDialogNeutralAction.setEnabled(! charSequence.toString().equals(""));
                    etCalcDisplay.setError(null);
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            if(!value_tmp.equals("")) {
                etCalcDisplay.setText(value_tmp);
                etCalcDisplay.setSelection(etCalcDisplay.getText().toString().length());

                String lastsymbol = value_tmp.substring(value_tmp.length() - 1);
                if (lastsymbol.equals("\u00F7") || lastsymbol.equals("\u00D7")
                        || lastsymbol.equals("\u2212") || lastsymbol.equals("+")){
                    lastNumeric = false;
                    lastDot = false;
                } else{
                    if(lastsymbol.equals(".")){
                        lastNumeric = false;
                        lastDot = true;
                    } else {
                        lastNumeric = true;
                    }
                }
            }

            View.OnClickListener calcOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.tv_0:
                            setSymbol(etCalcDisplay, "0");
                            break;
                        case R.id.tv_1:
                            setSymbol(etCalcDisplay, "1");
                            break;
                        case R.id.tv_2:
                            setSymbol(etCalcDisplay, "2");
                            break;
                        case R.id.tv_3:
                            setSymbol(etCalcDisplay, "3");
                            break;
                        case R.id.tv_4:
                            setSymbol(etCalcDisplay, "4");
                            break;
                        case R.id.tv_5:
                            setSymbol(etCalcDisplay, "5");
                            break;
                        case R.id.tv_6:
                            setSymbol(etCalcDisplay, "6");
                            break;
                        case R.id.tv_7:
                            setSymbol(etCalcDisplay, "7");
                            break;
                        case R.id.tv_8:
                            setSymbol(etCalcDisplay, "8");
                            break;
                        case R.id.tv_9:
                            setSymbol(etCalcDisplay, "9");
                            break;
                        case R.id.tv_c:
                            onBackspace(etCalcDisplay);
                            break;
                        case R.id.tv_div:
                            setOperator(etCalcDisplay, "\u00F7");
                            break;
                        case R.id.tv_multy:
                            setOperator(etCalcDisplay, "\u00D7");
                            break;
                        case R.id.tv_minus:
                            setOperator(etCalcDisplay, "\u2212");
                            break;
                        case R.id.tv_plus:
                            setOperator(etCalcDisplay, "+");
                            break;
                        case R.id.tv_dot:
                            setDot(etCalcDisplay);
                            break;
                        case R.id.tv_equal:
                            onEqual(etCalcDisplay);
                            break;
                    }
                }
            };

            int[] tv_ids = {R.id.tv_0, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6, R.id.tv_7,
                    R.id.tv_8, R.id.tv_9, R.id.tv_dot, R.id.tv_equal, R.id.tv_c, R.id.tv_div, R.id.tv_multy,
                    R.id.tv_minus, R.id.tv_plus};

            TextView[] tv = new TextView[tv_ids.length];
            for (int i = 0; i < tv_ids.length; i++) {
                tv[i] = (TextView) calculatorDialog.findViewById(tv_ids[i]);
                tv[i].setOnClickListener(calcOnClick);
            }

            calculatorDialog.findViewById(R.id.tv_c).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onClear(etCalcDisplay);
                    vibrate(50);
                    return false;
                }
            });
            calculatorDialog.show();
        } else {
            // текст заметки прокручен за экран: возвращаем его, чтобы вставить результат
            if (rvMain.getChildCount() > 0) rvMain.scrollToPosition(0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogCalculator(value);
                }
            }, 50);

        }
    }

    private void dialogChangeNote() {
        if(note_bg_color == 0 || note_bg_color == 1 || note_bg_color == 2 || note_bg_color == 3 || note_bg_color == 4 || note_bg_color == 5
                || note_bg_color == 6 || note_bg_color == 7 || note_bg_color == 8 || note_bg_color == 9 || note_bg_color == 10 || note_bg_color == 11){
            bgCheck = note_bg_color;
        } else {
            bgCheck = 4; // Если значение неизвестно, то ставим цвет по умочанию
        }

        MaterialDialog noteChangeDialog = new MaterialDialog.Builder(this)
                .title(R.string.change_note)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .theme(Theme.LIGHT)
                .customView(R.layout.dialog_create_new_note, true)
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        note_bg_color = bgCheck; // устанавливаем фон, выбранный пользователем
                        changeColor(note_bg_color);
                        dblib.fileChangeColor(note_id, note_bg_color);
                        dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis());
                    }
                })
                .build();
        noteChangeDialog.getActionButton(DialogAction.POSITIVE);

        // Инициализация всех вьюшек и иконок
        LinearLayout llPaper = (LinearLayout) noteChangeDialog.findViewById(R.id.ll_paper);
        LinearLayout llColor = (LinearLayout) noteChangeDialog.findViewById(R.id.ll_color);

        final RippleView rvPaper = (RippleView) noteChangeDialog.findViewById(R.id.rv_paper);
        final RippleView rvColor = (RippleView) noteChangeDialog.findViewById(R.id.rv_color);

        final TextView tvPaper = (TextView) noteChangeDialog.findViewById(R.id.tv_paper);
        final TextView tvColor = (TextView) noteChangeDialog.findViewById(R.id.tv_color);

        RippleView[] rvBackground = {
                (RippleView) noteChangeDialog.findViewById(R.id.rv_paper_0),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_paper_1),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_paper_2),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_paper_3),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_color_0),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_color_1),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_color_2),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_color_3),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_color_4),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_color_5),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_color_6),
                (RippleView) noteChangeDialog.findViewById(R.id.rv_color_7)
        };

        ivBackground = new ImageView[12];
        ivBackground[0] = (ImageView) noteChangeDialog.findViewById(R.id.iv_paper_0);
        ivBackground[1] = (ImageView) noteChangeDialog.findViewById(R.id.iv_paper_1);
        ivBackground[2] = (ImageView) noteChangeDialog.findViewById(R.id.iv_paper_2);
        ivBackground[3] = (ImageView) noteChangeDialog.findViewById(R.id.iv_paper_3);
        ivBackground[4] = (ImageView) noteChangeDialog.findViewById(R.id.iv_color_0);
        ivBackground[5] = (ImageView) noteChangeDialog.findViewById(R.id.iv_color_1);
        ivBackground[6] = (ImageView) noteChangeDialog.findViewById(R.id.iv_color_2);
        ivBackground[7] = (ImageView) noteChangeDialog.findViewById(R.id.iv_color_3);
        ivBackground[8] = (ImageView) noteChangeDialog.findViewById(R.id.iv_color_4);
        ivBackground[9] = (ImageView) noteChangeDialog.findViewById(R.id.iv_color_5);
        ivBackground[10] = (ImageView) noteChangeDialog.findViewById(R.id.iv_color_6);
        ivBackground[11] = (ImageView) noteChangeDialog.findViewById(R.id.iv_color_7);

        for(int i = 0; i < 12; i++){
            setBackground(i, (i == bgCheck));
        }

        // Поле имени заметки в этом диалоге скрыто
        etNoteName = (EditText) noteChangeDialog.findViewById(R.id.et_note_name);
        etNoteName.setVisibility(View.GONE);

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rv_paper:
                        rvPaper.setBackgroundResource(R.drawable.bg_1);
                        rvColor.setBackgroundResource(R.drawable.bg_2);

                        tvPaper.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.colorPrimary));
                        tvColor.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.text_secondary));
                        llPaper.setVisibility(View.VISIBLE);
                        llColor.setVisibility(View.GONE);

                        setBackground(bgCheck, false);
                        bgCheck = 0;
                        setBackground(bgCheck, true);
                        break;
                    case R.id.rv_color:
                        rvPaper.setBackgroundResource(R.drawable.bg_2);
                        rvColor.setBackgroundResource(R.drawable.bg_1);

                        tvPaper.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.text_secondary));
                        tvColor.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.colorPrimary));
                        llPaper.setVisibility(View.GONE);
                        llColor.setVisibility(View.VISIBLE);

                        setBackground(bgCheck, false);
                        bgCheck = 4;
                        setBackground(bgCheck, true);
                        break;
                }
            }
        };

        View.OnClickListener onClickBGCheck = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int check = 0;

                switch (view.getId()) {
                    case R.id.rv_paper_0:
                        check = 0;
                        break;
                    case R.id.rv_paper_1:
                        check = 1;
                        break;
                    case R.id.rv_paper_2:
                        check = 2;
                        break;
                    case R.id.rv_paper_3:
                        check = 3;
                        break;
                    case R.id.rv_color_0:
                        check = 4;
                        break;
                    case R.id.rv_color_1:
                        check = 5;
                        break;
                    case R.id.rv_color_2:
                        check = 6;
                        break;
                    case R.id.rv_color_3:
                        check = 7;
                        break;
                    case R.id.rv_color_4:
                        check = 8;
                        break;
                    case R.id.rv_color_5:
                        check = 9;
                        break;
                    case R.id.rv_color_6:
                        check = 10;
                        break;
                    case R.id.rv_color_7:
                        check = 11;
                        break;
                }
                if(check == 3 && !bgExist){
                    openGallery(4);
                } else {
                    setBackground(bgCheck, false);
                    setBackground(check, true);
                    bgCheck = check;
                }
            }
        };

        rvPaper.setOnClickListener(onClick);
        rvColor.setOnClickListener(onClick);

        for(int i = 0; i < 12; i++){
            rvBackground[i].setOnClickListener(onClickBGCheck);
        }

        if(bgCheck == 0 || bgCheck == 1 || bgCheck == 2 || bgCheck == 3){
            rvPaper.setBackgroundResource(R.drawable.bg_1);
            rvColor.setBackgroundResource(R.drawable.bg_2);

            tvPaper.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.colorPrimary));
            tvColor.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.text_secondary));
            llPaper.setVisibility(View.VISIBLE);
            llColor.setVisibility(View.GONE);
            setBackground(bgCheck, true);
        } else {
            rvPaper.setBackgroundResource(R.drawable.bg_2);
            rvColor.setBackgroundResource(R.drawable.bg_1);

            tvPaper.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.text_secondary));
            tvColor.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.colorPrimary));
            llPaper.setVisibility(View.GONE);
            llColor.setVisibility(View.VISIBLE);
            setBackground(bgCheck, true);
        }
        noteChangeDialog.show();
    }

    void setBackground(int n, boolean check) {
        Bitmap bitmap;
        Canvas canvas;
        Paint paint;

        if(n == 0 || n == 1 || n == 2 || n == 3) { // фон - бумага
            int width = 220, height = 320;
            int corner_radius = Utils.dpToPx(this, 5f);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            paint = new Paint();
            paint.setAntiAlias(true);
            RectF rectF = new RectF(5, 5, 215, 315);

            if(n == 0 || n == 1 || n == 2) { // Простая бумага
                canvas.drawBitmap(Utils.getPaper(this,200, 300, n, 0), 10, 10, paint);

            } else if(n == 3) { // Добавить картинку
                bgExist = false;

                String bgPath = getRealPath("Background/bg_thumb.nomedia");
                File bg = new File(bgPath);

                if (bg.exists()) {
                    canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(bgPath), 200, 300, true),
                            10, 10, paint);
                    bgExist = true;
                } else {
                    canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.paper_add),
                            10, 10, paint);
                }
            }

            paint.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            paint.setStrokeWidth((check)? 8 : 1);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect (rectF, corner_radius, corner_radius, paint);
            if(check) canvas.drawBitmap(getCheckMark(),  new Rect(0, 0, 56, 56), new Rect(62, 112, 158, 208),paint);

        }  else { // фон - цвет
            int size = 128;
            int radius = 55;

            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            paint = new Paint();
            paint.setAntiAlias(true);

            paint.setColor(
                    ContextCompat.getColor(this, (n == 4)? R.color.base_note_color_0 :
                            ((n == 5)? R.color.base_note_color_1 :
                                    ((n == 6)? R.color.base_note_color_2:
                                            ((n == 7)? R.color.base_note_color_3:
                                                    ((n == 8)? R.color.base_note_color_4:
                                                            ((n == 9)? R.color.base_note_color_5:
                                                                    ((n == 10)? R.color.base_note_color_6:
                                                                            ((n == 11)? R.color.base_note_color_7:
                                                                                    R.color.white))))))))
            );
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle((size/2), (size/2), radius, paint);
            paint.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            paint.setStrokeWidth((check)? 5 : 1);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle((size/2), (size/2), radius, paint);
            if(check) canvas.drawBitmap(getCheckMark(),  new Rect(0, 0, 56, 56), new Rect((size/2)-28, (size/2)-28, (size/2)+28, (size/2)+28),paint);
        }
        ivBackground[n].setImageBitmap(bitmap);
    }

    Bitmap getCheckMark() {
        int size = 56;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        canvas.drawLine(4, 32, 20, 46, paint);
        canvas.drawLine(20, 46, 52, 10, paint);
        return bitmap;
    }

    /*
    Методы работы с картинками
     */
    void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            outputPhotoUri = Utils.getPhotoUri(sPref.getString("appdirectory", ""));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputPhotoUri);
        }
        startActivityForResult(intent, 1);
    }

    void openDrawing() {
        Intent intent = new Intent(this, DrawActivity.class);
        intent.putExtra("color", bar_color);
        startActivityForResult(intent, 2);
    }

    void openGallery(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    public void startCropActivity(int position, String path, String text, int requestCode) {
        Intent crop = new Intent(this, CropActivity.class);
        crop.putExtra("color", bar_color);
        crop.putExtra("imageuri", path);
        crop.putExtra("position", position);
        crop.putExtra("text", text);
        startActivityForResult(crop, requestCode);
    }

    public void startImageViewActivity(String image_path) {
        Intent image = new Intent(this, ImageViewActivity.class);
        image.putExtra("note_id", note_id);
        image.putExtra("color", bar_color);
        image.putExtra("currentimage", image_path);
        startActivity(image);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1: // снимок с камеры
                try {
                    if (resultCode == RESULT_OK) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            startCropActivity(-1, outputPhotoUri.toString(), "", 5);
                        } else {
                            GetPathFromURI getPathFromURI = new GetPathFromURI(this);
                            startCropActivity(-1, "file://" + getPathFromURI.getPath(intent.getData()), "", 6);
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case 2: // рисунок
                try {
                    if (resultCode == RESULT_OK) {
                        addNoteContent(2, "", intent.getStringExtra("imagepath"), 0,0, null);
                    }
                } catch (Exception e) {
                }
                break;
            case 3: // выбор из галереи
                try {
                    if (resultCode == RESULT_OK) {
                        GetPathFromURI getPathFromURI = new GetPathFromURI(this);
                        startCropActivity(-1, "file://" + getPathFromURI.getPath(intent.getData()), "", 6);
                    }
                } catch (Exception e) {
                }
                break;
            case 4: // выбор бг рисунка
                try {
                    if (resultCode == RESULT_OK) {
                        GetPathFromURI getPathFromURI = new GetPathFromURI(this);
                        myBgBmp = Utils.reSizeBitmap(BitmapFactory.decodeFile(getPathFromURI.getPath(intent.getData())), 1024);
                        SaveBG saveBG = new SaveBG(false);
                        saveBG.execute();
                    }
                } catch (Exception e) {
                }
                break;
            case 5: // обрезка снимка с камеры
                try {
                    if (resultCode == RESULT_OK) {
                        Utils.deleteFileFromPath(outputPhotoUri.getPath());
                        addNoteContent(2,intent.getStringExtra("text"), intent.getStringExtra("imagepath"),0,0, null);
                    }
                } catch (Exception e) {
                }
                break;
            case 6: // обрезка изображения из галереи
                try {
                    if (resultCode == RESULT_OK) {
                        addNoteContent(2, intent.getStringExtra("text"), intent.getStringExtra("imagepath"), 0,0, null);
                    }
                } catch (Exception e) {
                }
                break;
            case 7: // изображение в главном списке
                try {
                    if (resultCode == RESULT_OK) {
                        int position = intent.getIntExtra("position", 0);
                        recyclerAdapter.contents.get(position).text = intent.getStringExtra("text");
                        dblib.noteChangeText(recyclerAdapter.contents.get(position).id, intent.getStringExtra("text"));
                        recyclerAdapter.notifyItemChanged(position);
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    /*
    АУДИО ЗАПИСЬ
     */
    public void dialogRecordAudio(String path_, String text) {
        audioRecordDialog = new MaterialDialog.Builder(this)
                .title(R.string.audio_record)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .customView(R.layout.dialog_record_audio, true)
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.cancel))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        stopAudio();
                        if(addNoteContent(1, etAudioText.getText().toString(), audio_record_path, 0,0, null)){
                            audio_record_path = "";
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        stopAudio();
                        Utils.deleteFileFromPath(getRealPath(audio_record_path));
                        audio_record_path = "";
                    }
                })
                .build();
        final View positiveAction = audioRecordDialog.getActionButton(DialogAction.POSITIVE);
        positiveAction.setEnabled(false);

        // Инициализация всех вьюшек и иконок
        etAudioText = (EditText) audioRecordDialog.findViewById(R.id.etAudioText);
        etAudioText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etAudioText.setText(text);

        tvTimer = (TextView) audioRecordDialog.findViewById(R.id.tvTimer);

        fabStart = (FloatingActionButton) audioRecordDialog.findViewById(R.id.fabStart);
        fabStart.setTag(0);
        fabStart.setProgress(0, false);
        fabStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (Integer.parseInt(fabStart.getTag().toString()) == 0) {
                            startRecording();
                        } else if (Integer.parseInt(fabStart.getTag().toString()) == 1) {
                            playAudio();
                            fabStart.setImageDrawable(ContextCompat.getDrawable(NoteActivity.this, R.drawable.ic_stop));
                            fabStart.setTag(3);
                        } else if (Integer.parseInt(fabStart.getTag().toString()) == 3) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stopAudio();

                                    tvTimer.setText(Utils.getTimeFromFormat(audio_duration * 100, "mm:ss"));
                                    fabStart.setImageDrawable(ContextCompat.getDrawable(NoteActivity.this, R.drawable.ic_play));
                                    fabStart.setTag(1);
                                }
                            }, 100);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (Integer.parseInt(fabStart.getTag().toString()) == 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stopRecording();
                                    int duration = Utils.getAudioDuration(getRealPath(audio_record_path));

                                    if (duration < 10) {
                                        tvTimer.setText(R.string.press_and_keep);
                                        fabStart.setImageDrawable(ContextCompat.getDrawable(NoteActivity.this, R.drawable.ic_voice));
                                        fabStart.setTag(0);
                                        positiveAction.setEnabled(false);
                                        Utils.deleteFileFromPath(getRealPath(audio_record_path));
                                        audio_record_path = "";
                                    } else {
                                        fabStart.setImageDrawable(ContextCompat.getDrawable(NoteActivity.this, R.drawable.ic_play));
                                        fabStart.setTag(1);
                                        fabDelete.show(true);
                                        positiveAction.setEnabled(true);
                                    }
                                    if(timerRec != null) timerRec.cancel();
                                }
                            }, 200);
                        }
                        break;
                }
                return false;
            }
        });

        fabDelete = (FloatingActionButton) audioRecordDialog.findViewById(R.id.fabDelete);
        fabDelete.hide(false);
        fabDelete.setColorFilter(Color.WHITE);
        fabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
                stopAudio();
                tvTimer.setText(R.string.press_and_keep);
                fabStart.setImageDrawable(ContextCompat.getDrawable(NoteActivity.this, R.drawable.ic_voice));
                fabStart.setTag(0);
                fabDelete.hide(true);
                positiveAction.setEnabled(false);
                Utils.deleteFileFromPath(getRealPath(audio_record_path));
                audio_record_path = "";
            }
        });

        if(path_ != null && !path_.equals("")) {
            audio_record_path = path_;
            audio_duration = Utils.getAudioDuration(getRealPath(audio_record_path));

            tvTimer.setText(Utils.getTimeFromFormat(audio_duration * 100, "mm:ss"));
            fabStart.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
            fabStart.setTag(1);
            fabDelete.show(true);
            positiveAction.setEnabled(true);
        }
        audioRecordDialog.show();
    }

    private void startRecording() {
        audio_record_path = Utils.getFileName(1, sPref.getString("appdirectory", ""),
                String.valueOf(System.currentTimeMillis()));
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(getRealPath(audio_record_path));
        try {
            recorder.prepare();
            recorder.start();
            timer_start = System.currentTimeMillis();
            fabStart.setMax(Short.MAX_VALUE);
            timerRec = new Timer();
            timerRec.schedule(new timerRecTask(), 0, 100);
        } catch (Exception e) {
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        if(recorder != null) {
            try {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                recorder.release();
                recorder = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void playAudio() {
        mp = new MediaPlayer();
        mp.setLooping(false);
        mp.setVolume(1.0f, 1.0f);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                fabStart.setImageDrawable(ContextCompat.getDrawable(NoteActivity.this, R.drawable.ic_play));
                fabStart.setTag(1);
                stopAudio();
            }
        });

        try {
            mp.setDataSource(getRealPath(audio_record_path));
            mp.prepare();
        } catch (IOException e) {
        }
        mp.start();
        audio_tact = 0;
        timer_start = System.currentTimeMillis();
        audio_duration = Utils.getAudioDuration(getRealPath(audio_record_path));
        fabStart.setMax(audio_duration);
        timerPlay = new Timer();
        timerPlay.schedule(new timerPlayTask(), 0, 100);
    }

    private void stopAudio() {
        if(mp != null) {
            try {
                mp.stop();
                mp.reset();
                mp.release();
                mp = null;
                if(timerPlay != null) timerPlay.cancel();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fabStart.setProgress(0, false);
                    }
                }, 100);
            }  catch (Exception e) {
            }
        }
    }


    class timerPlayTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(audio_tact <= audio_duration) {
                        fabStart.setProgress(audio_tact++, false);
                        long delay = System.currentTimeMillis() - timer_start;
                        tvTimer.setText(Utils.getTimeFromFormat(delay, "mm:ss"));
                    } else {
                        fabStart.setProgress(0, false);
                    }
                }
            });
        }
    }

    class timerRecTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    long delay = System.currentTimeMillis() - timer_start;
                    tvTimer.setText((audio_record_path.equals(""))? getString(R.string.press_and_keep) :
                            Utils.getTimeFromFormat(delay, "mm:ss"));

                    if(recorder != null) {
                        fabStart.setProgress(recorder.getMaxAmplitude(), false);
                    } else {
                        fabStart.setProgress(0, false);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    void back(){
        if(!fabMenuClose(false)) {
            if (rlBtns.getVisibility() == View.GONE) {
                hideKeyboard(etTitle);
                collapseTitle();
            } else if (isTextChange()) {
                if ((int) ivSave.getTag() == 0) {
                    saveNote(((recyclerAdapter.contents.get(0).inner == 0)?
                                recyclerAdapter.contents.get(0).path :
                                getRealPath(recyclerAdapter.contents.get(0).path)),
                            recyclerAdapter.contents.get(0).text);
                    finish();
                } else {
                    dialogSaveText();
                }
            } else {
                finish();
            }
        }
    }

    boolean isTextChange() {
        return !Utils.readNote((recyclerAdapter.contents.get(0).inner == 0)?
                recyclerAdapter.contents.get(0).path :
                getRealPath(recyclerAdapter.contents.get(0).path)).equals(recyclerAdapter.contents.get(0).text);
    }

    private void dialogSaveText() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.attention))
                .content(R.string.text_save)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .positiveText(getString(R.string.yes))
                .negativeText(getString(R.string.no))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if(saveNote((recyclerAdapter.contents.get(0).inner == 0)?
                                recyclerAdapter.contents.get(0).path :
                                getRealPath(recyclerAdapter.contents.get(0).path),
                                recyclerAdapter.contents.get(0).text)){
                            if(dblib.fileChangeDate(note_id, Calendar.getInstance().getTimeInMillis())) {
                                finish();
                            };
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    /* Невозможно сохранить текстовый файл в связи с тем что нет разрешения на внешней карте памяти */
    public void dialogImpossibleSaveText(final String path, final String text) {
        String sd1 = path.replace("/storage/", "");
        String content = getString(R.string.impossible_save_text);

        content = content.replaceAll("#0", ("SD(" + Environment.getExternalStorageDirectory().getPath().replace("/storage/", "") + ")"));
        content = content.replaceAll("#1", ("SD(" + sd1.substring(0, sd1.indexOf("/")) + ")"));

        new MaterialDialog.Builder(this)
                .title(getString(R.string.attention))
                .content(content)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final File file = new File(path);
                        String dir = "Notes" + File.separator + Utils.getCurrentMonth();
                        String dir_path  = getRealPath(dir);
                        File directory = new File(dir_path);
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }

                        String noteCopyName;
                        if(Utils.fileExists(dir_path + File.separator + file.getName())){
                            noteCopyName = getNoteCopyName(file.getName());
                        } else {
                            noteCopyName = file.getName();
                        }

                        saveNote(dir_path + File.separator + noteCopyName, text);
                        dblib.noteChangePath(recyclerAdapter.contents.get(0).id, dir + File.separator + noteCopyName);
                        dblib.noteChangeInner(recyclerAdapter.contents.get(0).id, 1);

                        recyclerAdapter.contents.get(0).path = dir + File.separator + noteCopyName;
                        recyclerAdapter.contents.get(0).inner = 1;
                        recyclerAdapter.notifyItemChanged(0);

                        Toast.makeText(NoteActivity.this, getString(R.string.text_save_as) + dir_path + File.separator + noteCopyName , Toast.LENGTH_LONG).show();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                llTextTools.setVisibility(View.VISIBLE);
                            }
                        }, 100);
                    }
                })
                .show();
    }

    String getNoteCopyName(String note_name){
        int current_index = sPref.getInt("notecopycount", 1);
        sPref.edit().putInt("notecopycount", current_index + 1).commit();

        return note_name.replace(".txt","("+getString(R.string.file_copy) + String.valueOf(current_index) + ").txt");
    }

    /* Сохранение текстового файла */
    public boolean saveNote(String path, String text) {
        File file = new File(path);
        try {
            PrintWriter writer = new PrintWriter(file);
            writer.print(text);
            writer.close();
            return true;
        } catch (IOException e) {
            if (e.toString().contains("EACCES")) {
                dialogImpossibleSaveText(path, text);
            }
            return false;
        }
    }

    /* Диалог показа пути сохранения таблицы в процесе экспорта таблицы  */
    public void dialogShowPath(final String path) {
        new MaterialDialog.Builder(this)
                .title(R.string.export_table)
                .content(getString(R.string.table_save_in_folder) + path)
                .theme(Theme.LIGHT)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .positiveText(getString(R.string.open_file))
                .negativeText(getString(R.string.close))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.ms-excel");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException e) {
                            Toast.makeText(NoteActivity.this,
                                    R.string.no_apps_installed_to_view_EXCEL,Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    void vibrate(long milliseconds){
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    public void loadBanner() {
        final FrameLayout frameAdBanner = (FrameLayout) findViewById(R.id.frame_ad_banner);

        View view = getLayoutInflater().inflate(R.layout.removead, null);
        MaterialRippleLayout ripple = (MaterialRippleLayout) view.findViewById(R.id.ripple);
        ripple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NoteActivity.this, PurchaseActivity.class));
            }
        });
        frameAdBanner.addView(view);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAdMobBanner(frameAdBanner);
            }
        }, 2000);
    }

    public void loadAdMobBanner(final FrameLayout frameAdBanner) {
        final AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                frameAdBanner.removeAllViews();
                frameAdBanner.addView(adView);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    public class SaveBG extends AsyncTask<Void, Integer, Void> {
        byte[] buffer = new byte[1024];
        int result = 0;
        boolean ret;
        Bitmap bitmap;
        File directory;
        String path_to;

        public SaveBG(boolean ret){
            this.ret = ret;

            directory = new File(getRealPath("Background"));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            if (ret) {
                path_to = "bg_thumb.nomedia";
                float coof = ((float) myBgBmp.getWidth() / (float) myBgBmp.getHeight());

                if (coof >= 400f / 600f) {
                    bitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(myBgBmp,
                            (int)(600 * coof), 600, true), 0, 0, 400, 600);
                } else {
                    bitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(myBgBmp,
                            400, (int)(400 / coof), true), 0, 0, 400, 600);
                }
            } else {
                path_to = "bg.nomedia";
                bitmap = myBgBmp;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            int len;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                        File file = new File(directory, path_to);
                        OutputStream out = new FileOutputStream(file);

                        while ((len = bis.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }

                        bis.close();
                        out.close();
                        result = 1;
                    } else {
                        result = 3;
                    }
                } catch (IOException e) {
                }
            } else {
                result = 2;
            }
            return null;
        }

        protected void onPostExecute(Void res) {
            if (result == 1) {
                if (ret) {
                    bgExist = true;
                    setBackground(bgCheck, false);
                    setBackground(3, true);
                    bgCheck = 3;
                    myBgBmp = null;
                } else {
                    SaveBG saveBG = new SaveBG(true);
                    saveBG.execute();
                }
            }
        }
    }

    public class TextWatcherP implements TextWatcher {
        EditText editText;

        TextWatcherP(EditText et) {
            editText = et;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (editText.getId()) {
                case R.id.et_note_title:
                    String title = editText.getText().toString();
                    if(title.length() >= 1 && title.length() <= 20){
                        editText.setTextColor(Color.WHITE);
                    } else {
                        editText.setTextColor(Color.RED);

                        if(allertTitle == null) allertTitle = Snackbar.make(clMain, R.string.header_length_from_1_to_20_char,
                                Snackbar.LENGTH_LONG);
                        if(!allertTitle.isShown()) allertTitle.show();

                    }
                    break;
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
