/*
 * A checkable themed button whose layout and backgrounds are picked by a type string looked up in
 * the static maps, with separate light, dark, checked and unchecked variants. Either the XML
 * constructor, which reads type, icon and text from styled attributes, or the programmatic one
 * resolves two backgrounds and two text colours once. It then inflates the type's layout into
 * itself and fills item_icon and item_text. setChecked swaps between those stored pairs, and
 * compareTo orders buttons by the location passed to the five-argument constructor.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Maps;

import java.util.Map;

public class CheckableLinearLayout extends LinearLayout implements Checkable, Comparable<CheckableLinearLayout> {
	
	public static final String PRINTER_DASHBOARD = "printer_dashboard";
	public static final String FILES_DEVICE = "files_device";
	public static final String SETTINGS = "settings";
	public static final String OPTION = "option";
	
	/**
	 * The null key holds the default button, whose layout and backgrounds OPTION shares; a type
	 * missing from these maps yields a null resource id and unboxing it throws.
	 */
	public static final Map<String, Integer> LAYOUTS = Maps.newHashMap();
	static {
		LAYOUTS.put(null, R.layout.dashboard_button);
		LAYOUTS.put(PRINTER_DASHBOARD, R.layout.printer_dashboard_button);
		LAYOUTS.put(FILES_DEVICE, R.layout.files_toolbar_button);
		LAYOUTS.put(SETTINGS, R.layout.settings_dashboard_button);
		LAYOUTS.put(OPTION, R.layout.dashboard_button);
	} 
	public static final Map<String, Integer> BACKGROUNDS = Maps.newHashMap();
	static {
		BACKGROUNDS.put(null, R.drawable.dashboard_button_bg);
		BACKGROUNDS.put(PRINTER_DASHBOARD, R.drawable.dashboard_button_bg);
		BACKGROUNDS.put(FILES_DEVICE, R.drawable.files_toolbar_device_button_bg);
		BACKGROUNDS.put(SETTINGS, R.drawable.dashboard_button_bg);
		BACKGROUNDS.put(OPTION, R.drawable.dashboard_button_bg);
	} 
	public static final Map<String, Integer> BACKGROUNDS_DARK = Maps.newHashMap();
	static {
		BACKGROUNDS_DARK.put(null, R.drawable.dashboard_button_bg_dark);
		BACKGROUNDS_DARK.put(PRINTER_DASHBOARD, R.drawable.dashboard_button_bg_dark);
		BACKGROUNDS_DARK.put(FILES_DEVICE, R.drawable.files_toolbar_device_button_bg_dark);
		BACKGROUNDS_DARK.put(SETTINGS, R.drawable.dashboard_button_bg_dark);
		BACKGROUNDS_DARK.put(OPTION, R.drawable.dashboard_button_bg_dark);
	} 
	public static final Map<String, Integer> BACKGROUNDS_CHECKED = Maps.newHashMap();
	static {
		BACKGROUNDS_CHECKED.put(null, R.drawable.dashboard_button_checked_bg);
		BACKGROUNDS_CHECKED.put(PRINTER_DASHBOARD, R.drawable.dashboard_button_checked_bg);
		BACKGROUNDS_CHECKED.put(FILES_DEVICE, R.drawable.files_toolbar_device_button_checked_bg);
		BACKGROUNDS_CHECKED.put(SETTINGS, R.drawable.dashboard_button_checked_bg);
		BACKGROUNDS_CHECKED.put(OPTION, R.drawable.dashboard_button_checked_bg);
	} 
	public static final Map<String, Integer> BACKGROUNDS_CHECKED_DARK = Maps.newHashMap();
	static {
		BACKGROUNDS_CHECKED_DARK.put(null, R.drawable.dashboard_button_checked_bg_dark);
		BACKGROUNDS_CHECKED_DARK.put(PRINTER_DASHBOARD, R.drawable.dashboard_button_checked_bg_dark);
		BACKGROUNDS_CHECKED_DARK.put(FILES_DEVICE, R.drawable.files_toolbar_device_button_checked_bg_dark);
		BACKGROUNDS_CHECKED_DARK.put(SETTINGS, R.drawable.dashboard_button_checked_bg_dark);
		BACKGROUNDS_CHECKED_DARK.put(OPTION, R.drawable.dashboard_button_checked_bg_dark);
	}

	private Drawable mIcon;
	private String mText;
	protected boolean mChecked;
	/**
	 * The backgrounds and text colours are resolved from PrintHand.isBlackTheme only at
	 * construction, so a later theme change does not reach buttons that already exist.
	 */
	private Drawable bg;
	private Drawable checked_bg;
	private ColorStateList text_color;
	private ColorStateList checked_text_color;
	private String mType;

	/**
	 * This is the sort key for compareTo and stays 0 unless the five-argument constructor sets it.
	 */
	private int location;
	
	/**
	 * This constructor inflates no layout and leaves the backgrounds, colours and type null.
	 */
	public CheckableLinearLayout(Context context) {
		super(context);
	}
	
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		// Indices 0, 1 and 2 follow the attribute order in R.styleable.CheckableLinearLayout and
		// give the type, the icon and the text.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableLinearLayout, 0, 0);
		// When the type attribute is absent this is null, which selects the default entries in
		// every map.
		mType = (String)a.getString(0);
		mIcon = a.getDrawable(1);
		mText = a.getString(2);
		Resources res = getResources();
		// The normal text colour follows the theme, while the checked text colour is always solid
		// white.
		text_color = res.getColorStateList(PrintHand.isBlackTheme ? R.color.button_color_dark : R.color.button_color);
		checked_text_color = res.getColorStateList(R.color.solid_white);
		bg = res.getDrawable(PrintHand.isBlackTheme ? BACKGROUNDS_DARK.get(mType) : BACKGROUNDS.get(mType));
		checked_bg = res.getDrawable(PrintHand.isBlackTheme ? BACKGROUNDS_CHECKED_DARK.get(mType) : BACKGROUNDS_CHECKED.get(mType));
		// The button starts unchecked, so it shows the plain background.
		setBackgroundDrawable(bg);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LAYOUTS.get(mType), this);
		if (mIcon != null) {
			ImageView icon = (ImageView) findViewById(R.id.item_icon);
			icon.setImageDrawable(mIcon);
		}
		if (mText != null) {
			TextView text = (TextView) findViewById(R.id.item_text);
			text.setText(mText);
		}
		((TextView)findViewById(R.id.item_text)).setTextColor(text_color);
		// The TypedArray is recycled only after all values have been read from it.
		a.recycle();
	}
	
	public CheckableLinearLayout(Context context, int iconID, String text, String type) {
		super(context);
		Resources res = getResources();
		setFocusable(true);
		setGravity(Gravity.CENTER_VERTICAL);
		text_color = res.getColorStateList(PrintHand.isBlackTheme ? R.color.button_color_dark : R.color.button_color);
		checked_text_color = res.getColorStateList(R.color.solid_white);
		mType = type;
		// An iconID of 0 means no icon, so mIcon stays null and the inflated layout's image is
		// left unchanged.
		if (iconID != 0)
			mIcon = res.getDrawable(iconID);
		mText = text;
		bg = res.getDrawable(PrintHand.isBlackTheme ? BACKGROUNDS_DARK.get(mType) : BACKGROUNDS.get(mType));
		checked_bg = res.getDrawable(PrintHand.isBlackTheme ? BACKGROUNDS_CHECKED_DARK.get(mType) : BACKGROUNDS_CHECKED.get(mType));;
		setBackgroundDrawable(bg);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LAYOUTS.get(mType), this);
		if (mIcon != null) {
			ImageView icon = (ImageView) findViewById(R.id.item_icon);
			icon.setImageDrawable(mIcon);
		}
		if (mText != null) {
			TextView text_view = (TextView) findViewById(R.id.item_text);
			text_view.setText(mText);
		}
		((TextView)findViewById(R.id.item_text)).setTextColor(text_color);
		// show the arrow on default buttons for the hm and h2p builds
		if ((PrintHand.is_hm || PrintHand.is_h2p) && mType == null) {
			View arrow = (View)findViewById(R.id.item_arrow);
			if (arrow != null)
				arrow.setVisibility(VISIBLE);
		}
	}
	
	public CheckableLinearLayout(Context context, int iconID, String text, String type, int location) {
		// All inflation and theming happen in the four-argument constructor, and only the sort
		// position is added afterwards.
		this(context, iconID, text, type);
		this.location = location;
	}
	
	/**
	 * Background and text colour change together, and this requires item_text, which layouts
	 * inflated by the other constructors provide.
	 */
	public void setChecked(boolean tf) {
		mChecked = tf;
		setBackgroundDrawable(mChecked ? checked_bg : bg);
		((TextView)findViewById(R.id.item_text)).setTextColor(mChecked ? checked_text_color : text_color);
	}
	
	public boolean isChecked() {
		return mChecked;
	}
	
	public void toggle() {
		setChecked(!mChecked);
	}
	
	public void setBitmapIcon(Bitmap icon) {
		ImageView image_view = (ImageView)findViewById(R.id.item_icon);
		image_view.setImageBitmap(icon);
	}
	
	public ImageView getImageView() {
		ImageView image_view = (ImageView)findViewById(R.id.item_icon);
		return image_view;
	}
	
	/**
	 * Both the field and the view are updated, so getText matches what is shown; invalidate
	 * requests a redraw.
	 */
	public void setText(String text) {
		mText = text;
		TextView text_view = (TextView)findViewById(R.id.item_text);
		text_view.setText(mText);
		text_view.invalidate();
	}
	
	/**
	 * This returns the text last given through the attributes, a constructor or setText.
	 */
	public String getText() {
		return mText;
	}

	/**
	 * Orders ascending by location. For example, locations 3 and 5 give 3 - 5 = -2, so the button
	 * at 3 sorts first.
	 */
	public int compareTo(CheckableLinearLayout that) {
		return this.location - that.location;
	}

}
