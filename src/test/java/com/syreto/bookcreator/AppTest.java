/*
 * Base for Robolectric tests that run the real application with native graphics. Before each test
 * it installs a default uncaught-exception handler, and after each test it asserts that no thread
 * recorded a crash. The helpers spin the main looper until background work shows its effect, wait
 * for the library to load, create books through the application, start the library screen, press
 * dialog buttons and write test pictures. Subclasses hold the tests themselves.
 */
package com.syreto.bookcreator;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.syreto.bookcreator.library.Library;
import com.syreto.bookcreator.library.book.Book;
import com.syreto.bookcreator.ui.activities.LibraryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Robolectric starts it from the manifest, with real pixels for the pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** The first exception that ended one of the app's threads; on a phone it ends the app. */
    private static volatile Throwable crash;

    @Before
    public void watchForCrashes() {
        crash = null;
        // Keeps only the first throwable, so a failure points at the earliest crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = crash == null ? e : crash);
    }

    @After
    public void noThreadCrashed() {
        assertNull(crash);
    }

    protected static BookCreatorApplication app() {
        return (BookCreatorApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        // Each pass idles the main looper and checks the condition. It fails after ten seconds in
        // all, and otherwise sleeps 10 ms so the other threads can move on.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
        }
    }

    /** The library, once the application's background thread has loaded it. */
    protected static Library library() {
        waitFor(() -> app().getLibrary() != null);
        return app().getLibrary();
    }

    /** Creates a book through the application, as the new-book dialog does. */
    protected static Book createBook(String title) {
        // Waits for the load first, so the book is created in the loaded library. Index 0 is
        // returned because the tests find the newest book there.
        library();
        app().createNewBook(title);
        return library().getBook(0);
    }

    /** Starts the launcher activity and waits until the loading dialog is gone and the list drawn. */
    protected static ActivityController<LibraryActivity> startLibraryScreen() {
        ActivityController<LibraryActivity> controller =
                Robolectric.buildActivity(LibraryActivity.class).setup();
        // Taken right after setup, so this is the dialog shown while the library loads.
        Dialog loading = ShadowDialog.getLatestDialog();
        LinearLayout books = (LinearLayout) controller.get().findViewById(R.id.booksLayout);
        // Both conditions are needed, since a list drawn while the loading dialog still shows is
        // not yet the finished screen.
        waitFor(() -> books.getChildCount() > 0 && !loading.isShowing());
        return controller;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main thread before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static File bookDir(String title) {
        return new File(library().getLibraryDirectory(), title);
    }

    /**
     * Writes a blue picture of the given size with a red top-left block (a quarter of the width,
     * half of the height), as a camera or gallery would leave it.
     */
    protected static void writePicture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff0000ff);
        Canvas corner = new Canvas(bitmap);
        // Clipping limits the red fill to the top-left block; a 40x20 picture gets red over x 0 to
        // 9 and y 0 to 9.
        corner.clipRect(0, 0, width / 4, height / 2);
        corner.drawColor(0xffff0000);
        // Creates any missing folders, so a picture can be written before its book folder exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The extension check is case-sensitive here, so only a lower-case .png name gets PNG.
            bitmap.compress(file.getName().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
