/*
 * Collects user feedback: a sender address, a description and a rating, turned into a mail subject
 * and body. The subject holds the rating stars, the address and an excerpt of at most 128
 * characters. The body is the full description after a summary label. onCreate wires the views,
 * onRatingChanged keeps caption and small bar in step, and onClick validates input, then shows a
 * confirmation dialog whose OK button passes subject and body to FeedbackSubmitListener.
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
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.service.mail.MailMessage;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	EditText senderEditText;
	EditText mailBodyEditText;
	RatingBar ratingBar;
	/**
	 * Only mirrors ratingBar; the feedback mail is built from ratingBar alone.
	 */
	RatingBar smallRatingBar;
	TextView ratingText;
	Button submitButton;
	Button cancelButton;
	

	// ----------------------------------

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must run before setContentView, since window features cannot be requested once content
		// exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.tp_feedback_activity);

		this.ratingText = (TextView) findViewById(R.id.rating);
		this.senderEditText = (EditText) this.findViewById(R.id.sender);
		this.mailBodyEditText = (EditText) this.findViewById(R.id.mailbody);
		this.smallRatingBar = (RatingBar) this.findViewById(R.id.small_ratingbar);
		this.ratingBar = (RatingBar) this.findViewById(R.id.ratingbar1);
		this.ratingBar.setOnRatingBarChangeListener(this);
		this.submitButton = (Button) this.findViewById(R.id.submit_feedback);
		this.submitButton.setOnClickListener(this);
		this.cancelButton = (Button) this.findViewById(R.id.cancel_feedback);
		this.cancelButton.setOnClickListener(this);
		
		// defaults
		int numStars = this.ratingBar.getNumStars();
		// Initial caption shows the full star count as both value and maximum, e.g. 5.0 of 5.0 for
		// a five-star bar.
		this.ratingText.setText(this.getString(R.string.tp_dialog_rating, (float)numStars, (float)numStars));
	}

	@Override
	public void onClick(View v) {
		TLog.debug("<FeedbackActivity>", "onClick()............");
		if (this.submitButton == v) {
			String address = this.senderEditText.getText().toString().trim();
			// The trimmed address must pass MailMessage.isValidEmail; otherwise a short toast
			// explains it and nothing further happens.
			if (MailMessage.isValidEmail(address) == false) {
				TLog.warn("<FeedbackActivity>", "address is null or illegal");
				Toast.makeText(this, R.string.tp_notify_failed_no_eligible_address, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String mailbody = this.mailBodyEditText.getText().toString().trim();
			// A description of only whitespace is empty after trim and is rejected with the hint
			// toast.
			if (mailbody == null || mailbody.length() == 0) {
				TLog.warn("<FeedbackActivity>", "no description");
				Toast.makeText(this, R.string.tp_hint_mailbody_edit_feedback, Toast.LENGTH_SHORT).show();
				return;
			}
			
			float rating = this.ratingBar.getRating();
			int numStars = this.ratingBar.getNumStars();
			// Keeps the rating within 0..numStars before it is rounded into a table index.
			if (rating > numStars) {
				rating = numStars;
			}
			if (rating < 0)
				rating = 0;
			
			String[] ratings = new String[] {
					"\u2606\u2606\u2606\u2606\u2606", "\u2605\u2606\u2606\u2606\u2606", "\u2605\u2605\u2606\u2606\u2606",
					"\u2605\u2605\u2605\u2606\u2606", "\u2605\u2605\u2605\u2605\u2606", "\u2605\u2605\u2605\u2605\u2605" };
			String stars = "";
			// Rounded rating picks the entry, e.g. 3.5 rounds to 4 and selects entry 4. Values
			// rounding to 5 or more all take the last entry, so the six-entry table is never
			// overrun.
			if (Math.round(rating) < ratings.length - 1)
				stars = ratings[Math.round(rating)];
			else
				stars = ratings[ratings.length - 1];
			
			// Excerpt for the subject only: texts over 128 characters keep their first 128 plus
			// "... ". For example, a 200-character text is cut, while messageBody keeps it whole.
			String body = mailbody;
			if (body.length() > 128) {
				body = body.substring(0, 128) + "... ";
			}
			// 发送意见反馈的主题，主题格式: [意见反馈] (意见评分) - 用户E-Mail地址, (意见摘要)
			String subject = this.getString(R.string.tp_email_subject_feedback) + " (" + stars + ")" + " - " + address + ", " + body;
			// 发送意见反馈的正文内容
			String messageBody = this.getString(R.string.tp_email_body_summary) + ": " + mailbody + "";

			// The dialog previews just the subject; the OK listener receives both subject and
			// messageBody, and cancel only closes the dialog.
			new AlertDialog.Builder(this)
				.setTitle(R.string.tp_menu_feedback)
				.setIcon(R.drawable.tp_ic_menu_feedback)
				.setMessage(this.getString(R.string.tp_dialog_post_feedback, subject))
				.setPositiveButton(R.string.tp_dialog_ok, new FeedbackSubmitListener(this, subject, messageBody))
				.setNegativeButton(R.string.tp_dialog_cancel, null)
				.show();
		} else if (this.cancelButton == v) {
			// Cancel ends the activity without sending.
			this.finish();
		}
		
		return;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		int numStars = ratingBar.getNumStars();
		// Same float pair format as the initial caption: current rating, then the star count.
		this.ratingText.setText(this.getString(R.string.tp_dialog_rating, rating, (float)numStars));
		
		// Setters on the small bar run only when its rating or step size differs from the main
		// bar's.
		if (this.smallRatingBar.getRating() != rating)
			this.smallRatingBar.setRating(rating);
		float engineStepSize = ratingBar.getStepSize();
		if (this.smallRatingBar.getStepSize() != engineStepSize)
			this.smallRatingBar.setStepSize(engineStepSize);
	}
}
