package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.rendering.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The printable area option.
 */
public class PrintableArea
	extends Option
{

	/**
	 * Static list of value keys. It is filled by the static initializer.
	 */
	private static final List<String> valueKeys = new ArrayList<String>();

	/**
	 * Static list of value title id's. It is filled by the static initializer.
	 */
	private static final List<Integer> valueTitleIds = new ArrayList<Integer>();

	/**
	 * Instantiates a new printable area option with predefined values: Fit to
	 * paper size, fit to printable area.
	 * 
	 * @param context the context
	 */
	public PrintableArea(Context context)
	{
		super(	context,
				"printableArea",
				R.string.option_printable_area,
				valueKeys,
				valueTitleIds);
	}

	/**
	 * Class initialization runs this block before any constructor, so both lists hold their two
	 * entries before the first option is built. The lists are parallel: index i of valueKeys pairs
	 * with index i of valueTitleIds, so entries must be added in matching pairs.
	 */
	static
	{
		valueKeys.add("fit_paper");
		valueTitleIds.add(R.string.option_printable_area_fit_to_paper_size);

		valueKeys.add("fit_printable_area");
		valueTitleIds.add(R.string.option_printable_area_fit_to_printable_area);
	}

	/**
	 * Required by Parcelable so instances can be recreated from a parcel.
	 */
	public static final Parcelable.Creator<PrintableArea> CREATOR = new Parcelable.Creator<PrintableArea>()
														{
															@Override
															public PrintableArea createFromParcel(Parcel p)
															{
																return new PrintableArea(p);
															}

															@Override
															public PrintableArea[] newArray(int size)
															{
																return new PrintableArea[size];
															}
														};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
	}

	/**
	 * Restores the option from a parcel; all state is read by the superclass, matching
	 * writeToParcel, which adds no fields of its own.
	 */
	protected PrintableArea(Parcel p)
	{
		super(p);
	}
}
