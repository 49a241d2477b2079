package com.syreto.bookcreator;

import com.syreto.bookcreator.library.Library;

/**
 * The interface to the BookCreator application
 */
public interface BookCreator {

    /**
     * Shared key name for passing a book index between components. Library indexes are not stable:
     * addBook inserts at position 0 and deleteBook shifts later books down one place. An index is
     * therefore only valid until the next change to the library.
     */
    public static final String EXTRA_BOOK_INDEX = "EXTRA_BOOK_INDEX";

    /**
     * Add a new listener to respond to Library and application events
     * @param listener listener to add to notifications
     */
	public void addBookCreatorListener(BookCreatorListener listener);

    /**
     * Create a new book with the supplied title
     * @param title title for the new book
     */
    public void createNewBook(String title);

    /**
     * Get the book library
     * @return the book library
     */
    public Library getLibrary();

    /**
     * Is the application locked for editing?
     * @return true if the application is locked for editing and false otherwise
     */
    public boolean isLockedForEditing();

    /**
     * Has the password been set?
     * @return true if the password has been set and false otherwise
     */
    public boolean passwordIsSet();

    /**
     * Remove previously added listener
     * @param listener listener to remove
     */
	public void removeBookCreatorListener(BookCreatorListener listener);

    /**
     * Set editing locked state
     * @param editingLocked whether editing should be locked or not
     */
    void setLockedForEditing(boolean editingLocked);

    /**
     * Set the password to be used to lock and unlock editing
     * @param pass the password to set
     */
    void setPassword(String pass);

    /**
     * Verify that the supplied password matches the previously created password
     * @param pass the password to verify
     * @return true if the supplied password matches the previously created password and false
     * otherwise
     */
    public boolean verifyPassword(String pass);

}
