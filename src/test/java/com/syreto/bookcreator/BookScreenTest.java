package com.syreto.bookcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreto.bookcreator.library.Library;
import com.syreto.bookcreator.library.book.Book;
import com.syreto.bookcreator.library.book.Page;
import com.syreto.bookcreator.ui.activities.BookActivity;
import com.syreto.bookcreator.ui.activities.LibraryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class BookScreenTest extends AppTest {

    /** The phone's gallery: serves one picture under a content URI, with its MIME type. */
    public static class GalleryProvider extends ContentProvider {
        static File picture;
        static String mimeType;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {mimeType});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return mimeType;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Intent opening;

    /** Opens the book at the index from the library screen, as a tap on its cover does. */
    private ActivityController<BookActivity> openBook(int index) throws Exception {
        LibraryActivity libraryActivity = startLibraryScreen().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) libraryActivity.findViewById(R.id.booksLayout)).getChildAt(index);
        row.findViewById(R.id.bookCoverImageView).performClick();
        opening = shadowOf(libraryActivity).getNextStartedActivity();
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, opening).setup();
        ViewPager pager = pager(controller.get());
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        return controller;
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.pageFlipper);
    }

    private static View tools(Activity activity) {
        return activity.findViewById(R.id.toolsLayout);
    }

    /** Loads book.json again from storage. */
    private static Book saved(String title) throws InterruptedException {
        for (Book book : new Library(library().getLibraryDirectory()).getBooks()) {
            if (book.getTitle().equals(title)) {
                return book;
            }
        }
        return null;
    }

    private static void touch(View view, int action, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** A tap, after a second's pause; its effects are there at once, before the looper runs on. */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down);
        touch(view, MotionEvent.ACTION_UP, down);
    }

    /** Picks the image source in the set-image dialog and returns the intent sent for it. */
    private static Intent chooseImageSource(BookActivity activity, int choice) {
        ((ViewGroup) tools(activity)).getChildAt(2).performClick();
        AlertDialog dialog = latestDialog();
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(dialog.isShowing());
        return sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The result comes back while the screen is stopped, as it does from the gallery or camera. */
    private static void returnResult(ActivityController<BookActivity> controller, int resultCode, Intent data) {
        Intent request = shadowOf(controller.get()).peekNextStartedActivityForResult() == null
                ? new Intent() : null;
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.restart().start().resume();
    }

    private static Intent galleryResult(File picture, String mimeType) {
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        GalleryProvider.picture = picture;
        GalleryProvider.mimeType = mimeType;
        return new Intent().setData(Uri.parse("content://gallery/images/1"));
    }

    @Test
    public void readingShowsTheCoverAndEachPage() throws Exception {
        Book book = createBook("Story");
        writePicture(new File(bookDir("Story"), "image_1.png"), 600, 400);
        book.getPage(0).setImagePath("image_1.png");
        book.addPage(new Page());

        BookActivity activity = openBook(0).get();

        assertEquals(activity.getString(R.string.title_activity_book) + " - Story", activity.getTitle());
        ViewPager pager = pager(activity);
        assertEquals(2, pager.getAdapter().getCount());
        waitFor(() -> pager.getChildCount() == 2);
        int covers = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView title = (TextView) page.findViewById(R.id.titleTextView);
            ImageView picture = (ImageView) page.findViewById(R.id.bookPageImageView);
            View noImage = page.findViewById(R.id.noImageSetTextView);
            if (title != null) {
                covers++;
                assertEquals("Story", title.getText());
                assertEquals(View.VISIBLE, picture.getVisibility());
                assertEquals(600, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
                assertEquals(View.INVISIBLE, noImage.getVisibility());
            } else {
                assertEquals(View.INVISIBLE, picture.getVisibility());
                assertEquals(View.VISIBLE, noImage.getVisibility());
            }
        }
        assertEquals(1, covers);
    }

    @Test
    public void eachPagePlaysItsSoundAndALongPressReplaysIt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Book book = createBook("Song");
        new File(bookDir("Song"), "sound_1.3gp").createNewFile();
        book.getPage(0).setSoundPath("sound_1.3gp");
        book.addPage(new Page());

        BookActivity activity = openBook(0).get();
        waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        long down = SystemClock.uptimeMillis();
        touch(pager(activity), MotionEvent.ACTION_DOWN, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(pager(activity), MotionEvent.ACTION_CANCEL, down);
        waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);

        pager(activity).setCurrentItem(1);
        waitFor(() -> players.get(1).getState() == ShadowMediaPlayer.State.END);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players.size());
    }

    @Test
    public void aTapTogglesTheBarsAndToolsButNeverShowsToolsWhileLocked() throws Exception {
        createBook("Tools");
        BookActivity activity = openBook(0).get();
        View decor = activity.getWindow().getDecorView();
        assertEquals(View.INVISIBLE, tools(activity).getVisibility());
        tap(pager(activity));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, tools(activity).getVisibility());
        assertNotNull(tools(activity).getAnimation());

        tap(pager(activity));
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.INVISIBLE, tools(activity).getVisibility());
        assertNotNull(tools(activity).getAnimation());

        app().setPassword("secret");
        app().setLockedForEditing(true);
        tap(pager(activity));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.INVISIBLE, tools(activity).getVisibility());
        assertNull(tools(activity).getAnimation());
    }

    @Test
    public void newPageGoesAfterTheCurrentOneAndIsSaved() throws Exception {
        Book book = createBook("Grow");
        book.getPage(0).setImagePath("first.png");
        BookActivity activity = openBook(0).get();

        ((ViewGroup) tools(activity)).getChildAt(0).performClick();

        waitFor(() -> activity.getString(R.string.new_page_added).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(2, saved("Grow").getPages().size());
        assertEquals("first.png", saved("Grow").getPage(0).getImagePath());
        assertEquals("", saved("Grow").getPage(1).getImagePath());
    }

    @Test
    public void deletePageRemovesItsFilesButKeepsOnePage() throws Exception {
        Book book = createBook("Trim");
        book.addPage(new Page());
        File picture = new File(bookDir("Trim"), "image_2.png");
        File sound = new File(bookDir("Trim"), "sound_2.3gp");
        writePicture(picture, 10, 10);
        sound.createNewFile();
        book.getPage(1).setImagePath(picture.getName());
        book.getPage(1).setSoundPath(sound.getName());
        BookActivity activity = openBook(0).get();
        pager(activity).setCurrentItem(1);
        // Lets the sound tasks of pages 0 and 1 (half a second each, one after the other) run first
        Thread.sleep(1200);

        ((ViewGroup) tools(activity)).getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.really_delete_page), shadowOf(latestDialog()).getMessage());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> activity.getString(R.string.page_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(picture.exists());
        assertFalse(sound.exists());
        assertEquals(1, saved("Trim").getPages().size());
        assertEquals(0, pager(activity).getCurrentItem());

        ShadowToast.reset();
        ((ViewGroup) tools(activity)).getChildAt(1).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.page_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, saved("Trim").getPages().size());
    }
}
