/*
 * An EditText subclass that only adds a constructor passing its Context to EditText.
 */
package com.syreto.bookcreator;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field of the new-book dialog, where the book's title is typed
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }
}
