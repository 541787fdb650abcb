/*
 * Seeds the database, shows the main screen and captures it as an image. One folder and one note
 * go in at parent -1 through TestRows, and only the note gets a content row. The seeding
 * connection is closed before MainActivity is built. The decor view is then measured and laid out
 * at exactly 480 by 800 pixels and drawn into a bitmap of the same size, which NATIVE graphics
 * mode renders as real pixels.
 */
package com.teltano.businessnotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.teltano.businessnotes.activitys.MainActivity;
import com.teltano.businessnotes.database.DBLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: MainActivity under Robolectric, with one folder and one note, and saves its screen
 * as target/screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        DBLib dblib = new DBLib(RuntimeEnvironment.getApplication());
        for (int type = 1; type <= 2; type++) {
            // Type 1 is the folder "Projects" with its own color value; type 2 is the note
            // "Meeting" with color 1.
            int id = TestRows.addFile(dblib, type, type == 1 ? "Projects" : "Meeting", -1, 1, type == 1 ? 0xFF009688 : 1);
            if (type == 2) dblib.addNoteContent(id, 0, "", "Notes/start.txt", 1);
        }
        dblib.closeDBLib();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = a.getWindow().getDecorView();
        // Exact specs force the 480 by 800 size, so the drawing fills the bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // A relative path, resolved against the working directory; under Maven that is the module
        // root, where target already exists.
        File png = new File("target/screen.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
