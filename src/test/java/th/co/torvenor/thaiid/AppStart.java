/*
 * Starts MainActivity under Robolectric through its full create, start and resume sequence. It
 * advances the main looper's clock so the splash screen's delayed work runs, then reports which
 * fragment fills the container. It prints each visible text and draws the window into a bitmap
 * saved as a PNG file.
 */
package th.co.torvenor.thaiid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import th.co.torvenor.thaiid.Activity.MainActivity;

/**
 * The README's start command: launches MainActivity as Android does, lets the splash pass, prints
 * the texts on the screen it reaches and saves a PNG of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the simulated clock forward 4 seconds and runs everything posted until then, which
        // is how the splash screen gets past.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getFragmentManager().findFragmentById(R.id.containContainer).getClass().getSimpleName());
        printTexts(screen);
        // The bitmap matches the laid-out window size. The quality argument of 100 has no effect
        // on PNG output, which is lossless.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so a target folder must already exist
        // there or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
