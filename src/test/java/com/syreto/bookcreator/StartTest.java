/*
 * One test starts the library activity cold and waits for its loading phase to end. It catches the
 * progress dialog that is shown first, then polls until the book list has a child and that dialog
 * has closed. It then checks that the library lives in an AcornBooks folder under the files
 * directory, that this folder now exists, and that an empty library shows the no-books message as
 * the list's only row.
 */
package com.syreto.bookcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syreto.bookcreator.ui.activities.LibraryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void startShowsLoadingThenTheLibraryFromTheFilesDir() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        LinearLayout books = (LinearLayout) activity.findViewById(R.id.booksLayout);

        // Loading runs in the background, so the list and the dialog are polled together until
        // both reflect the finished load.
        waitFor(() -> books.getChildCount() > 0 && !loading.isShowing());

        assertEquals(activity.getFilesDir() + "/AcornBooks", library().getLibraryDirectory());
        assertTrue(bookDir("").isDirectory());
        assertEquals(activity.getString(R.string.no_books), ((TextView) books.getChildAt(0)).getText());
    }
}
