/*
 * Lets the user recommend the app by mail to a recipient they enter. After the address passes
 * validation, the rating is mapped to a star string for a subject made of the app name and the
 * stars. The body is a fixed text from resources. A confirmation dialog previews address, subject
 * and body, and its OK button passes all three to ShareClickListener. onRatingChanged keeps the
 * caption and the small rating bar in step with the main bar.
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

public class ShareActivity extends BaseActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	EditText recipientEditText;
	RatingBar ratingBar;
	/**
	 * Only mirrors ratingBar; the subject is built from ratingBar alone.
	 */
	RatingBar smallRatingBar;
	TextView ratingText;
	Button submitButton;
	Button cancelButton;
	

	// ----------------------------------

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must precede setContentView, since features cannot be requested after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.tp_share_activity);

		this.ratingText = (TextView) findViewById(R.id.rating);
		this.recipientEditText = (EditText) this.findViewById(R.id.recipient);
		this.smallRatingBar = (RatingBar) this.findViewById(R.id.small_ratingbar);
		this.ratingBar = (RatingBar) this.findViewById(R.id.ratingbar1);
		this.ratingBar.setOnRatingBarChangeListener(this);
		// Uses the submit_feedback and cancel_feedback ids, so tp_share_activity has to define its
		// buttons under those ids.
		this.submitButton = (Button) this.findViewById(R.id.submit_feedback);
		this.submitButton.setOnClickListener(this);
		this.cancelButton = (Button) this.findViewById(R.id.cancel_feedback);
		this.cancelButton.setOnClickListener(this);
		
		// defaults
		int numStars = this.ratingBar.getNumStars();
		// Starts the caption at the full star count, e.g. 5.0 of 5.0 for five stars.
		this.ratingText.setText(this.getString(R.string.tp_dialog_rating, (float)numStars, (float)numStars));
	}

	@Override
	public void onClick(View v) {
		TLog.debug("<ShareActivity>", "onClick()............");
		if (this.submitButton == v) {
			String address = this.recipientEditText.getText().toString().trim();
			// Here the address checked is the recipient's; an invalid one shows a short toast and
			// stops before the dialog.
			if (MailMessage.isValidEmail(address) == false) {
				TLog.warn("<ShareActivity>", "address is null or illegal");
				Toast.makeText(this, R.string.tp_notify_failed_no_eligible_address, Toast.LENGTH_SHORT).show();
				return;
			}
			
			float rating = this.ratingBar.getRating();
			int numStars = this.ratingBar.getNumStars();
			// Clamps the rating into 0..numStars before it is rounded into an index.
			if (rating > numStars) {
				rating = numStars;
			}
			if (rating < 0)
				rating = 0;
			
			String[] ratings = new String[] {
					"\u2606\u2606\u2606\u2606\u2606", "\u2605\u2606\u2606\u2606\u2606", "\u2605\u2605\u2606\u2606\u2606",
					"\u2605\u2605\u2605\u2606\u2606", "\u2605\u2605\u2605\u2605\u2606", "\u2605\u2605\u2605\u2605\u2605" };
			String stars = "";
			// The rounded rating selects the entry, e.g. 1.5 rounds to 2 and picks entry 2.
			// Ratings rounding to 5 or more share the last entry, so the table bound holds for any
			// star count.
			if (Math.round(rating) < ratings.length - 1)
				stars = ratings[Math.round(rating)];
			else
				stars = ratings[ratings.length - 1];
			
			// 推荐邮件的主题，主题格式: 应用名称 (推荐评分)
			String subject = this.getString(R.string.tp_app_name) + " (" + stars + ")";
			// 推荐邮件的正文内容
			String body = this.getString(R.string.tp_share_email_body);

			// The preview format takes the address and the subject with the body; the OK listener
			// gets address, subject and body, and cancel only closes the dialog.
			new AlertDialog.Builder(this)
				.setTitle(R.string.tp_menu_share)
				.setIcon(R.drawable.tp_ic_menu_share)
				.setMessage(this.getString(R.string.tp_dialog_post_share, address, subject + "\n\n" + body))
				.setPositiveButton(R.string.tp_dialog_ok, new ShareClickListener(this, address, subject, body))
				.setNegativeButton(R.string.tp_dialog_cancel, null)
				.show();
		} else if (this.cancelButton == v) {
			// Cancel finishes without sending.
			this.finish();
		}
		
		return;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		int numStars = ratingBar.getNumStars();
		this.ratingText.setText(this.getString(R.string.tp_dialog_rating, rating, (float)numStars));
		
		// The small bar is updated only when its rating or step size differs from the main bar's.
		if (this.smallRatingBar.getRating() != rating)
			this.smallRatingBar.setRating(rating);
		float engineStepSize = ratingBar.getStepSize();
		if (this.smallRatingBar.getStepSize() != engineStepSize)
			this.smallRatingBar.setStepSize(engineStepSize);
	}
}
