/*
 * Shows the books of the application's library as tappable covers, and lets the user open, create
 * and delete books and lock or unlock editing behind a password. onCreate fetches the BookCreator
 * application object, which holds the library, password and lock flag. Each onResume shows a
 * blocking progress dialog and registers for BookCreator callbacks. The library is only picked up
 * in onLibraryCreated, which registers for library callbacks, builds the view and closes the
 * progress. onPause undoes both registrations and drops the library, so it must be delivered again
 * on the next resume.
 */
package com.syreto.bookcreator.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syreto.bookcreator.BookCreator;
import com.syreto.bookcreator.BookCreatorListener;
import com.syreto.bookcreator.BuildConfig;
import com.syreto.bookcreator.CustomEditText;
import com.syreto.bookcreator.R;
import com.syreto.bookcreator.Utils;
import com.syreto.bookcreator.library.Library;
import com.syreto.bookcreator.library.LibraryListener;
import com.syreto.bookcreator.library.book.Book;

/**
 * This activity displays the contents of the library. It has access to the library, books and pages.
 */
public class LibraryActivity extends ActionBarActivity implements LibraryListener, BookCreatorListener
{
    /**
     * Tag for the debug log in the delete dialog.
     */
    private static final String TAG = LibraryActivity.class.getSimpleName();

    /**
     * Application object, set in onCreate; it owns the password, the lock flag and the library.
     */
    private BookCreator bookCreator;
    /**
     * Null from each onPause until onLibraryCreated hands over the library again.
     */
    private Library library;
    /**
     * Replaced on every resume; closed by onLibraryCreated or onPause.
     */
    private ProgressDialog loadingLibraryProgress;
    /**
     * Kept so onPause can close an about dialog that is still open; null until the first one is
     * shown.
     */
    private AlertDialog aboutDialog;


    /**
     * Each book's position in this array is the index later passed to BookActivity and to the
     * library's getBook and deleteBook.
     */
    private Book[] getBooks()
    {
        return library.getBooks().toArray(new Book[0]);
    }


    /**
     * The index goes to BookActivity as an extra. The same path opens a freshly added book from
     * onBookAdded.
     */
    private void onBookClicked(int index)
    {
        Intent intent = new Intent(this, BookActivity.class);
        intent.putExtra(BookCreator.EXTRA_BOOK_INDEX, index);
        startActivity(intent);
    }


