/*
 * Shows the images attached to one note in a swipeable full-screen pager, opened at the image
 * whose path was passed in. onCreate reads the note id, colour and starting path from the Intent.
 * It loads the image rows from the database into itemList, finds the start index, and then wires
 * up the pager. Every page change goes through setTextAndTitle, which keeps image_position current
 * for the share button. Tapping a photo slides the toolbar and caption off screen or back through
 * animateViews, and toolbar_vis records which way the next tap moves them.
 */
package com.teltano.businessnotes.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.database.DBLib;
import com.teltano.businessnotes.items.ImageItem;
import com.teltano.businessnotes.utils.Utils;
import com.teltano.businessnotes.views.HackyViewPager;
import com.afollestad.materialdialogs.color.CircleView;
import com.andexert.library.RippleView;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends AppCompatActivity {

    ViewPager mViewPager;
    /**
     * Index of the page on screen; setTextAndTitle updates it and the share click reads it.
     */
    int image_position;
    ArrayList<ImageItem> itemList;
    public SharedPreferences sPref;
    TextView tvTitle,tvText;
    Toolbar toolbar;
    /**
     * True while the toolbar and caption are on screen; animateViews flips it after each toggle.
     */
    boolean toolbar_vis = true;
    RippleView rvShare;

    /**
     * метод onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        sPref = getSharedPreferences("pref", MODE_PRIVATE);

        Intent intent = getIntent();
        int note_id = intent.getIntExtra("note_id",-1);
        String current_image = intent.getStringExtra("currentimage");

        // A missing "note_id" extra reads as -1, so the activity closes before any database work.
        if(note_id == -1) {
            finish();
            return;
        }

        itemList = loadImage(note_id);
        image_position = getImagePosition(itemList,current_image);

        // initToolbar must run before setTextAndTitle, because it assigns tvTitle. It must also
        // run before changeColor, because the support action bar exists only after
        // setSupportActionBar.
        initToolbar();
        tvText = (TextView) findViewById(R.id.tvText);

        // Without a "color" extra the bars use 0xff0084e8.
        changeColor(intent.getIntExtra("color",0xff0084e8));

        setTextAndTitle(image_position);
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new SamplePagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                setTextAndTitle(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Jumps to the start image; setTextAndTitle has already filled the header for that index.
        mViewPager.setCurrentItem(image_position);
    }

    /**
     * Builds the header from position plus one, the "of" string and the list size, so index 2 of 7
     * images gives "3 <of> 7". An empty caption hides the text view so no blank strip is left.
     */
    void setTextAndTitle(int position) {
        image_position = position;
        String title = String.valueOf(image_position+1) + " " + getString(R.string.of) + " " + String.valueOf(itemList.size());
        tvTitle.setText(title);
        if(itemList.get(image_position).text.equals("")) {
            tvText.setVisibility(View.GONE);
        } else {
            tvText.setVisibility(View.VISIBLE);
            tvText.setText(itemList.get(image_position).text);
        }
    }

    /**
     * Анимация подсказок
     */
    void animateViews() {
        // Hiding slides the toolbar up and the caption down by their own heights on an
        // accelerating curve. Showing moves both back to zero offset on a decelerating curve.
        if(toolbar_vis) {
            toolbar.animate()
                    .translationY(-toolbar.getHeight())
                    .setInterpolator(new AccelerateInterpolator(2)) // Can make interpolator become a parameter
                    .start();
            tvText.animate()
                    .translationY(tvText.getHeight())
                    .setInterpolator(new AccelerateInterpolator(2)) // Can make interpolator become a parameter
                    .start();
        } else {
            toolbar.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2)) // Can make interpolator become a parameter
                    .start();
            tvText.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2)) // Can make interpolator become a parameter
                    .start();
        }

        toolbar_vis = !toolbar_vis;
    }

    /**
     * Получение списка изображений
     */
    ArrayList<ImageItem> loadImage(int note_id){
        DBLib dblib = new DBLib(this);
        ArrayList<ImageItem> itemList = new ArrayList<>();

        // Rows of type 2 under this note are taken as its images, in the order the cursor returns
        // them.
        Cursor c = dblib.getCursor("Select * from notes where note_id = '" + String.valueOf(note_id) + "' AND type = '" + String.valueOf(2) + "'");
        if (c.moveToFirst()) {
            int text = dblib.getindex(c,"text");
            int path = dblib.getindex(c,"path");
            int inner = dblib.getindex(c,"inner");
            do {
                // When inner is 0 the stored path is used as is. Otherwise it is relative and gets
                // the app directory prefixed before going through Utils.getImagePath.
                ImageItem item = new ImageItem(
                        Utils.getImagePath((c.getInt(inner) == 0)?c.getString(path): getRealPath(c.getString(path))),
                        c.getString(text)
                );
                itemList.add(item);
            } while (c.moveToNext());
        }
        // Cursor and database are closed in every case, including when no rows match and the list
        // stays empty.
        c.close();
        dblib.closeDBLib();
        return itemList;
    }

    /**
     * Получение абсолютного пути файла
     * @param path - отностительный путь
     * @return - абсолютный путь
     */
    public String getRealPath(String path){
        // Joins the "appdirectory" preference and the relative path by plain concatenation, so any
        // separator must already be in one of them. With the preference unset the path comes back
        // unchanged.
        return sPref.getString("appdirectory","")+ path;
    }

    /**
     * Получение позиции изображения
     * @param itemList - структура изображений и содержимого
     * @param current_image - путь до текущего изображения
     * @return - позиция текущего изображения
     */
    int getImagePosition(ArrayList<ImageItem> itemList, String current_image){
        // Compares against the paths as stored in the items, after getImagePath, so the caller
        // must pass the path in that same form. With no match, including a null current_image, it
        // falls back to the first image.
        for (int i = 0; i < itemList.size(); i++) {
           if(itemList.get(i).path.equals(current_image)) return i;
        }
        return 0;
    }

    /**
     * PhotoView and Slide
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page builds a new PhotoView and decodes its bitmap from file at full size when
            // the pager asks for it; destroyItem removes the view again.
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    animateViews();
                }

                // Taps outside the image toggle the bars too, so any tap on the page shows or
                // hides them.
                public void onOutsidePhotoTap() {
                    animateViews();
                }
            });
            final Bitmap bitmap = BitmapFactory.decodeFile(itemList.get(position).path);
            photoView.setImageBitmap(bitmap);

            container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }
    }

    private void initToolbar() {
        // Инициализируем Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        rvShare = (RippleView) findViewById(R.id.rvShare);

        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the image on screen, relying on every page change to refresh
                // image_position.
                Utils.shareImage(ImageViewActivity.this,itemList.get(image_position).path);
            }
        });
    }

    public void changeColor(int color){
        if (getSupportActionBar() != null ){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
        // Status and navigation bar colours can only be set from Lollipop on. The status bar takes
        // the shade that CircleView.shiftColorDown derives from the chosen colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(CircleView.shiftColorDown(color));
            getWindow().setNavigationBarColor(color);
        }
    }
}
