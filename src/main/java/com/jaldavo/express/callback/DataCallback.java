/*
 * Delivers a loaded list of strings through onResult, or signals no data through onEmpty.
 */
package com.jaldavo.express.callback;

import java.util.List;

public interface DataCallback {
    void onResult(List<String> list);

    void onEmpty();
}
