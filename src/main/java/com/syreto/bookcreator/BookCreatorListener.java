package com.syreto.bookcreator;

/**
 * Interface to listen for Library and application events
 */
public interface BookCreatorListener {

    /**
     * Event notification method triggered by a new Library
     */
	public void onLibraryCreated();
}
