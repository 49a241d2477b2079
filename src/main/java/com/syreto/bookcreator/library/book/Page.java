/*
 * Records the file names of a page's picture and sound. Both start as empty strings, not null, so
 * a new Page reads as having neither. The setters store whatever they get and only change the
 * string, never a file on disk.
 */
package com.syreto.bookcreator.library.book;

import java.io.Serializable;

/**
 * A page of a Book: the file names of its picture and its sound, relative to the book's folder.
 * An empty name means the page has none.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imagePath = "";
    private String soundPath = "";

    /**
     * Get the file name of the page's picture
     *
     * @return the picture's file name, or an empty string
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Set the file name of the page's picture
     *
     * @param imagePath the picture's file name
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Get the file name of the page's sound
     *
     * @return the sound's file name, or an empty string
     */
    public String getSoundPath() {
        return soundPath;
    }

    /**
     * Set the file name of the page's sound
     *
     * @param soundPath the sound's file name
     */
    public void setSoundPath(String soundPath) {
        this.soundPath = soundPath;
    }
}
