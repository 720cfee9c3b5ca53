/*
 * Routes each message to one of the activity's handler methods by testing its code against
 * families in a fixed order. The first family that matches wins. Codes that match no family are
 * only logged.
 */
package com.norbelia.android.player.app.media;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.index.HistoryManager;
import com.norbelia.android.player.service.cache.ReferenceCache;
import com.norbelia.android.player.ui.TabMenu;
import com.norbelia.android.player.media.TLog;

public class MediaMessageHandler extends Handler {

	final MediaActivity activity;

	public MediaMessageHandler(MediaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		// Media messages are pushed back one minute while the helper reports ready, and go to the
		// activity otherwise. A copy is posted because the original is recycled after
		// handleMessage returns.
		if (MediaActivity.isMediaMessage(message.what)) {
			if (activity.activityHelper.isReady()) {
				TLog.debug("<MediaActivity>", "delay 1 min for myself msg: " + message.what);
				sendMessageDelayed(Message.obtain(message), 60000L);
			} else {
				activity.dispatchMessage(message);
			}
		} else if (TabMenu.isServerError(message.what)) {
			activity.dispatchSettingsMessage(message);
		} else if (CacheIndex.isErrorCode(message.what)) {
			activity.dispatchStatusMessage(message);
		} else if (ReferenceCache.isSuccessCode(message.what)) {
			activity.dispatchIndexMessage(message);
		} else if ((message.what >= 600) && (message.what <= 699)) {
			activity.dispatchMatcherMessage(message);
		} else if (HistoryManager.isErrorCode(message.what)) {
			activity.dispatchHistoryMessage(message);
		} else if (1110 == message.what) {
			activity.handleJsonMessage(message);
		} else {
			TLog.warn("<MediaActivity>", "handle unknown Message: " + message.what);
		}
	}
}
