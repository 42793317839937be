/*
 * A checkable dashboard or toolbar button whose layout and backgrounds come from static tables
 * keyed by a type string, with the null key giving the default look. The constructor resolves the
 * normal and checked backgrounds and text colours once for the current theme, and setChecked then
 * only swaps between those cached values. An order number, set only through the five-argument
 * constructor, lets buttons be sorted with compareTo. Every layout used must contain an item_text
 * view, because the constructor, setChecked and setText all write to it without a null check.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.MapFactory;

import java.util.Map;

public class DashboardButton extends LinearLayout implements Checkable, Comparable<DashboardButton> {

	/**
	 * A type must be null or one of the keys put in the block below; any other type gets null from
	 * these lookups, and null cannot be unboxed to a resource id.
	 */
	public static final Map<String, Integer> layoutIds = MapFactory.newMap();
	public static final Map<String, Integer> bgIds = MapFactory.newMap();
	public static final Map<String, Integer> bgDarkIds = MapFactory.newMap();
	public static final Map<String, Integer> checkedBgIds = MapFactory.newMap();
	public static final Map<String, Integer> checkedBgDarkIds = MapFactory.newMap();

	static {
		layoutIds.put(null, R.layout.dashboard_button);
		layoutIds.put("printer_dashboard", R.layout.printer_dashboard_button);
		layoutIds.put("files_device", R.layout.files_toolbar_button);
		layoutIds.put("settings", R.layout.settings_dashboard_button);
		
		bgIds.put(null, R.drawable.dashboard_button_bg);
		bgIds.put("printer_dashboard", R.drawable.dashboard_button_bg);
		bgIds.put("files_device", R.drawable.files_toolbar_device_button_bg);
		bgIds.put("settings", R.drawable.dashboard_button_bg);
		
		bgDarkIds.put(null, R.drawable.dashboard_button_bg_dark);
		bgDarkIds.put("printer_dashboard", R.drawable.dashboard_button_bg_dark);
		bgDarkIds.put("files_device", R.drawable.files_toolbar_device_button_bg_dark);
		bgDarkIds.put("settings", R.drawable.dashboard_button_bg_dark);
		
		checkedBgIds.put(null, R.drawable.dashboard_button_checked_bg);
		checkedBgIds.put("printer_dashboard", R.drawable.dashboard_button_checked_bg);
		checkedBgIds.put("files_device", R.drawable.files_toolbar_device_button_checked_bg);
		checkedBgIds.put("settings", R.drawable.dashboard_button_checked_bg);
		
		checkedBgDarkIds.put(null, R.drawable.dashboard_button_checked_bg_dark);
		checkedBgDarkIds.put("printer_dashboard", R.drawable.dashboard_button_checked_bg_dark);
		checkedBgDarkIds.put("files_device", R.drawable.files_toolbar_device_button_checked_bg_dark);
		checkedBgDarkIds.put("settings", R.drawable.dashboard_button_checked_bg_dark);
	}
	
	/**
	 * Sort key for compareTo; it stays 0 when the four-argument constructor is used.
	 */
	private int order;
	private Drawable normalBackground, checkedBackground, icon;
	private ColorStateList normalTextColor, checkedTextColor;
	private String text, type;
	protected boolean checked;
	
	public DashboardButton(Context context, int iconRes, String text, String type, int order) {
		this(context, iconRes, text, type);
		this.order = order;
	}
	
	public DashboardButton(Context context, int iconRes, String text, String type) {
		super(context);
		Resources res = getResources();
		
		setFocusable(true);
		setGravity(Gravity.CENTER_VERTICAL);
		
		normalTextColor = res.getColorStateList(PrintHand.darkTheme ? R.color.button_color_dark : R.color.button_color);
		// Checked buttons use white text whichever theme is active.
		checkedTextColor = res.getColorStateList(R.color.solid_white);
		
		this.type = type;
		// A zero iconRes means no icon is set, so item_icon keeps whatever its layout gives it.
		if (iconRes != 0) {
			icon = res.getDrawable(iconRes);
		}		
		this.text = text;
		normalBackground = res.getDrawable((PrintHand.darkTheme ? bgDarkIds : bgIds).get(this.type));
		checkedBackground = res.getDrawable((PrintHand.darkTheme ? checkedBgDarkIds : checkedBgIds).get(this.type));

		setBackgroundDrawable(normalBackground);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutIds.get(this.type), this);
		
		if (icon != null) {
			((ImageView) findViewById(R.id.item_icon)).setImageDrawable(icon);
		}
		if (this.text != null) {
			((TextView) findViewById(R.id.item_text)).setText(this.text);
		}
		((TextView) findViewById(R.id.item_text)).setTextColor(normalTextColor);
		
		// Only the default (null type) layout gets the extra arrow, and only in branded or
		// private-label builds; a layout without an item_arrow view is skipped.
		if ((CampaignUtils.isBrandedBuild() || CampaignUtils.isPrivateLabelBuild()) && this.type == null) {
			View arrow = findViewById(R.id.item_arrow);
			if (arrow != null) {
				arrow.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public int compareTo(DashboardButton button) {
		// Ascending by order: a button with order 2 compared to one with order 5 gives -3, so the
		// first one sorts earlier.
		return this.order - button.order;
	}
	
	public ImageView getImageView() {
		return (ImageView) findViewById(R.id.item_icon);
	}

	public String getText() {
		return text;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	public void setBitmapIcon(Bitmap bitmap) {
		((ImageView) findViewById(R.id.item_icon)).setImageBitmap(bitmap);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Uses the backgrounds resolved in the constructor, so a theme change after construction
		// does not reach an existing button.
		setBackgroundDrawable(checked ? checkedBackground : normalBackground);
		((TextView) findViewById(R.id.item_text)).setTextColor(checked ? checkedTextColor : normalTextColor);
	}

	public void setText(String text) {
		this.text = text;
		((TextView) findViewById(R.id.item_text)).setText(this.text);
		findViewById(R.id.item_text).invalidate();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
