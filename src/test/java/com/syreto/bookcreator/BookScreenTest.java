/*
 * Exercises the book screen through Robolectric. Each test creates a book through the application,
 * edits its pages on the in-memory object, and opens it from the library screen with a tap on its
 * cover. It then works the pager, the tools bar, dialogs and activity results. What was saved is
 * checked by reading the library folder afresh with a new Library. DeviceProvider is registered
 * for the gallery and MediaStore authorities before every test, players() records each MediaPlayer
 * the app makes, and openBook keeps the opening intent so a test can rebuild the screen.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class BookScreenTest extends AppTest {

    /**
     * The phone's gallery and media scanner: tells the MIME type of the picked picture, and scans a
     * file to its own URI.
     */
    public static class DeviceProvider extends ContentProvider {
        /**
         * Static, so both registered instances answer with the same value. galleryResult sets it
         * before a result is returned, and query and getType report it for any URI.
         */
        static String mimeType;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method, the answer carries a file URI for the path given as arg, under
            // EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row holding only the MIME type, so this fits a one-column projection;
            // MatrixCursor rejects a row whose length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {mimeType});
            return cursor;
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

    /**
     * The intent the cover tap started, kept so the recreation test can build the screen again
     * from it.
     */
    private Intent opening;

    /** Opens the book at the index from the library screen, as a tap on its cover does. */
    private ActivityController<BookActivity> openBook(int index) throws Exception {
        LibraryActivity libraryActivity = startLibraryScreen().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) libraryActivity.findViewById(R.id.booksLayout)).getChildAt(index);
        row.findViewById(R.id.bookCoverImageView).performClick();
        // Robolectric records the started intent instead of launching it, so the screen is built
        // from it by hand below.
        opening = shadowOf(libraryActivity).getNextStartedActivity();
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, opening).setup();
        ViewPager pager = pager(controller.get());
        // Pages are ready only once the adapter is set and at least one page view exists.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        return controller;
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.pageFlipper);
    }

    private static View tools(Activity activity) {
        return activity.findViewById(R.id.toolsLayout);
    }

    /** The players that the app makes from now on; each sound file plays for five seconds. */
    private static List<ShadowMediaPlayer> players() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Shadows are added in creation order, so index 0 is the first player; call this before
        // opening the book.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** Tags a JPEG with an EXIF orientation, as a camera held sideways does. */
    private static void orient(File picture, int orientation) throws Exception {
        ExifInterface exif = new ExifInterface(picture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    /** Loads book.json again from storage, waiting while a save is half written. */
    private static Book saved(String title) {
        // A one-slot array lets the lambda hand the book out, since captured locals must be
        // effectively final.
        Book[] found = new Book[1];
        waitFor(() -> {
            // A new Library reads the folder again, so this sees what was written and not the
            // in-memory book. With duplicate titles the last match wins.
            for (Book book : new Library(library().getLibraryDirectory()).getBooks()) {
                if (book.getTitle().equals(title)) {
                    found[0] = book;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void touch(View view, int action, long downTime) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; every event
        // lands at (10, 10).
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** A tap, after a second's pause; its effects are there at once, before the looper runs on. */
    private static void tap(View view) {
        // Moving the main looper's clock on by a second keeps this tap apart from any earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time, so the view sees them as a single gesture.
        touch(view, MotionEvent.ACTION_DOWN, down);
        touch(view, MotionEvent.ACTION_UP, down);
    }

    /** Picks the image source in the set-image dialog and returns what was sent for it. */
    private static ShadowActivity.IntentForResult chooseImageSource(BookActivity activity, int choice) {
        ((ViewGroup) tools(activity)).getChildAt(2).performClick();
        // Tool 2 opens the set-image dialog. In the tests, choice 0 asks for the camera and choice
        // 1 for the gallery.
        AlertDialog dialog = latestDialog();
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Returns the recorded startActivityForResult intent together with its request code.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Intent chosen(ShadowActivity.IntentForResult sent) {
        // The sent intent carries the camera or gallery intent as EXTRA_INTENT, so this unwraps
        // it.
        return sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The result comes back while the screen is stopped, as it does from the gallery or camera. */
    private static void returnResult(ActivityController<BookActivity> controller,
            ShadowActivity.IntentForResult sent, int resultCode, Intent data) {
        // The result is handed in between stop and restart, so onActivityResult runs before the
        // screen resumes.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(sent.intent, resultCode, data);
        controller.restart().start().resume();
    }

    private static Intent galleryResult(File picture, String mimeType) {
        // The gallery authority is registered to DeviceProvider, which gives the type. The stream
        // supplier serves the picture's bytes when the app opens this URI.
        Uri uri = Uri.parse("content://gallery/images/1");
        DeviceProvider.mimeType = mimeType;
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picture);
            } catch (FileNotFoundException e) {
                // A missing picture fails the test with an AssertionError.
                throw new AssertionError(e);
            }
        });
        return new Intent().setData(uri);
    }

    @Before
    public void setUpDevice() {
        // Both authorities map to the same class: the gallery one for picked pictures and
        // MediaStore for the scanner's call.
        Robolectric.setupContentProvider(DeviceProvider.class, "gallery");
        Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void readingShowsTheCoverAndEachPage() throws Exception {
        // The page is changed on the returned object without saving, so the checks below hold only
        // if the screen shows this same Book.
        Book book = createBook("Story");
        writePicture(new File(bookDir("Story"), "image_1.png"), 600, 400);
        book.getPage(0).setImagePath("image_1.png");
        // A second page with neither picture nor sound, which shows the no-image text.
        book.addPage(new Page());

        BookActivity activity = openBook(0).get();

        // The screen title is the activity label, then " - ", then the book title.
        assertEquals(activity.getString(R.string.title_activity_book) + " - Story", activity.getTitle());
        ViewPager pager = pager(activity);
        assertEquals(2, pager.getAdapter().getCount());
        // Both page views must exist before the loop, since it checks each child once.
        waitFor(() -> pager.getChildCount() == 2);
        int covers = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView title = (TextView) page.findViewById(R.id.titleTextView);
            ImageView picture = (ImageView) page.findViewById(R.id.bookPageImageView);
            View noImage = page.findViewById(R.id.noImageSetTextView);
            // Only the cover layout has a title view; it shows page 0's picture at its full 600
            // pixel width.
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
        // Taken before the book opens, so the player for page 0's sound is captured too.
        List<ShadowMediaPlayer> players = players();
        Book book = createBook("Song");
        // An empty file is enough, since the shadow player takes its length from the media info
        // provider.
        new File(bookDir("Song"), "sound_1.3gp").createNewFile();
        book.getPage(0).setSoundPath("sound_1.3gp");
        book.addPage(new Page());

        BookActivity activity = openBook(0).get();
        waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        // Down, a second held, then cancel make a long press. It replays the sound in a new player
        // and ends the first one.
        long down = SystemClock.uptimeMillis();
        touch(pager(activity), MotionEvent.ACTION_DOWN, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(pager(activity), MotionEvent.ACTION_CANCEL, down);
        waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Page 1 has no sound, so turning to it ends the playing sound. The pause and idle
        // afterwards check that no third player is made.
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
        // The first tap clears the fullscreen flag, so the system bars show, and shows the tools
        // with an animation; the second tap undoes both.
        tap(pager(activity));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, tools(activity).getVisibility());
        assertNotNull(tools(activity).getAnimation());

        tap(pager(activity));
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.INVISIBLE, tools(activity).getVisibility());
        assertNotNull(tools(activity).getAnimation());

        // Once editing is locked, a tap still shows the bars but leaves the tools hidden and
        // starts no animation.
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
        // Marks page 0 so the saved file shows which page is the old one.
        book.getPage(0).setImagePath("first.png");
        BookActivity activity = openBook(0).get();

        ((ViewGroup) tools(activity)).getChildAt(0).performClick();

        // Tool 0 adds a page; its toast is awaited before the checks.
        waitFor(() -> activity.getString(R.string.new_page_added).equals(ShadowToast.getTextOfLatestToast()));
        // The new page follows the current page 0, so it takes index 1 and the pager moves to it.
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(2, saved("Grow").getPages().size());
        assertEquals("first.png", saved("Grow").getPage(0).getImagePath());
        assertEquals("", saved("Grow").getPage(1).getImagePath());
    }

    @Test
    public void deletePageRemovesItsFilesButKeepsOnePage() throws Exception {
        Book book = createBook("Trim");
        // Page 1 gets both a picture and a sound file so their removal can be checked.
        book.addPage(new Page());
        File picture = new File(bookDir("Trim"), "image_2.png");
        File sound = new File(bookDir("Trim"), "sound_2.3gp");
        writePicture(picture, 10, 10);
        sound.createNewFile();
        book.getPage(1).setImagePath(picture.getName());
        book.getPage(1).setSoundPath(sound.getName());
        BookActivity activity = openBook(0).get();
        // The current page is the one deleted.
        pager(activity).setCurrentItem(1);

        ((ViewGroup) tools(activity)).getChildAt(1).performClick();
        // Tool 1 asks for confirmation first; the positive button deletes the current page.
        assertEquals(activity.getString(R.string.really_delete_page), shadowOf(latestDialog()).getMessage());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> activity.getString(R.string.page_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the page also deletes its picture and sound from the book's folder.
        assertFalse(picture.exists());
        assertFalse(sound.exists());
        assertEquals(1, saved("Trim").getPages().size());
        assertEquals(0, pager(activity).getCurrentItem());

        // Cleared so the wait below needs a new toast, not the one already shown.
        ShadowToast.reset();
        ((ViewGroup) tools(activity)).getChildAt(1).performClick();
        // Deleting the only page still reports page_deleted, yet the saved book keeps one page.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.page_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, saved("Trim").getPages().size());
    }

    @Test
    public void aGalleryPictureIsCopiedIntoTheBookAndReplacesTheOldOne() throws Exception {
        Book book = createBook("Gallery");
        File old = new File(bookDir("Gallery"), "image_old.png");
        writePicture(old, 10, 10);
        book.getPage(0).setImagePath(old.getName());
        // bookDir with an empty title is the library folder itself, so the picked picture sits
        // beside it, outside every book.
        File picked = new File(bookDir(""), "../picked.png");
        writePicture(picked, 300, 200);
        ActivityController<BookActivity> controller = openBook(0);

        // Choice 1 is the gallery, which is asked for with GET_CONTENT and any image type.
        ShadowActivity.IntentForResult sent = chooseImageSource(controller.get(), 1);
        assertEquals(Intent.ACTION_GET_CONTENT, chosen(sent).getAction());
        assertEquals("image/*", chosen(sent).getType());
        returnResult(controller, sent, Activity.RESULT_OK, galleryResult(picked, "image/png"));

        // Waits until the in-memory page and book.json agree on a new .png name.
        waitFor(() -> book.getPage(0).getImagePath().endsWith(".png")
                && saved("Gallery").getPage(0).getImagePath().equals(book.getPage(0).getImagePath()));
        String name = book.getPage(0).getImagePath();
        assertTrue(name.startsWith("image_"));
        // The replaced picture is deleted from the book's folder.
        assertFalse(old.exists());
        Bitmap copy = BitmapFactory.decodeFile(new File(bookDir("Gallery"), name).getPath());
        // The copy keeps the picked picture's 300x200 size.
        assertEquals(300, copy.getWidth());
        assertEquals(200, copy.getHeight());
    }

    @Test
    public void galleryPicturesTakeTheExtensionOfTheirMimeType() throws Exception {
        Book book = createBook("Kinds");
        File picked = new File(bookDir(""), "../picked.png");
        writePicture(picked, 20, 20);
        ActivityController<BookActivity> controller = openBook(0);
        // Each pair is a MIME type and the extension it should give. The image/JPEG case shows the
        // lookup ignores case, and an unknown type gets .unknown.
        String[][] kinds = {{"image/JPEG", ".jpg"}, {"image/gif", ".gif"}, {"application/octet-stream", ".unknown"}};
        for (String[] kind : kinds) {
            // Each round picks again on the same screen, so each picture replaces the last one.
            returnResult(controller, chooseImageSource(controller.get(), 1), Activity.RESULT_OK,
                    galleryResult(picked, kind[0]));
            waitFor(() -> book.getPage(0).getImagePath().endsWith(kind[1]));
        }
    }

    @Test
    public void aCameraPictureIsTurnedUprightAndSet() throws Exception {
        Book book = createBook("Camera");
        ActivityController<BookActivity> controller = openBook(0);

        // Choice 0 is the camera, which is told through EXTRA_OUTPUT to write into a file in the
        // book's folder.
        ShadowActivity.IntentForResult sent = chooseImageSource(controller.get(), 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, chosen(sent).getAction());
        File shot = new File(((Uri) chosen(sent).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(bookDir("Camera"), shot.getParentFile());
        // The camera's part: a 400x200 picture tagged with a 90 degree turn.
        writePicture(shot, 400, 200);
        orient(shot, ExifInterface.ORIENTATION_ROTATE_90);
        // The camera leaves its picture in the file, so no result data comes back.
        returnResult(controller, sent, Activity.RESULT_OK, null);

        waitFor(() -> shot.getName().equals(book.getPage(0).getImagePath())
                && shot.getName().equals(saved("Camera").getPage(0).getImagePath()));
        Bitmap upright = BitmapFactory.decodeFile(shot.getPath());
        // Turning by 90 degrees swaps the sides: 400x200 becomes 200x400, in the same file under
        // the same name.
        assertEquals(200, upright.getWidth());
        assertEquals(400, upright.getHeight());
    }

    @Test
    public void aCancelledPictureChangesNothing() throws Exception {
        Book book = createBook("Same");
        ActivityController<BookActivity> controller = openBook(0);
        returnResult(controller, chooseImageSource(controller.get(), 0), Activity.RESULT_CANCELED, null);

        // Half a second and an idle give any work started by the cancelled result a chance to
        // show.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", book.getPage(0).getImagePath());
        assertEquals("", saved("Same").getPage(0).getImagePath());
    }

    @Test
    public void recordingReplacesThePageSoundAndStopsWhenTheScreenPauses() throws Exception {
        Book book = createBook("Voice");
        File old = new File(bookDir("Voice"), "sound_old.3gp");
        old.createNewFile();
        book.getPage(0).setSoundPath(old.getName());
        ActivityController<BookActivity> controller = openBook(0);
        ImageView record = (ImageView) controller.get().findViewById(R.id.recordImage);

        // The first click starts recording and swaps in the recording icon; the second click stops
        // it.
        record.performClick();
        assertEquals(controller.get().getString(R.string.recording_started), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.perm_group_microphone_recording, shadowOf(record.getDrawable()).getCreatedFromResId());
        record.performClick();

        assertEquals(R.drawable.perm_group_microphone, shadowOf(record.getDrawable()).getCreatedFromResId());
        String first = book.getPage(0).getSoundPath();
        // The new sound name holds two runs of digits, and the old sound file is gone as soon as
        // recording stops.
        assertTrue(first.matches("sound_\\d+_\\d+\\.3gp"));
        assertFalse(old.exists());
        waitFor(() -> first.equals(saved("Voice").getPage(0).getSoundPath()));

        Thread.sleep(1000); // a new second, so the next sound file gets another name
        record.performClick();
        // Pausing the screen during a recording stops it, sets the page's new sound and restores
        // the plain microphone icon.
        controller.pause();
        assertNotEquals(first, book.getPage(0).getSoundPath());
        assertEquals(R.drawable.perm_group_microphone, shadowOf(record.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theBookPageAndCameraPathSurviveRecreation() throws Exception {
        // A book made earlier, so Place, created later, sits at index 0 and the screen must keep
        // hold of the right book.
        createBook("Other");
        Book book = createBook("Place");
        book.addPage(new Page());
        ActivityController<BookActivity> controller = openBook(0);
        // Page 1 is current when the camera is asked for, so the picture must land there.
        pager(controller.get()).setCurrentItem(1);
        ShadowActivity.IntentForResult sent = chooseImageSource(controller.get(), 0);
        File shot = new File(((Uri) chosen(sent).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(shot, 40, 40);

        // While the camera is up, the system destroys the screen and makes it anew.
        Bundle state = new Bundle();
        // State is saved between stop and destroy, as the system does before throwing the screen
        // away.
        controller.pause().stop().saveInstanceState(state).destroy();
        ActivityController<BookActivity> recreated =
                Robolectric.buildActivity(BookActivity.class, opening).create(state).start();
        // The result arrives after start but before state restore and resume, so the screen can
        // rely only on what onCreate took from the bundle.
        recreated.get().onActivityResult(sent.requestCode, Activity.RESULT_OK, null);
        recreated.restoreInstanceState(state).postCreate(state).resume().visible();

        ViewPager pager = pager(recreated.get());
        waitFor(() -> pager.getAdapter() != null
                && shot.getName().equals(saved("Place").getPage(1).getImagePath()));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(recreated.get().getString(R.string.title_activity_book) + " - Place", recreated.get().getTitle());
    }

    @Test
    public void picturesAreTurnedByTheirExifOrientation() throws Exception {
        // Each case is an EXIF orientation and the x, y where the red corner of a 40x20 picture
        // should end up. At 180 the size stays 40x20 and the corner goes to the bottom right, so
        // (39, 19) is red. At 270 the picture becomes 20x40 and the top-left block lands at the
        // bottom left, so (0, 39) is red. A normal picture keeps the corner at (0, 0).
        int[][] cases = {
                {ExifInterface.ORIENTATION_ROTATE_180, 39, 19},
                {ExifInterface.ORIENTATION_ROTATE_270, 0, 39},
                {ExifInterface.ORIENTATION_NORMAL, 0, 0}};
        for (int[] c : cases) {
            // The same file is rewritten each round.
            File file = new File(bookDir(""), "turn.jpg");
            writePicture(file, 40, 20);
            orient(file, c[0]);

            // 40x20 is far under the 1024 bound, so only the turn changes the picture.
            assertTrue(Utils.decodeAndRotateSampledBitmapToFile(file.getPath()));

            Bitmap turned = BitmapFactory.decodeFile(file.getPath());
            // The red corner is found where the turn takes the top left one.
            int red = (turned.getPixel(c[1], c[2]) >> 16) & 0xff;
            assertTrue("orientation " + c[0], red > 200);
        }
        // A file that doesn't exist can't be decoded, so nothing is written and false comes back.
        assertFalse(Utils.decodeAndRotateSampledBitmapToFile(new File(bookDir(""), "none.jpg").getPath()));
    }
}
