/*
 * Outcome of a print operation, with a ResultType detail attached to the constant and parceled by
 * name.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

public enum Result implements Parcelable {
	
	OK,
	CANCEL,
	DISCOVER_ERROR,
	PRINTING_ERROR,
	SETUP_ERROR,
	LICENSE_ERROR,
	RENDERING_ERROR;

	/**
	 * Enum constants are single instances, so setType changes the detail every holder of that
	 * constant sees.
	 */
	private ResultType type = ResultType.EMPTY;

	public ResultType getType() {
		// OK always reports ResultType.OK, whatever was set.
		switch (this) {
			case OK:				
				return ResultType.OK;
			default:
				return type;
		}
	}

	public void setType(ResultType type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
		dest.writeString(getType().name());
		dest.writeString(getType().getMessage());
	}
	
	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		
		@Override
        public Result createFromParcel(Parcel source) {
            Result res = Result.valueOf(source.readString());
            ResultType t = ResultType.valueOf(source.readString());
            // The message read here is set on the shared ResultType constant; valueOf throws for
            // an unknown name.
            t.setMessage(source.readString());
            res.setType(t);
            return res;
        }

		@Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
    
}
