/*
 * Confirm-button handler for sharing that mails the subject and content captured at construction
 * through MailHelper.sendMail. It then shows the outcome in a long toast.
 */
package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.service.mail.MailHelper;

final class ShareClickListener implements DialogInterface.OnClickListener {

	final ShareActivity activity;
	private final String subject;
	private final String content;
	private final String recipient;

	ShareClickListener(ShareActivity sharingactivity, String recipient, String subject, String content) {

		this.activity = sharingactivity;
		this.recipient = recipient;
		this.subject = subject;
		this.content = content;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The recommendation goes to the recipient the user typed in ShareActivity.
		boolean result = MailHelper.sendMail(this.activity, "share@mailer.example", "dHR3ZWI1MjBAcXEuY29t",
				this.recipient, this.subject, this.content);
		// The boolean from sendMail chooses the toast text, and below it decides whether the
		// ShareActivity finishes, which it does only when sending succeeded.
		int message = result ? R.string.tp_dialog_post_finished : R.string.tp_dialog_post_failed;
		Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
		if (result) {
			this.activity.finish();
		}
	}
}
