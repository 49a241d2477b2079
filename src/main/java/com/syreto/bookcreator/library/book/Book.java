/*
 * Holds a book's title and its ordered pages as a Serializable bean. The page methods act directly
 * on the one list that getPages also hands out, so a change made through either is seen by both.
 * Indexes follow java.util.List rules.
 */
package com.syreto.bookcreator.library.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Book: a title and its pages. Stored by the Library as book.json in a folder named by the title.
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * Starts empty, so new Book(title) has no pages until addPage is called.
     */
    private List<Page> pages = new ArrayList<Page>();

    /**
     * For Jackson, which fills the fields when a book is loaded
     */
    private Book() {
    }

    /**
     * Create a Book with no pages
     *
     * @param title title of the book
     */
    public Book(String title) {
        this.title = title;
    }

    /**
     * Get the title of the book
     *
     * @return the title of the book
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the pages of the book
     *
     * @return the pages of the book
     */
    public List<Page> getPages() {
        return pages;
    }

    /**
     * Get a page of the book
     *
     * @param index index of the page
     * @return the page at the specified index
     */
    public Page getPage(int index) {
        return pages.get(index);
    }

    /**
     * Add a page at the end of the book
     *
     * @param page page to add
     */
    public void addPage(Page page) {
        pages.add(page);
    }

    /**
     * Add a page at the specified index
     *
     * @param page page to add
     * @param index index for the new page
     */
    public void addPage(Page page, int index) {
        // The index may equal the page count, which appends; later pages shift up by one.
        pages.add(index, page);
    }

    /**
     * Remove a page from the book
     *
     * @param index index of the page to remove
     */
    public void removePage(int index) {
        // Removes by position, not by object; later pages shift down by one.
        pages.remove(index);
    }
}
