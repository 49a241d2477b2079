/*
 * Robolectric tests drive the library screen end to end: they build books through the shared
 * library, start the activity, click its views, menu items and dialogs, then check the toasts, the
 * started intents, the files on disk and the application's lock state. Small helpers find the book
 * list, a row in it and the lock icon's resource, fill the password dialog, and re-create the
 * application on the same storage to prove that state survives a restart. The lock state is set
 * through app() before the screen starts, or through the password dialog; visibility and icon
 * checks follow from it.
 */
package com.syreto.bookcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syreto.bookcreator.library.Library;
import com.syreto.bookcreator.library.book.Book;
import com.syreto.bookcreator.library.book.Page;
import com.syreto.bookcreator.ui.activities.BookActivity;
import com.syreto.bookcreator.ui.activities.LibraryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class LibraryScreenTest extends AppTest {

    private static LinearLayout books(LibraryActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.booksLayout);
    }

    private static View row(LibraryActivity activity, int index) {
        return books(activity).getChildAt(index);
    }

    /**
     * Returns the resource the lock drawable was inflated from, so the tests can tell the locked
     * and unlocked icons apart by resource id rather than by pixels.
     */
    private static int lockIcon(LibraryActivity activity) {
        ImageView lock = (ImageView) activity.findViewById(R.id.lockImageView);
        return shadowOf(lock.getDrawable()).getCreatedFromResId();
    }

    /** A new Application, made and started as Android makes it, on the same storage. */
    private static BookCreatorApplication restart() throws Exception {
        // The new instance is attached to app() as its base context, so it reads the same files
        // directory and must rebuild its library and password state from disk alone.
        BookCreatorApplication restarted = (BookCreatorApplication) Instrumentation.newApplication(
                BookCreatorApplication.class, app());
        restarted.onCreate();
        // getLibrary stays null until loading has finished, so this returns only once the
        // restarted application has read its storage.
        waitFor(() -> restarted.getLibrary() != null);
        return restarted;
    }

    /**
     * At least one entry is required; the second fills the repeat field, which only the
     * set-password form uses, while a single entry is the unlock attempt once a password exists.
     */
    private static void enterPasswords(LibraryActivity activity, String... passwords) {
        activity.findViewById(R.id.lockImageView).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.passwordText)).setText(passwords[0]);
        if (passwords.length > 1) {
            ((EditText) dialog.findViewById(R.id.repeatPasswordText)).setText(passwords[1]);
        }
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void savedBooksLoadBackOnTheNextStart() throws Exception {
        // The second page is added with no paths, to check that an empty page reloads with an
        // empty image path rather than being dropped.
        Book book = createBook("Zoo");
        book.getPage(0).setImagePath("image_1.jpg");
        book.getPage(0).setSoundPath("sound_1.3gp");
        book.addPage(new Page());
        assertTrue(library().saveBook(book));

        Library reloaded = restart().getLibrary();

        assertEquals(1, reloaded.getBooks().size());
        Book loaded = reloaded.getBook(0);
        assertEquals("Zoo", loaded.getTitle());
        assertEquals(2, loaded.getPages().size());
        assertEquals("image_1.jpg", loaded.getPage(0).getImagePath());
        assertEquals("sound_1.3gp", loaded.getPage(0).getSoundPath());
        assertEquals("", loaded.getPage(1).getImagePath());
    }

    @Test
    public void listShowsEachBookWithTitleCoverAndLockState() throws Exception {
        createBook("Blank");
        Book pictured = createBook("Pictured");
        // The picture is 1000 by 1000 pixels, so the row must scale it down rather than show it at
        // full size.
        writePicture(new File(bookDir("Pictured"), "image_1.png"), 1000, 1000);
        pictured.getPage(0).setImagePath("image_1.png");

        LibraryActivity activity = startLibraryScreen().get();

        // Row 0 is expected to be "Pictured", although it was created second, so row order is not
        // creation order.
        assertEquals(2, books(activity).getChildCount());
        assertEquals("Pictured", ((TextView) row(activity, 0).findViewById(R.id.titleTextView)).getText());
        ImageView cover = (ImageView) row(activity, 0).findViewById(R.id.bookCoverImageView);
        // The 1000-pixel source must arrive as a 250-pixel-wide bitmap, a quarter of its width.
        assertEquals(250, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        ImageView placeholder = (ImageView) row(activity, 1).findViewById(R.id.bookCoverImageView);
        // A book whose first page has no image shows the placeholder resource instead of a cover.
        assertEquals(R.drawable.ic_menu_report_image, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_lock_unlock, lockIcon(activity));
    }

    @Test
    public void newBookButtonCreatesSavesAndOpensTheBook() throws Exception {
        LibraryActivity activity = startLibraryScreen().get();

        activity.findViewById(R.id.newBookButtonView).performClick();
        AlertDialog dialog = latestDialog();
        ((CustomEditText) shadowOf(dialog).getView()).setText("Farm");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(new File(bookDir("Farm"), "book.json").isFile());
        // A new book starts with exactly one page and is the library's first entry, which matches
        // the index 0 sent in the intent below.
        assertEquals(1, library().getBook(0).getPages().size());
        assertEquals("Book \"Farm\" added", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra(BookCreator.EXTRA_BOOK_INDEX, -1));
    }

    @Test
    public void newBookFromTheMenuOnlyWhenUnlocked() throws Exception {
        LibraryActivity activity = startLibraryScreen().get();
        shadowOf(activity).clickMenuItem(R.id.action_new_book);
        // With no password set, the menu item opens the create dialog; it is dismissed so that the
        // check below can tell whether a new dialog appeared.
        assertEquals(activity.getString(R.string.create_new_book), shadowOf(latestDialog()).getTitle());
        latestDialog().dismiss();

        app().setPassword("secret");
        app().setLockedForEditing(true);
        activity = startLibraryScreen().get();
        // Locking hides the button but keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.newBookButtonView).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_new_book);
        assertEquals(activity.getString(R.string.unlock_needed), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the one dismissed above, so the locked menu item showed only
        // a toast and opened nothing.
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void deleteAsksThenRemovesTheBookAndItsFolder() throws Exception {
        createBook("Old");
        LibraryActivity activity = startLibraryScreen().get();

        row(activity, 0).findViewById(R.id.deleteImageView).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(library().getBooks().isEmpty());
        assertFalse(bookDir("Old").exists());
        assertEquals("Book \"Old\" deleted", ShadowToast.getTextOfLatestToast());
        // Once the last book is gone, the list's only child is a plain TextView carrying the
        // empty-library message.
        assertEquals(activity.getString(R.string.no_books), ((TextView) row(activity, 0)).getText());
    }

    @Test
    public void settingAPasswordNeedsTwoEqualEntriesAndLocks() throws Exception {
        LibraryActivity activity = startLibraryScreen().get();

        // Two different entries must leave both the password and the lock unset.
        enterPasswords(activity, "one", "two");
        assertEquals(activity.getString(R.string.password_not_matching), ShadowToast.getTextOfLatestToast());
        assertFalse(app().passwordIsSet());
        assertFalse(app().isLockedForEditing());

        enterPasswords(activity, "secret", "secret");
        assertEquals(activity.getString(R.string.password_set), ShadowToast.getTextOfLatestToast());
        assertTrue(app().isLockedForEditing());
        assertEquals(R.drawable.ic_lock_lock, lockIcon(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.newBookButtonView).getVisibility());
        // The password is kept in plain text as the first line of a private file, which is what a
        // restart reads back.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                app().openFileInput("AcornPassword.txt")))) {
            assertEquals("secret", reader.readLine());
        }
    }

    @Test
    public void theRightPasswordTogglesTheLockAndSurvivesARestart() throws Exception {
        createBook("Kept");
        app().setPassword("secret");
        app().setLockedForEditing(true);
        LibraryActivity activity = startLibraryScreen().get();
        // While locked, each row's delete control is hidden, keeping its space in the layout.
        View delete = row(activity, 0).findViewById(R.id.deleteImageView);
        assertEquals(View.INVISIBLE, delete.getVisibility());

        // A wrong unlock attempt shows the same mismatch toast used when setting a password, and
        // the lock stays on.
        enterPasswords(activity, "wrong");
        assertEquals(activity.getString(R.string.password_not_matching), ShadowToast.getTextOfLatestToast());
        assertTrue(app().isLockedForEditing());

        enterPasswords(activity, "secret");
        assertFalse(app().isLockedForEditing());
        // The row is looked up again because unlocking may rebuild the list, leaving the earlier
        // delete view detached.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.deleteImageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newBookButtonView).getVisibility());
        assertEquals(R.drawable.ic_lock_unlock, lockIcon(activity));

        // The right password toggles the lock, so a second correct entry locks again.
        enterPasswords(activity, "secret");
        assertTrue(app().isLockedForEditing());

        BookCreatorApplication restarted = restart();
        assertTrue(restarted.passwordIsSet());
        assertTrue(restarted.isLockedForEditing());
        assertTrue(restarted.verifyPassword("secret"));

        // An empty password file, as a broken write leaves it, counts as no password.
        app().openFileOutput("AcornPassword.txt", 0).close();
        // The restart has to re-read the now-empty file rather than reuse the state held in
        // memory.
        restarted = restart();
        assertFalse(restarted.passwordIsSet());
        assertFalse(restarted.isLockedForEditing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        LibraryActivity activity = startLibraryScreen().get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        TextView about = (TextView) latestDialog().findViewById(R.id.aboutTextView);
        // The text is compared in full, so any change to the about string's format breaks this
        // test.
        assertEquals("Book Creator version 3.0", about.getText().toString());
    }

    @Test
    public void aTapOnACoverOpensThatBook() throws Exception {
        createBook("First");
        createBook("Second");
        LibraryActivity activity = startLibraryScreen().get();

        row(activity, 1).findViewById(R.id.bookCoverImageView).performClick();

        // The row is mapped to a library index; the test reads the title at the sent index instead
        // of assuming the index equals the row.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("First", library().getBook(opened.getIntExtra(BookCreator.EXTRA_BOOK_INDEX, -1)).getTitle());
    }

    @Test
    public void booksOutsideTheLibraryFolderAreRefused() throws Exception {
        // A title that climbs out of the library folder, or an empty one that would write
        // book.json into the library root, makes saveBook return false and write nothing.
        assertFalse(library().saveBook(new Book("../Escaped")));
        assertFalse(new File(library().getLibraryDirectory(), "../Escaped").exists());
        assertFalse(library().saveBook(new Book("")));
        assertFalse(new File(library().getLibraryDirectory(), "book.json").exists());

        File outside = new File(library().getLibraryDirectory(), "../Escaped");
        outside.mkdirs();
        // addBook still accepts such a title, so deleteBook must refuse to remove a folder outside
        // the library; the directory made above has to survive it.
        library().addBook(new Book("../Escaped"));
        library().deleteBook(0);
        assertTrue(outside.isDirectory());
    }
}
