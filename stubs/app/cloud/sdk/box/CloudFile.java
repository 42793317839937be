// Stand-in for the Box SDK's file result (app.cloud.sdk.box), which no registry serves: the file a
// Box pick or download hands back, by title and MIME type.
package app.cloud.sdk.box;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudFile implements Parcelable {

	private final String title;
	private final String mimeType;

	public CloudFile(String title, String mimeType) {
		this.title = title;
		this.mimeType = mimeType;
	}

	protected CloudFile(Parcel in) {
		title = in.readString();
		mimeType = in.readString();
	}

	public String getTitle() {
		return title;
	}

	public String getMimeType() {
		return mimeType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(mimeType);
	}

	public static final Parcelable.Creator<CloudFile> CREATOR = new Parcelable.Creator<CloudFile>() {
		@Override
		public CloudFile createFromParcel(Parcel source) {
			return new CloudFile(source);
		}

		@Override
		public CloudFile[] newArray(int size) {
			return new CloudFile[size];
		}
	};
}
