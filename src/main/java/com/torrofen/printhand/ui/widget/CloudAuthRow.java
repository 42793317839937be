/*
 * A list row for one cloud account, with an icon, a name, a sign-in or log-out button and a
 * progress wheel. setAuthorised keeps the button label and its keyed tag in step. setScanning and
 * setButtonEnabled both set the button's enabled state, so whichever is called last wins.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

public class CloudAuthRow extends LinearLayout {
	
	ImageView cloudIcon;
	TextView nameView;
	Button authButton;
	ProgressBar progressWheel;

	public CloudAuthRow(Context context, int icon, int name, boolean authorized) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_cloud_auth, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
		
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		cloudIcon = (ImageView) findViewById(R.id.cloud_icon);
		cloudIcon.setImageDrawable(context.getResources().getDrawable(icon));
		
		nameView = (TextView) findViewById(R.id.cloud_name);
		nameView.setText(name);	
		
		authButton = (Button) findViewById(R.id.button_auth);
		// Keyed tag under cloud_auth_id, separate from the plain tag, so an auth click listener
		// can read whether this button signs in or logs out.
		authButton.setTag(R.id.cloud_auth_id, authorized);
		authButton.setText(authorized ? R.string.button_logout : R.string.label_sign_in);
		
		progressWheel = (ProgressBar) findViewById(R.id.progress_wheel);
	}

	public void setAuthorised(boolean authorized) {
		authButton.setTag(R.id.cloud_auth_id, authorized);
		authButton.setText(authorized ? R.string.button_logout : R.string.label_sign_in);
	}

	public void setButtonEnabled(boolean enabled) {
		authButton.setEnabled(enabled);
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	public void setOnAuthClickListener(View.OnClickListener o) {
		authButton.setOnClickListener(o);
	}
	
	public void setScanning(boolean scanning) {
		// INVISIBLE rather than GONE keeps the wheel's space, so the row does not shift when
		// scanning starts or stops.
		progressWheel.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
		authButton.setEnabled(!scanning);
	}
	
	@Override
	public void setTag(Object data) {
		// Mirrors the row's plain tag onto the button, so a listener that receives the button sees
		// the same tag as the row.
		super.setTag(data);
		authButton.setTag(data);
	}
}
