/*
 * Stores rendering option values as strings in private shared preferences, with one preference
 * file per manager id. setContext must be called before reading or saving, since both look up
 * preferences through the stored context. Only the id is parceled, so a rebuilt instance has no
 * context until setContext is called again.
 */
package com.torrofen.printhand.preview.v2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.rendering.options.IOptionsManager;
import com.torrofen.printhand.rendering.options.Option;

public class OptionsManager implements IOptionsManager {
	
	private String managerId;
	private Context context;
	
	public OptionsManager(String managerId) {
		this.managerId = managerId;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public String getOptionValue(Option option) {
		// Returns null when the option's key has never been saved; for id "a" the file read is
		// "render_options_a".
		return context.getSharedPreferences("render_options_" + managerId, Context.MODE_PRIVATE)
				.getString(option.getKey(), null);
	}

	@Override
	public void saveOption(Option option) {
		// commit writes synchronously, so the value is stored when this returns, and its result is
		// ignored.
		context.getSharedPreferences("render_options_" + managerId, Context.MODE_PRIVATE).edit()
				.putString(option.getKey(), option.getValue()).commit();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(managerId);
	}

	public static final Parcelable.Creator<OptionsManager> CREATOR = new Parcelable.Creator<OptionsManager>() {
		public OptionsManager createFromParcel(Parcel in) {
			return new OptionsManager(in);
		}

		public OptionsManager[] newArray(int size) {
			return new OptionsManager[size];
		}
	};

	/**
	 * Restores just the id; context stays null here.
	 */
	protected OptionsManager(Parcel in) {
		managerId = in.readString();
	}
	
}
