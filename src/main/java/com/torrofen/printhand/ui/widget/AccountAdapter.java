package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The account picker's rows: one per account name, the last row being the "add account" entry.
 * When accounts can be removed, each account row has a delete button that sends message 4 to the
 * handler with the row's position in arg1; the last row never has one.
 */
public class AccountAdapter extends BaseAdapter {

	public static final int MESSAGE_DELETE_ACCOUNT = 4;

	private final Context context;
	private final List<String> items;
	private final Handler handler;
	private final boolean removable;

	public AccountAdapter(Context context, List<String> items) {
		this(context, items, null, false);
	}

	public AccountAdapter(Context context, List<String> items, Handler handler, boolean removable) {
		this.context = context;
		this.items = items;
		this.handler = handler;
		this.removable = removable;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		TextView name;
		ImageButton delete;
		if (convertView == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// 12 dp in pixels; for example, density 2.0 gives 24 px.
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			row.setPadding(padding, padding, padding, padding);
			name = new TextView(context);
			name.setTextSize(16);
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			delete = new ImageButton(context);
			delete.setImageResource(android.R.drawable.ic_menu_delete);
			delete.setBackgroundColor(Color.TRANSPARENT);
			// Not focusable, so the ListView still gets item clicks on the row.
			delete.setFocusable(false);
			row.addView(delete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			row = (LinearLayout) convertView;
		}
		// Children are read by index in the order built above: 0 is the name, 1 the delete button.
		name = (TextView) row.getChildAt(0);
		delete = (ImageButton) row.getChildAt(1);
		name.setText(items.get(position));
		// The last row is the add entry; with a single item, no row shows a delete button.
		boolean isAccount = position < items.size() - 1;
		delete.setVisibility(removable && handler != null && isAccount ? View.VISIBLE : View.GONE);
		// Set on every bind because a recycled row would otherwise report the position it had
		// before.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.obtainMessage(MESSAGE_DELETE_ACCOUNT, position, 0).sendToTarget();
			}
		});
		return row;
	}
}
