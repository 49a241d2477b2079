package com.syreto.bookcreator;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.syreto.bookcreator.library.Library;
import com.syreto.bookcreator.library.book.Book;
import com.syreto.bookcreator.library.book.Page;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The BookCreator Application class
 */
public class BookCreatorApplication extends Application implements BookCreator {

	private static final String TAG = BookCreatorApplication.class.getSimpleName();
	private static final String PASSWORD_FILE = "AcornPassword.txt";

	private Library library;
	private boolean lockedForEditing;
	private String password;
    private List<BookCreatorListener> bookCreatorListeners;

	/**
	 * Starts locked. onCreate then reads the password file and unlocks when no password is stored,
	 * and opens the library.
	 */
	public BookCreatorApplication() {
		// Set the application to be in lockedForEditing state
		setLockedForEditing(true);
		// Must be created before openLibrary, because the background thread iterates this list
		// once the library is built.
		bookCreatorListeners = new ArrayList<>();
	}

	/**
	 * Report to listeners that the Library has been created
	 */
	private void notifyLibraryCreated() {
		for (BookCreatorListener listener : bookCreatorListeners) {
			listener.onLibraryCreated();
		}
	}

	/**
	 * Opens the Library
	 */
	private void openLibrary() {
		// Read once here, before the thread starts, and captured by the thread.
		String status = Environment.getExternalStorageState();
		Thread startLibrary = new Thread() {
			public void run() {
				String mainPath = "";
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					File sdCardPath = Environment.getExternalStorageDirectory();
					mainPath = sdCardPath.getAbsolutePath() + "/AcornBooks";
				} else {
					Context c = getApplicationContext();
					Log.w(TAG, "Could not open SD card path - not mounted.");
					mainPath += c.getFilesDir() + "/AcornBooks";
				}
				Log.d(TAG, "Using library directory: " + mainPath);
				File dirPath = new File(mainPath);
				if (!dirPath.exists()) {
					Log.d(TAG, "Library path needs to be created");
					boolean created = dirPath.mkdirs();
					if (created) {
						Log.d(TAG, "Library path created");
					} else {
						Log.d(TAG, "Unable to create library path");
					}
				}
				else {
					Log.d(TAG, "Library path already exists");
				}
				// The Library constructor loads every book from disk, so that work stays on this
				// background thread. Listeners are notified only after the field is assigned, so
				// getLibrary is non-null inside onLibraryCreated. Both happen under the list's lock,
				// so a listener added meanwhile is called back once, by one side or the other.
				Library loaded = new Library(mainPath);
				synchronized (bookCreatorListeners) {
					library = loaded;
					notifyLibraryCreated();
				}
			}
		};
		startLibrary.start();
	}

	/**
	 * Read the application password from file
	 */
	private void readPassword() {
		FileInputStream fis;
		try {
			fis = openFileInput(PASSWORD_FILE);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			// Only the first line is read. writePassword stores the password followed by a
			// newline.
			String pass = reader.readLine();
			// An empty file or first line counts as no password and leaves editing unlocked.
			if (pass != null && pass.length() > 0) {
				password = pass;
				setLockedForEditing(true);
				Log.d(TAG, "Password set");
			}
			else {
				Log.w(TAG, "No password set");
				setLockedForEditing(false);
			}
			reader.close();
			fis.close();
		}
		catch (FileNotFoundException e) {
			Log.w(TAG, "Unable to open file input stream for password file. No password set.");
			setLockedForEditing(false);
		}
		catch (IOException io) {
			io.printStackTrace();
			setLockedForEditing(false);
		}
	}

	/**
	 * Write the application password to the password file
	 */
	private void writePassword() {
		FileOutputStream fos = null;
		try {
			fos = openFileOutput(PASSWORD_FILE, Context.MODE_PRIVATE);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			writer.write(password);
			writer.newLine();
			writer.close();
			fos.close();
		}
		catch (FileNotFoundException e) {
			Log.w(TAG, "Unable to open file output stream for password file. No password saved to file.");
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the book library
	 *
	 * @return the book library
	 */
	public Library getLibrary() {
		return library;
	}

	/**
	 * Add a new listener to respond to Library and application events
	 *
	 * @param listener listener to add to notifications
	 */
	public void addBookCreatorListener(BookCreatorListener listener) {
		synchronized (bookCreatorListeners) {
			bookCreatorListeners.add(listener);
			if (null != library) {
				// A listener added after the library exists is called back at once, so it does not
				// miss the event.
				listener.onLibraryCreated();
			}
		}
	}

    /**
     * Create a new book with the supplied title
     * @param title title for the new book
     */
    public void createNewBook(String title) {
        Book book = new Book(title);
        book.addPage(new Page());
        library.addBook(book);
    }

    /**
     * Remove previously added listener
     *
     * @param listener listener to remove
     */
	public void removeBookCreatorListener(BookCreatorListener listener) {
		synchronized (bookCreatorListeners) {
			bookCreatorListeners.remove(listener);
		}
	}

	/**
	 * Is the application locked for editing?
	 *
	 * @return true if the application is locked for editing and false otherwise
	 */
	public boolean isLockedForEditing() {
		return lockedForEditing;
	}

	/**
	 * Has the password been set?
	 *
	 * @return true if the password has been set and false otherwise
	 */
	public boolean passwordIsSet() {
		// Null until readPassword finds a non-empty first line or setPassword is called.
		return (null != password);
	}


	/**
	 * Set the password to be used to lock and unlock editing
	 *
	 * @param pass the password to set
	 */
	public void setPassword(String pass) {
		password = pass;
		// Written to disk at once. The locked state is left unchanged.
		writePassword();
	}

	/**
	 * Set editing locked state
	 *
	 * @param editingLocked whether editing should be locked or not
	 */
	public void setLockedForEditing(boolean editingLocked) {
		lockedForEditing=editingLocked;
	}

	/**
	 * Verify that the supplied password matches the previously created password
	 *
	 * @param pass the password to verify
	 * @return true if the supplied password matches the previously created password and false
	 *         otherwise
	 */
	public boolean verifyPassword(String pass) {
		return password.equals(pass);
	}

	/**
     * Started when the application is created
     */
	@Override
	public void onCreate() {
		// The password file is read and the library opened here rather than in the constructor,
		// because openFileInput and the library thread's getApplicationContext need the
		// application's base context, which is attached after construction.
		super.onCreate();
		readPassword();
		// The library loads on a background thread, so getLibrary returns null until
		// onLibraryCreated has fired.
		openLibrary();
	}
}
