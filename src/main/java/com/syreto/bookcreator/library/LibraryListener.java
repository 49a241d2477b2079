package com.syreto.bookcreator.library;

import com.syreto.bookcreator.library.book.Book;

/**
 * The <code>LibraryListener</code> interface is used to listen for
 * {@link com.syreto.bookcreator.library.book.Book} changes in the {@link Library}.
 */
public interface LibraryListener {

    /**
     * A {@link Book} has been added to the {@link Library}
     */
    public void onBookAdded(Book book, int index);

    /**
     * A {@link Book} has been deleted from the {@link Library}
     */
    public void onBookDeleted(Book book);

}
