/*
 * Launches the app through AppHost with native graphics, so views get real sizes and pixels, then
 * walks the window's view tree printing every visible non-empty text and draws the same tree into
 * a PNG. The walk and the drawing both rely on launch() having set up MainActivity and idled the
 * main looper, so layout has already run.
 */
package pl.gov.tornetix;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would, against the stand-in server, then prints the texts on screen
 * and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Calling server() first starts the server and sets the API system properties before
        // launch() needs them; launch() would also start it, but then the URL could not be printed
        // ahead.
        System.out.println("Stand-in server: " + AppHost.server().apiUrl());
        MainActivity main = AppHost.launch().get();
        View root = main.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the screenshot matches the window
        // exactly.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Returning here also skips every child, so nothing under a hidden container is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels print too; empty texts are skipped to keep
        // blank lines out.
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
