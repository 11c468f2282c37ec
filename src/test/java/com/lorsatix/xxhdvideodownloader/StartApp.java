/*
 * Runs the launcher activity ViratStart under Robolectric with native graphics. It prints the
 * fragment class in the container and each drawer title, then lays out the window at 480 by 800
 * pixels, draws it into a bitmap and writes that as a PNG.
 */
package com.lorsatix.xxhdvideodownloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import android.support.design.widget.NavigationView;

import com.lorsatix.xxhdvideodownloader.activity.ViratStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric hosts the app and launches its launcher activity as Android
 * would, prints what the screen shows and saves a picture of the window to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Storage is reported mounted before the activity is created, because its start-up sets up
        // the download folder on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ViratStart activity = Robolectric.setupActivity(ViratStart.class);

        System.out.println("Screen: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.container).getClass().getSimpleName());
        // The titles come from the NavigationView's menu, so the printed order is the menu's
        // order.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }

        View window = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 480 by 800 so that drawing fills a bitmap
        // of the same size; a view that has not been laid out draws nothing.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist or
        // FileOutputStream throws. PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
