/*
 * Collects a fault report from a form with a sender address, a description and a severity rating,
 * then builds a mail subject and body from them plus device information. The body is not sent
 * directly: a confirmation dialog previews it first, and its OK button hands both strings to
 * FaultReportSubmitListener. onCreate finds the views and registers this activity as click and
 * rating listener. onRatingChanged keeps the caption and the small rating bar in step with the
 * main bar. onClick validates the input, formats the report and shows the dialog, or finishes on
 * cancel.
 */
package com.norbelia.android.player.app.misc;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelia.android.player.app.BaseActivity;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.service.mail.MailMessage;

public class FaultReportActivity extends BaseActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	EditText senderEditText;
	EditText mailBodyEditText;
	RatingBar ratingBar;
	/**
	 * Only mirrors ratingBar; onRatingChanged writes it, and the report itself is built from
	 * ratingBar alone.
	 */
	RatingBar smallRatingBar;
	TextView ratingText;
	Button submitButton;
	Button cancelButton;
	

	// ----------------------------------

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.tp_fault_report_activity);

		this.ratingText = (TextView) findViewById(R.id.rating);
		this.senderEditText = (EditText) this.findViewById(R.id.sender);
		this.mailBodyEditText = (EditText) this.findViewById(R.id.mailbody);
		this.smallRatingBar = (RatingBar) this.findViewById(R.id.small_ratingbar);
		this.ratingBar = (RatingBar) this.findViewById(R.id.ratingbar1);
		this.ratingBar.setOnRatingBarChangeListener(this);
		this.submitButton = (Button) this.findViewById(R.id.submit_fault_report);
		this.submitButton.setOnClickListener(this);
		this.cancelButton = (Button) this.findViewById(R.id.cancel_fault_report);
		this.cancelButton.setOnClickListener(this);
		
		// defaults
		int numStars = this.ratingBar.getNumStars();
		// Initial caption before any rating change passes half the star count as the value and the
		// count as the maximum. For example, 5 stars gives 2.5 and 5.0; the cast comes before the
		// division, so 5/2 is not truncated to 2.
		this.ratingText.setText(this.getString(R.string.tp_dialog_severity, (float)numStars/2, (float)numStars));
	}

	@Override
	public void onClick(View v) {
		TLog.debug("<FaultReportActivity>", "onClick()............");
		// The clicked view is compared by identity with the stored buttons; any other view falls
		// through to the final return without effect.
		if (this.submitButton == v) {
			String address = this.senderEditText.getText().toString().trim();
			// The trimmed address must pass MailMessage.isValidEmail, otherwise a short toast is
			// shown and the method stops before any report is built.
			if (MailMessage.isValidEmail(address) == false) {
				TLog.warn("<FaultReportActivity>", "address is null or illegal");
				Toast.makeText(this, R.string.tp_notify_failed_no_eligible_address, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// trim() turns a description of only spaces into an empty string, which is rejected
			// here with the hint toast.
			String mailbody = this.mailBodyEditText.getText().toString().trim();
			if (mailbody == null || "".equals(mailbody)) {
				TLog.warn("<FaultReportActivity>", "no description");
				Toast.makeText(this, R.string.tp_hint_mailbody_edit_fault_report, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Subject summary: descriptions longer than 32 characters keep their first 32 plus
			// "... ". For example, a 40-character text keeps 32; the full text still goes into the
			// body.
			String summary = mailbody;
			if (summary.length() > 32) {
				summary = summary.substring(0, 32) + "... ";
			}
			
			float rating = this.ratingBar.getRating();
			int numStars = this.ratingBar.getNumStars();
			// Clamps the rating into 0..numStars before it is rounded into an index of the
			// six-entry table below.
			if (rating > numStars) {
				rating = numStars;
			}
			if (rating < 0)
				rating = 0;
			// display ratings
			String[] ratings = new String[] {
					"\u2606\u2606\u2606\u2606\u2606", "\u2605\u2606\u2606\u2606\u2606", "\u2605\u2605\u2606\u2606\u2606",
					"\u2605\u2605\u2605\u2606\u2606", "\u2605\u2605\u2605\u2605\u2606", "\u2605\u2605\u2605\u2605\u2605" };
			// Selects the table entry at the rounded rating, e.g. 2.5 rounds to 3 and picks entry
			// 3. Any rounded value of 5 or more takes the last entry, so a bar with more stars
			// cannot index past the table.
			String severity = "";
			if (Math.round(rating) < ratings.length - 1)
				severity = ratings[Math.round(rating)];
			else
				severity = ratings[ratings.length - 1];
			
			// 发送故障报告的主题，主题格式: [故障报告] (故障级别) - 用户E-Mail地址, (故障描述的摘要), (设备信息)
			String subject = this.getString(R.string.tp_email_subject_fault_report) + " (" + severity + ")" + " - " + address + ", " + summary + ", " + DeviceCompat.getDeviceInfo();
			// 发送故障报告的正文内容
			String body = DeviceCompat.buildCompatibilityReport(mailbody);
			// The body comes from DeviceCompat.buildCompatibilityReport given the untruncated
			// description, and is logged at warn level whenever it is non-empty.
			if (body != null && body.length() > 0)
				TLog.warn("<FaultReportActivity>", body);

			// Nothing is sent until the user confirms; the cancel button has no listener and only
			// closes the dialog, leaving the form as it was.
			new AlertDialog.Builder(this)
				.setTitle(R.string.tp_menu_fault_report)
				.setIcon(R.drawable.tp_ic_menu_diagnose)
				.setMessage(this.getString(R.string.tp_dialog_post_fault_report, subject + "\n\n" + body))
				.setPositiveButton(R.string.tp_dialog_ok, new FaultReportSubmitListener(this, subject, body))
				.setNegativeButton(R.string.tp_dialog_cancel, null)
				.show();
		} else if (this.cancelButton == v) {
			// Cancel closes the activity without sending anything.
			this.finish();
		}
		
		return;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		int numStars = ratingBar.getNumStars();
		// Caption shows the new rating against the star count, in the same float pair format used
		// by onCreate.
		this.ratingText.setText(this.getString(R.string.tp_dialog_severity, rating, (float)numStars));
		
		// Rating and step size are copied to the small bar only when they differ from its current
		// values.
		if (this.smallRatingBar.getRating() != rating)
			this.smallRatingBar.setRating(rating);
		float engineStepSize = ratingBar.getStepSize();
		if (this.smallRatingBar.getStepSize() != engineStepSize)
			this.smallRatingBar.setStepSize(engineStepSize);
	}
}
