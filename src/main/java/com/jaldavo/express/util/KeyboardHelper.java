/*
 * Hides the soft keyboard for the activity passed to the constructor.
 */
package com.jaldavo.express.util;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
    private Activity activity = null;

    public KeyboardHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uses the decor view's window token, so it works whichever view has focus; "input_method" is
     * the InputMethodManager service name.
     */
    public void hideKeyboard() {
        ((InputMethodManager) this.activity.getSystemService("input_method"))
                .hideSoftInputFromWindow(this.activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
