package com.syreto.bookcreator.library;

import android.util.Log;

import com.syreto.bookcreator.library.book.Book;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Library of loaded books
 */
public class Library {

    private static final String TAG = Library.class.getSimpleName();

    private List<Book> books;
    private String libraryDirectory;
    private List<LibraryListener> libraryListeners;

    /**
     * Create a Library from the specified library directory
     *
     * @param libraryDirectory directory to load Book information from
     */
    public Library(String libraryDirectory) {
        this.libraryDirectory = libraryDirectory;
        libraryListeners = new ArrayList<LibraryListener>();
        books = new ArrayList<Book>();
        // Loads synchronously from disk. BookCreatorApplication calls this from a background
        // thread.
        loadBooks();
    }

    /**
     * Loads a single book from the specified book directory
     */
    private void loadBook(File bookDir) {
        Log.d(TAG, "Loading book: " + bookDir.getPath());
        ObjectMapper mapper = new ObjectMapper();
        // Must mirror saveBook: a wrapped root value and lower-case property names. Otherwise
        // saved files will not read back.
        mapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
        mapper.setPropertyNamingStrategy(new PropertyNamingStrategy.LowerCaseStrategy());
        try {
            // Each book lives in its own subdirectory holding book.json. A failure skips only that
            // book.
            Book book = mapper.readValue(new File(bookDir, "book.json"), Book.class);
            books.add(book);
        } catch (Exception e) {
            Log.w(TAG, "Failed to load book");
            e.printStackTrace();
        }
    }

    /**
     * Loads all available books from the library directory
     */
    private void loadBooks() {
        Log.d(TAG, "Loading books from: " + this.getLibraryDirectory());
        File dir = new File(this.getLibraryDirectory());
        if (dir.exists()) {
            File[] bookDirs = dir.listFiles();
            // File.listFiles gives no guaranteed order, so the resulting book order depends on the
            // file system.
            for (int i = bookDirs.length - 1; i >= 0; i--) {
                File bookDir = bookDirs[i];
                if (bookDir.isDirectory()) {
                    loadBook(bookDir);
                }
            }
        } else {
            Log.w(TAG, "Storage directory doesn't exist!");
        }
    }

    /**
     * Is the specified file inside the library directory?
     *
     * @param file file or directory to check
     * @return true if the file lies below the library directory and false otherwise
     */
    private boolean isInsideLibraryDirectory(File file) {
        // Canonical paths resolve ".." and symbolic links. For example, with base
        // /sdcard/AcornBooks, the title "../Other" resolves to /sdcard/Other and fails the prefix
        // test.
        try {
            String base = new File(libraryDirectory).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /sdcard/AcornBooksOld from matching.
            // It also rejects the library directory itself, which is what an empty title resolves
            // to.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the library.
            return false;
        }
    }

    /**
     * Recursively delete all files and directories from the specified directory. If the
     * File object is a directory then delete all files in the directory and then delete
     * the current directory. Children are removed before their parent, because File.delete fails
     * on a non-empty directory.
     *
     * @param dir directory or file to delete
     */
    private void recursiveDelete(File dir) {
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                recursiveDelete(file);
            }
        }
        dir.delete();
    }

    /**
     * Add a listener to respond to Library events
     *
     * @param listener listener to add
     */
    public void addLibraryListener(LibraryListener listener) {
        libraryListeners.add(listener);
    }

    /**
     * Remove a previously added Library listener
     *
     * @param listener listener to remove
     */
    public void removeLibraryListener(LibraryListener listener) {
        libraryListeners.remove(listener);
    }

    /**
     * Add supplied Book to the Library. WARNING: Any existing book with the same name will be
     * overwritten.
     *
     * @param book the Book to add to the Library
     */
    public void addBook(Book book) {
        // Newest books go first, so listeners receive index 0. The book is saved before listeners
        // are notified.
        books.add(0, book);
        saveBook(book);
        for (LibraryListener listener : libraryListeners) {
            listener.onBookAdded(book, books.indexOf(book));
        }
    }

    /**
     * Delete a Book from the Library
     *
     * @param index index of the Book
     */
    public void deleteBook(int index) {
        // The book leaves the list and listeners are notified even when its directory is not
        // deleted.
        Book book = books.remove(index);
        File bookDir = new File(libraryDirectory + "/" + book.getTitle());
        if (isInsideLibraryDirectory(bookDir)) {
            recursiveDelete(bookDir);
        } else {
            Log.w(TAG, "Book directory is outside the library directory, not deleted");
        }
        for (LibraryListener listener : libraryListeners) {
            listener.onBookDeleted(book);
        }
    }

    /**
     * Get a book from the Library
     *
     * @param index index of the book
     * @return the book at the specified index
     */
    public Book getBook(int index) {
        return books.get(index);
    }

    /**
     * Get the directory containing the stored files for the specified book
     *
     * @param book book to get directory for
     * @return the path to the specified book directory
     */
    public String getBookDirectoryPath(Book book) {
        // Same directory that saveBook writes to. This path is not checked against the library
        // directory.
        return libraryDirectory + "/" + book.getTitle();
    }

    /**
     * Get the directory containing the stored files for the specified book
     *
     * @param index index of book to get directory for
     * @return the path to the specified book directory
     */
    public String getBookDirectoryPath(int index) {
        return libraryDirectory + "/" + getBook(index).getTitle();
    }

    /**
     * Get the list of all books in the Library
     *
     * @return all books in the Library
     */
    public List<Book> getBooks() {
        // Returns the live list, so changes made through it bypass listeners and saving.
        return books;
    }

    /**
     * Get the Directory used to store Library data
     *
     * @return the Library directory
     */
    public String getLibraryDirectory() {
        return libraryDirectory;
    }

    /**
     * Save supplied Book to the Library. WARNING: Any existing book with the same name will be
     * overwritten.
     *
     * @param book Book to save
     */
    public synchronized boolean saveBook(Book book) {
        // Returns false when the book's directory falls outside the library or the write throws.
        // Synchronized so that saves cannot overlap.
        boolean success = false;
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
        mapper.setPropertyNamingStrategy(new PropertyNamingStrategy.LowerCaseStrategy());
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            File dirFile = new File(libraryDirectory + "/" + book.getTitle());
            if (!isInsideLibraryDirectory(dirFile)) {
                Log.w(TAG, "Book directory is outside the library directory, not saved");
                return false;
            }
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            mapper.writeValue(new File(dirFile, "book.json"), book);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Save all books in the Library
     */
    public synchronized boolean saveAllBooks() {
        // Keeps saving after a failure. The result is false if any book failed.
        boolean success = true;
        for (Book book : books) {
            if (!saveBook(book)) {
                success = false;
            }
        }
        return success;
    }


}