    private void showDeleteBookConfirmationDialog(int index)
    {
        Log.d(TAG, "showDeleteBookConfirmationDialog: " + index);
        // Copied into a final local so the anonymous OK listener can capture it.
        final int bookIndexToDelete = index;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_book));
        // The title is appended to the prompt, giving "<really_delete_book text> Title?".
        builder.setMessage(getString(R.string.really_delete_book) + " " + library.getBook(index).getTitle() + "?");
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // No refresh here; the list is rebuilt when the library reports the deletion
                // through onBookDeleted.
                library.deleteBook(bookIndexToDelete);
            }
        });
        // Empty handler; the button only closes the dialog.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });
        builder.show();
    }

    private void showCreateBookDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.create_new_book));
        builder.setMessage(getString(R.string.enter_book_title));

        // The text is read only when OK is pressed, so any edit up to then counts.
        final CustomEditText input = new CustomEditText(this);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                String title = input.getText().toString();
                // The activity does not refresh here; it reacts when onBookAdded is called.
                bookCreator.createNewBook(title);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });

        // The dialog is created rather than shown by the builder so its window can force the soft
        // keyboard open first.
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }


    private void showAboutDialog()
    {
        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        aboutDialogBuilder.setTitle(getString(R.string.action_about));
        // Inflated without a parent because the dialog supplies the container.
        View layout = inflater.inflate(R.layout.dialog_about, null);
        TextView aboutText = (TextView) layout.findViewById(R.id.aboutTextView);
        aboutText.setText("Book Creator version " + BuildConfig.VERSION_NAME);

        aboutDialogBuilder.setView(layout);

        // Stored in the field so onPause can dismiss it.
        aboutDialog = aboutDialogBuilder.create();
        aboutDialog.show();
    }


    private void showLoadingLibraryProgress()
    {
        // Indeterminate and not cancelable, so the user cannot close it; only
        // cancelLoadingLibraryProgress does.
        loadingLibraryProgress =
                ProgressDialog.show(this, getString(R.string.loading_books), getString(R.string.loading_books), true, false);
    }


    private void cancelLoadingLibraryProgress()
    {
        // Guards against a call before any progress dialog has been created.
        if (loadingLibraryProgress != null)
        {
            loadingLibraryProgress.cancel();
        }
    }


    /**
     * Only identical entries store the password, and editing is then locked immediately. For
     * example, "abc"/"abc" sets and locks, while "abc"/"abd" shows password_not_matching and
     * changes nothing. Two empty entries also count as matching.
     */
    private void setNewPassword(String newPass, String repeatPass)
    {
        if (newPass.equals(repeatPass))
        {
            bookCreator.setPassword(newPass);
            bookCreator.setLockedForEditing(true);

            Toast toast = Toast.makeText(this, getString(R.string.password_set), Toast.LENGTH_SHORT);
            toast.show();
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.password_not_matching), Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    /**
     * A correct password flips the lock flag either way: locked becomes unlocked and unlocked
     * becomes locked. A wrong one leaves the state alone and shows a long toast.
     */
    private void verifyPassword(String password)
    {
        if (bookCreator.verifyPassword(password))
        {
            bookCreator.setLockedForEditing(!bookCreator.isLockedForEditing());
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.password_not_matching), Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * Rebuilds the whole book list from scratch. The work is posted with runOnUiThread, so
     * listener callbacks can call this from any thread.
     */
    private void updateLibraryView()
    {
        Runnable runner = new Runnable()
        {
            public void run()
            {
                LinearLayout layout = (LinearLayout) findViewById(R.id.booksLayout);
                // Clearing first keeps repeated refreshes from stacking duplicate book views.
                layout.removeAllViews();
                final ImageView lockedImage = (ImageView) findViewById(R.id.lockImageView);

                LayoutInflater inflater = (LayoutInflater) LibraryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The books are read when the runnable runs, not when it is posted.
                Book[] books = getBooks();


                if (books.length > 0)
                {
                    for (int i = 0; i < books.length; i++)
                    {
                        // A fresh final copy per iteration, so each click listener captures its
                        // own position.
                        final int index = i;
                        Book book = books[i];
                        View bookView = inflater.inflate(R.layout.book, layout, false);
                        TextView title = (TextView) bookView.findViewById(R.id.titleTextView);
                        title.setText(book.getTitle());

                        ImageView cover = (ImageView) bookView.findViewById(R.id.bookCoverImageView);

                        // Cover rule: a book with no pages, or whose first page has a blank or
                        // whitespace-only image path, gets the placeholder icon. Otherwise the
                        // image is loaded from libraryDir/title/imagePath. For example, "/lib" +
                        // "Zoo" + "p1.jpg" gives "/lib/Zoo/p1.jpg".
                        if (book.getPages().size() == 0)
                        {
                            cover.setImageResource(R.drawable.ic_menu_report_image);
                        }
                        else
                        {
                            String imagePath = book.getPage(0).getImagePath();
                            if (imagePath.trim().length() > 0)
                            {
                                String path = library.getLibraryDirectory() + "/" + book.getTitle() + "/" + book.getPage(0).getImagePath();
                                // The bitmap is requested at 250 by 250 rather than at full size.
                                cover.setImageBitmap(Utils.decodeSampledBitmapFromFile(path, 250, 250));
                            }
                            else
                            {
                                cover.setImageResource(R.drawable.ic_menu_report_image);
                            }
                        }

                        cover.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View view)
                            {
                                LibraryActivity.this.onBookClicked(index);
                            }
                        });

                        final ImageView delete = (ImageView) bookView.findViewById(R.id.deleteImageView);
                        // Looked up in the activity layout, not in bookView, so every iteration
                        // configures the same single button.
                        final Button newButton = (Button) findViewById(R.id.newBookButtonView);

                        // INVISIBLE hides the delete and new-book controls but keeps their space.
                        // Click listeners are attached only on the unlocked path.
                        if (bookCreator.isLockedForEditing())
                        {
                            delete.setVisibility(View.INVISIBLE);
                            newButton.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            delete.setVisibility(View.VISIBLE);
                            newButton.setVisibility(View.VISIBLE);
                            delete.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view)
                                {
                                    showDeleteBookConfirmationDialog(index);
                                }
                            });
                            newButton.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view)
                                {
                                    showCreateBookDialog();
                                }
                            });
                        }

                        layout.addView(bookView);
                    }
                }
                else
                {
                    // Empty library: a no_book placeholder is shown instead. The new-book button
                    // is again taken from the activity layout.
                    View bookView = inflater.inflate(R.layout.no_book, layout, false);
                    final Button newButton = (Button) findViewById(R.id.newBookButtonView);
                    if (bookCreator.isLockedForEditing())
                    {
                        newButton.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        newButton.setVisibility(View.VISIBLE);
                        newButton.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View view)
                            {
                                showCreateBookDialog();
                            }
                        });
                    }

                    layout.addView(bookView);
                }

                // After every rebuild, the lock icon shows the current lock state.
                if (bookCreator.isLockedForEditing())
                {
                    lockedImage.setImageResource(R.drawable.ic_lock_lock);
                }
                else
                {
                    lockedImage.setImageResource(R.drawable.ic_lock_unlock);
                }
            }
        };
        runOnUiThread(runner);
    }


    /**
     * Takes a View so it matches the click-handler signature. With a password set, the password is
     * asked for and verified, which toggles the lock. Without one, a new password is entered twice
     * and set, which locks editing.
     */
    public void onLockedForEditingClicked(View view)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = this.getLayoutInflater();

        if (bookCreator.passwordIsSet())
        {
            String title;
            // The title names the action a correct password will perform, based on the current
            // state.
            if (bookCreator.isLockedForEditing())
                title = getString(R.string.unlock_editing);
            else
                title = getString(R.string.lock_editing);
            builder.setTitle(title);
            final View layout = inflater.inflate(R.layout.dialog_enter_password, null);
            builder.setView(layout);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The field is read when OK is pressed, from the layout inflated for this
                    // dialog.
                    EditText passwordEditText = (EditText) layout.findViewById(R.id.passwordText);
                    String pass = passwordEditText.getText().toString();
                    verifyPassword(pass);
                    // Runs whether or not the password matched, so the lock icon and controls
                    // always reflect the current state.
                    updateLibraryView();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
        else
        {
            // First-time path: no password exists yet, so one must be created before locking is
            // possible.
            final View layout = inflater.inflate(R.layout.dialog_set_password, null);
            builder.setTitle(getString(R.string.set_new_password));
            builder.setView(layout);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    EditText passwordEditText1 = (EditText) layout.findViewById(R.id.passwordText);
                    EditText passwordEditText2 = (EditText) layout.findViewById(R.id.repeatPasswordText);
                    String pass = passwordEditText1.getText().toString();
                    String repass = passwordEditText2.getText().toString();
                    setNewPassword(pass, repass);
                    // Refreshes after setNewPassword, because a successful set has just locked
                    // editing.
                    updateLibraryView();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        // The cast requires the manifest's application class to be BookCreator.
        bookCreator = (BookCreator) getApplication();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.library, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true only for the new-book item; every other item's result comes from the
        // superclass.
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_new_book)
        {
            // While editing is locked, creation is refused with a hint toast instead of the
            // dialog.
            if (bookCreator.isLockedForEditing())
            {
                Toast toast = Toast.makeText(this, getString(R.string.unlock_needed), Toast.LENGTH_LONG);
                toast.show();
            }
            else
            {
                showCreateBookDialog();
            }
        }
        else
        {
            // The about item shows its dialog and still falls through to the superclass call.
            if (id == R.id.action_about)
            {
                showAboutDialog();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Shown on every resume, since the library reference was dropped in onPause.
        showLoadingLibraryProgress();

        // After this, the library arrives through onLibraryCreated.
        bookCreator.addBookCreatorListener(this);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // The check is needed because the activity can pause before onLibraryCreated has run.
        if (library != null)
        {
            library.removeLibraryListener(this);
            // Clearing the reference forces the next resume to wait for onLibraryCreated again.
            library = null;
        }

        bookCreator.removeBookCreatorListener(this);

        cancelLoadingLibraryProgress();

        // Closes an about dialog that is still open, so it does not outlive the paused activity's
        // window.
        if (aboutDialog != null)
        {
            aboutDialog.dismiss();
        }
    }


    @Override
    public void onBookDeleted(final Book book)
    {
        // The toast text is built here as "Book "Title" deleted", then the list is rebuilt.
        Toast toast = Toast.makeText(this, "Book \"" + book.getTitle() + "\" deleted", Toast.LENGTH_SHORT);
        toast.show();
        updateLibraryView();
    }


    @Override
    public void onBookAdded(final Book book, int index)
    {
        // Instead of refreshing the list, the new book is opened directly at the index the library
        // reported.
        Toast toast = Toast.makeText(getApplicationContext(), "Book \"" + book.getTitle() + "\" added", Toast.LENGTH_SHORT);
        toast.show();
        onBookClicked(index);
    }


    @Override
    public void onLibraryCreated()
    {
        // Order matters: the listener is registered before the view is built, and the progress
        // closes only after the rebuild has been posted.
        library = bookCreator.getLibrary();
        library.addLibraryListener(this);
        updateLibraryView();
        cancelLoadingLibraryProgress();
    }
}
