/*
 * Shows the browser's saved bookmarks in a dialog list. When one is tapped, it hands the
 * bookmark's URL to the WebPageFragment whose ID came in the arguments, then closes. The bookmark
 * cursor is queried while the view is built and is shared by the adapter and the click listener,
 * so a list position maps straight to a cursor row.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.WebPageFragment;
import com.torrofen.printhand.ui.widget.BookmarkAdapter;

public class BookmarkDialogFragment extends DialogFragment {

	private View contentView;
	private ListView bookmarkList;
	private BookmarkAdapter bookmarkAdapter;

	/**
	 * The parent_id stored here is looked up in the fragment manager on every click, so the caller
	 * must pass the ID of a WebPageFragment held there.
	 */
	public static BookmarkDialogFragment newInstance(int parentID) {
		BookmarkDialogFragment f = new BookmarkDialogFragment();
		Bundle args = new Bundle();
		args.putInt("parent_id", parentID);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		contentView = inflater.inflate(R.layout.dialog_fragment_bookmarks, null);
		bookmarkList = (ListView) contentView.findViewById(android.R.id.list);

		Uri bookmarksUri = Uri.parse("content://browser/bookmarks");
		// Only rows flagged bookmark=1 are kept, oldest first by creation time; the order of
		// columns here fixes the index the click handler reads.
		final Cursor bookmarks = getActivity().getContentResolver().query(bookmarksUri, new String[] { "_id", "title", "url", "favicon" }, "bookmark=1", null, "created ASC");

		bookmarkAdapter = new BookmarkAdapter(getActivity(), bookmarks);

		bookmarkList.setAdapter(bookmarkAdapter);

		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// If the query returned null, a click does nothing and the dialog stays open.
				if (bookmarks != null) {
					bookmarks.moveToPosition(position);
					// column 2 is the bookmark url
					((WebPageFragment) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"))).loadUrl2(bookmarks.getString(2));
					dismiss();

				}

			}

		});
		
		return contentView;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getResources().getString(R.string.dialog_bookmarks_title));
		return dialog;
	}
	
}
