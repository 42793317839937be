/*
 * Shows a list in a semi-transparent dialog that plays an enter animation when created and an exit
 * animation before it is dismissed. Tapping outside the list, pressing back and choosing an item
 * all close it through hide(). Choosing an item first reports its position to the
 * OnFinishListener. init() looks up the views, so it must run after setContentView, and hide()
 * needs the listView that init() sets.
 */
package com.torrofen.printhand.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrofen.printhand.dev.R;

public class ActionBarDialog extends Dialog {

	public ListView listView;
	public View root;
	
	/**
	 * Optional: when null, an item click only closes the dialog.
	 */
	private OnFinishListener onFinishListener;
	
	public ActionBarDialog(Context context) {
		super(context, R.style.Theme_SemiDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionbar_dialog);
		init();
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		onFinishListener = listener;
	}
	
	public void init() {
		root = findViewById(R.id.root);
		// Tapping outside the list closes the dialog
		root.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				hide();
			}
			
		});
		listView = (ListView)findViewById(android.R.id.list);
		
		listView.startAnimation(getAnimationEnter());
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener runs before the exit animation starts, while the list is still on
				// screen.
				if (onFinishListener != null) onFinishListener.onFinish(position);
				hide();
			}
		});
				
	}
	
	/**
	 * Replaces Dialog.hide so the dialog is dismissed, not just hidden, and only once the exit
	 * animation ends.
	 */
	@Override
	public void hide() {
		// Play the exit animation, then dismiss
		Animation animEx = getAnimationExit();
		animEx.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
		listView.startAnimation(animEx);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
			hide();
			// Consuming back stops Dialog's default handling from closing it without the exit
			// animation.
			return true;
			
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Each call loads a new Animation, so hide() never reuses a listener set on an earlier
	 * instance.
	 */
	protected Animation getAnimationEnter() {
		return AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_dialog_enter);
	}

	protected Animation getAnimationExit() {
		return AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_dialog_exit);
	}
	
	public interface OnFinishListener {
		public void onFinish(int position);
	}
	
}
