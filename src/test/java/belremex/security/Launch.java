/*
 * Walks the app from a fresh launch: ControlPanel is built, then while the current screen has
 * started another, that screen is printed and the next one is built from the intent it gave. The
 * last screen, which starts nothing, is printed too and its decor view is drawn into a bitmap
 * saved as a PNG. Printing recurses through the view tree and writes only visible, non-empty text
 * views.
 */
package belremex.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric, as a fresh install would: ControlPanel, then each
 * screen the app itself starts. Prints every screen's title and texts and writes a picture of the
 * last one to target/launch.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(ControlPanel.class).setup().get();
        Intent next;
        // Taking the next started activity also removes it from the queue, so each intent is
        // followed once.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            print(screen);
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        print(screen);
        // NATIVE graphics mode lets draw() render real pixels; the bitmap takes the decor view's
        // laid-out size.
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/launch.png");
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        texts(screen.getWindow().getDecorView());
    }

    private static void texts(View view) {
        // Buttons and edit fields are TextViews as well, so their labels and contents are printed
        // along with plain text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
