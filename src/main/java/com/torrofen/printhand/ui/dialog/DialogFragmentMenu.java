/*
 * Shows a drop-down style menu list in a dialog at a given screen position. newInstance picks the
 * concrete subclass by type and stores the type, position and screen width in the arguments.
 * onCreateView inflates the list layout, plays the enter animation and places the list through
 * setPosition. A tap on the root view, the Back key, or a configuration change reaching this
 * fragment closes it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Utils;

public class DialogFragmentMenu extends DialogFragment {

	public static final int TYPE_MORE = 0;
	public static final int TYPE_PRINTERS = 1;

	protected View root;
	protected ListView list;
	protected BaseAdapter adapter;

	protected int x, y, screenWidth;

	public static DialogFragmentMenu newInstance(int type, int x, int y, int screenWidth) {
		DialogFragmentMenu f;
		// Any type other than TYPE_PRINTERS, unknown values included, gives the "more" menu.
		switch (type) {
		case TYPE_PRINTERS:
			f = new DialogFragmentMenuPrinters();
			break;
		default:
			f = new DialogFragmentMenuMore();
		}
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("x", x);
		args.putInt("y", y);
		args.putInt("screen_width", screenWidth);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();

		root = inflater.inflate(R.layout.actionbar_dialog, null);

		list = (ListView) root.findViewById(android.R.id.list);

		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		list.startAnimation(getAnimationEnter());
		
		setPosition(bundle.getInt("x"), bundle.getInt("y"), bundle.getInt("screen_width"));

		return root;
	}
	
	protected Animation getAnimationEnter() {
		return AnimationUtils.loadAnimation(getActivity(), R.anim.actionbar_dialog_enter);
	}
	
	protected Animation getAnimationExit() {
		return AnimationUtils.loadAnimation(getActivity(), R.anim.actionbar_dialog_exit);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		// Only a fresh creation gets the Theme_SemiDialog dialog with its own Back handling; after
		// a restore the framework's default dialog is used.
		if (savedInstanceState == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_SemiDialog) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					boolean result;
					switch (keyCode) {
					// Back closes the dialog and reports the key as handled; every other key goes
					// to the default handling.
					case KeyEvent.KEYCODE_BACK:
						dismiss();
						result = true;
						break;
					default:
						result = super.onKeyDown(keyCode, event);
					}
					return result;
				}
			};
		} else {
			dialog = super.onCreateDialog(savedInstanceState);
		}
		return dialog;
	}

	/**
	 * The left margin is x moved 8 dp left. If the list would then reach more than 6 dp past
	 * screenWidth, it is pinned so that its right edge sits 6 dp beyond the screen. For example,
	 * at 1 dp = 1 px with x 300, width 200 and screen 480, the margin is 292; 492 > 486, so the
	 * margin becomes 286. params.width must be a pixel width and the list's params must be
	 * LinearLayout params.
	 */
	public void setPosition(int x, int y, int screenWidth) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();

		int leftMargin = x - Utils.getDIP(8);
		if ((leftMargin + params.width) > (screenWidth + Utils.getDIP(6))) {
			params.leftMargin = screenWidth - params.width + Utils.getDIP(6);
		} else {
			params.leftMargin = leftMargin;
		}
		params.topMargin = y;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any exception from dismiss is ignored, so a configuration change closes the menu without
		// failing.
		try {
			dismiss();
		} catch (Exception e) {
		}
	}

}
