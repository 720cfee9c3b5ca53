/*
 * Reruns the activity's search from each edit of the search box, but only when a search model
 * exists and the new text differs from the model's stored filter.
 */
package com.norbelia.android.player.app.media;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Runs the search again whenever the text of the search box differs from the current filter.
 */
final class SearchTextWatcher implements TextWatcher {

    SearchTextWatcher(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String filter = editable.toString();
        // The comparison with getFilter() means an edit that leaves the text equal to the stored
        // filter starts no search; retyping "abc" over a stored "abc" is one such case.
        if (null != activity.searchModel && !filter.equals(activity.searchModel.getFilter())) {
            activity.searchModel.setFilter(filter);
            activity.doSearch();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    final MediaActivity activity;
}
