/*
 * Handles the OK button of the fault report dialog by sending the subject and body captured at
 * construction through MailHelper.sendMail. It then shows a long toast reporting success or
 * failure. The owning FaultReportActivity is finished only when sending succeeds, so after a
 * failure the form stays open with its input for another try.
 */
package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.service.mail.MailHelper;

final class FaultReportSubmitListener implements DialogInterface.OnClickListener {
	private final String subject;
	private final String body;
	final FaultReportActivity activity;
	FaultReportSubmitListener(FaultReportActivity activity, String subject, String body) {
		this.activity = activity;
		this.subject = subject;
		this.body = body;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		boolean ret = false;
		ret = MailHelper.sendMail(this.activity, "fault.sender@mail.example", "dHR3ZWI1MjBAcXEuY29t", "service@vendor.example", this.subject, this.body);
		int messageId = ret ? R.string.tp_dialog_post_finished : R.string.tp_dialog_post_failed;
		Toast.makeText(this.activity, messageId, Toast.LENGTH_LONG).show();
		if (ret)
			this.activity.finish();  // 提交成功，退出该Activity
	}
}
