/*
 * Movie control that, on playback completion, closes the owning movie view only when the view's
 * finishOnDismiss flag is set. Otherwise completion does nothing here.
 */
package com.norbelia.android.player.app.media;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.video.control.MovieViewControl;

final class MovieDismissTask extends MovieViewControl {

	final MovieView movieView;

	MovieDismissTask(MovieView movieView, View root,
			Context context, Uri uri) {
		super(root, context, uri);
		this.movieView = movieView;
	}

	@Override
	public final void onCompletion() {
		if (movieView.finishOnDismiss) {
			movieView.finish();
		}
	}
}
