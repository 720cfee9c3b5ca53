package com.norbelia.android.player.app.media;

import android.app.Activity;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norbelia.android.player.app.R;

/**
 * Plays the video of the intent's data. At the end the screen closes, unless the intent's
 * finishOnCompletion extra is false.
 */
public class MovieView extends Activity {

    boolean finishOnDismiss;

    private MovieDismissTask control;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tp_movie_view);
        finishOnDismiss = getIntent().getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        control = new MovieDismissTask(this, findViewById(R.id.movie_view_root), this, getIntent().getData());
    }
}
