/*
 * One row per cloud service, holding an icon, a name, a sign-in or logout button and a progress
 * wheel. The button carries the row's tag plus a Boolean stored under cloud_auth_id that records
 * whether the service is authorised. A listener set through setOnAuthClickListener can read both
 * to choose an action, while setScanning shows the wheel and disables the button during work.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;

public class CloudAuthView extends LinearLayout {
	
	ImageView mImageView;
	TextView mName;
	Button mAuthButton;
	ProgressBar mProgress;

	public  CloudAuthView(Context context, int icon_res_id, int text_res_id, boolean authorised) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_cloud_auth, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		mImageView = (ImageView) findViewById(R.id.cloud_icon);
		mImageView.setImageDrawable(context.getResources().getDrawable(icon_res_id));
		mName = (TextView)findViewById(R.id.cloud_name);
		mName.setText(text_res_id);
		mAuthButton = (Button)findViewById(R.id.button_auth);
		// The keyed Boolean and the label are always set together, here and in setAuthorised: true
		// shows the logout label and false shows sign-in.
		mAuthButton.setTag(R.id.cloud_auth_id, authorised);
		mAuthButton.setText(authorised ? R.string.button_logout : R.string.label_sign_in);
		mProgress = (ProgressBar) findViewById(R.id.progress_wheel);
	}
	
	/**
	 * The tag is copied onto the button so a click listener, which receives the button, can
	 * recover the row's tag.
	 */
	public void setTag(Object tag) {
		super.setTag(tag);
		mAuthButton.setTag(tag);
	}
	
	public void setName(String text) {
		mName.setText(text);
	}
	
	public void setAuthorised(boolean authorised) {
		mAuthButton.setTag(R.id.cloud_auth_id, authorised);
		mAuthButton.setText(authorised ? R.string.button_logout : R.string.label_sign_in);
	}
	
	public void setOnAuthClickListener(OnClickListener listener) {
		mAuthButton.setOnClickListener(listener);
	}
	
	public void setScanning(boolean scanning) {
		// INVISIBLE rather than GONE keeps the wheel's space, so the row layout does not shift
		// while scanning toggles.
		mProgress.setVisibility(scanning ? VISIBLE : INVISIBLE);
		mAuthButton.setEnabled(!scanning);
	}
	
	public void setButtonEnabled(boolean enabled) {
		mAuthButton.setEnabled(enabled);
	}

}
