/*
 * Launches MainActivity under Robolectric with native graphics and lets the main looper settle. If
 * that activity finished itself at once, the launch follows it to the activity it started. It then
 * prints the class of the activity left on screen and the text of each visible TextView in its
 * window, and renders the window into a PNG under target. The print helper walks the view tree
 * recursively.
 */
package com.velrero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrero.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does (README): prints what the first screen shows and saves it
 * as target/first-screen.png. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // setup() takes the activity through create, start and resume, so an activity that hands
        // off at startup has already finished and queued its next intent by this point.
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (screen.isFinishing() && next != null) {
            // The intent names its target only as a class name, so the class is loaded by
            // reflection; this unchecked cast is why the method suppresses warnings. The new
            // activity is built with that same intent so its extras reach it.
            Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(nextClass, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("First screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());

        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG matches what the window
        // draws.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/first-screen.png");
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
     * children. Only TextViews (buttons included, since they extend it) with non-empty text are
     * printed, each indented two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
