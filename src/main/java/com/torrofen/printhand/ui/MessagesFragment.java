package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.printhand.ContactInfoCache;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.MessageAdapter;
import com.torrofen.printhand.ui.widget.MessageHeader;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.Utils;
import com.google.android.mms.pdu.CharacterSets;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SMS pane: lists the message threads, newest first; the marked threads go to the messages
 * preview.
 */
public class MessagesFragment extends DetailsFragment {

	// This caches the address of the recipient
	private static final Map<String, String> sRecipientAddress = new ConcurrentHashMap<String, String>(20);
	
	private MessageAdapter adapter;
	private View root;
	View emptyText;
	private ListView list;
	private ContactInfoCache cache;

	TextView markedText;
	ImageButton markButton;

	Toast t;

	Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built.
		if (container == null) {
			return null;
		}

		root = inflater.inflate(R.layout.fragment_details_messages, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		markedText = (TextView) root.findViewById(R.id.text_marked);
		markButton = (ImageButton) root.findViewById(R.id.button_mark_all);
		emptyText = root.findViewById(R.id.text_empty);

		list = (ListView) root.findViewById(android.R.id.list);

		// Multiple choice mode makes the list keep each row's checked state. The mark count, the
		// mark buttons and the print button all read that state.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		return root;
	}

	/**
	 * Returns the headers at the checked positions. marked has to equal the number of true entries
	 * for the array to hold exactly those headers.
	 */
	public MessageHeader[] getCheckedMessages(SparseBooleanArray checkedItems, int marked) {
		ArrayList<MessageHeader> messagesArray = ListUtils.newArrayList();
		final int len = checkedItems.size();
		for (int i = 0; i < len; i++) {
			// The checked array can keep false entries for rows that were unchecked, so each value
			// is tested.
			if (checkedItems.valueAt(i)) {
				// Keys of the checked array are list positions, which index the adapter directly
				// because the list is shown unfiltered.
				messagesArray.add((MessageHeader) adapter.getItem(checkedItems.keyAt(i)));
			}
		}
		// The array is presized to the marked count, which the caller computed from the same
		// checked positions, so no reallocation is needed.
		return messagesArray.toArray(new MessageHeader[marked]);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();

		View buttonPrint = root.findViewById(R.id.button_print);
		buttonPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SparseBooleanArray checkedItems = list.getCheckedItemPositions();
				int marked = 0;

				// Counts only the true entries, since unchecked rows may remain in the array as
				// false.
				for (int i = 0; i < checkedItems.size(); i++) {
					if (checkedItems.valueAt(i)) {
						marked++;
					}
				}

				if (marked == 0) {
					// nothing is selected
					t = Toast.makeText(mActivity,
							R.string.toast_nothing_selected, Toast.LENGTH_SHORT);
					t.show();
				} else {
					try {
						// Hides a lingering "nothing selected" toast before the preview opens.
						if (t != null) {
							t.cancel();
						}
						Intent intent = new Intent();
						intent.setClass(getActivity(), ActivityPreviewMessages.class);
						intent.putExtra("type", getType2());
						// Only selected headers travel to the preview, as an array of the marked
						// size.
						intent.putExtra("data", getCheckedMessages(checkedItems, marked));
						startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		// Single-address name lookups in CachingNameStore go through this cache.
		cache = new ContactInfoCache(mActivity);

		Uri.Builder builder = Uri.parse("content://mms-sms/conversations").buildUpon();
		builder.appendQueryParameter("simple", "true");

		Uri uri = builder.build();
		
		// The column indexes read in the loop follow this projection: 0 _id, 1 message_count, 2
		// recipient_ids, 3 date, 4 read, 5 snippet, 6 snippet_cs, 7 error.
		Cursor c = getActivity().getContentResolver()
				.query(uri,
						new String[]{"_id", "message_count",
								"recipient_ids", "date", "read",
								"snippet", "snippet_cs", "error"},
						null, null, "date DESC");

		Vector<MessageHeader> headers = new Vector<MessageHeader>();

		// Display names are memoised per recipient-id string, so threads with the same recipients
		// reuse one contact lookup.
		Map<String, String> mThreadDisplayFrom = new ConcurrentHashMap<String, String>();
		CachingNameStore mCachingNameStore = new CachingNameStore(mActivity);
		
		// The resolver returns null when the provider cannot be reached, and the pane then shows
		// its empty text.
		if (c != null) {
			while (c.moveToNext()) {
				MessageHeader header = new MessageHeader();
				header.thread_id = c.getLong(0);

				String spaceSeparatedRcptIds =
						c.getString(2);
				// Passing true lets ids that are not cached be looked up in the provider.
				final String addresses = getRecipientsByIds(mActivity,
						spaceSeparatedRcptIds, true /* want addr */);
				String from = mThreadDisplayFrom.get(spaceSeparatedRcptIds);
				if (from == null) {
					from = mCachingNameStore.getContactNames(addresses);
					// An empty string is stored instead of null so a thread without a name is not
					// looked up again.
					if (from == null) from = "";
					mThreadDisplayFrom.put(spaceSeparatedRcptIds, from);
				}
				header.from = from;
				header.subject = extractEncStrFromCursor(c.getString(5), c.getInt(6));

				long date = c.getLong(3);
				header.date = Utils.formatTimeStampString(mActivity, date);
				header.read = c.getInt(4) != 0;
				header.error = c.getInt(7) != 0;
				header.message_count = c.getInt(1);
				header.isChecked = false;
				header.number = addresses;
				headers.add(header);
			}
			c.close();
		}

		// The adapter and click listener are set only when there are rows; otherwise adapter stays
		// null and the mark controls do nothing.
		if (headers.size() > 0) {
			adapter = new MessageAdapter(mActivity, headers);
			list.setOnItemClickListener(new MessagesOnItemClickListener());
			list.setAdapter(adapter);		
			list.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		}

		// Runs last so the count label reflects the adapter just set, or does nothing when there
		// is none.
		invalidateMarked();
	}

	/**
	 * Helper function to parse thread recipient ids.
	 * @param context Context used for content queries
	 * @param recipientIds Space separated recipient ids
	 * @param allowQuery If true, perform slow queries as necessary.
	 * @return Semicolon separated addresses, or an empty string
	 */
	private static String getRecipientsByIds(Context context,
			String recipientIds, boolean allowQuery) {
		// Results are cached per whole id string and per single id in one shared static map, so a
		// key holding one id can serve both lookups.
		String value = sRecipientAddress.get(recipientIds);
		if (value == null) {
			if (!TextUtils.isEmpty(recipientIds)) {
				StringBuilder addressBuf = extractIdsToAddresses(context,
						recipientIds, allowQuery);
				// A null buffer means no address was found or a query failed; returning before the
				// put lets the next call try again.
				if (addressBuf == null) {
					// temporary failure?  Don't cache
					return "";
				} else {
					value = addressBuf.toString();
				}
			} else {
				value = "";
			}
			sRecipientAddress.put(recipientIds, value);
		}
		return value;
	}

	private static StringBuilder extractIdsToAddresses(Context context,
			String recipients, boolean allowQuery) {
		StringBuilder addressBuf = new StringBuilder();
		// Ids are split on single spaces; a double space yields an empty id, which is still looked
		// up as its own URI.
		String[] recipientIds = recipients.split(" ");
		boolean firstItem = true;
		for (String recipientId : recipientIds) {
			String value = sRecipientAddress.get(recipientId);
			if (value == null) {
				if (!allowQuery) {
					// when allowQuery is false, we want to return null
					// but not cache it.
					return null;
				}
				Uri uri = Uri.parse("content://mms-sms/canonical-address/" + recipientId);
				Cursor c = null;
				// Records whether the fallback table query was used, which decides the column read
				// below.
				boolean failed = false;
				try {
					c = context.getContentResolver().query(uri, null, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					UEH.reportThrowable(e);
					failed = true;	
					// fall back to querying the whole canonical addresses table
					uri = Uri.parse("content://mms-sms/canonical-addresses");
					try {
						c = context
							.getContentResolver()
							.query(uri, null, "_id = " + recipientId, null, null);
					} catch (Exception e1) {
						e1.printStackTrace();
						UEH.reportThrowable(e1);
						return null;						
					}
				}
				// A cursor without rows leaves value null, so that id is left out of the result
				// and not cached.
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							// The per-id URI yields the address in column 0, while the table
							// fallback returns _id first, so the address sits in column 1.
							value = c.getString(failed ? 1 : 0);
							sRecipientAddress.put(recipientId, value);
						}
					} finally {
						c.close();
					}
				}
			}
			// Ids without an address are skipped, and ";" goes only between the addresses that
			// were found. For example, ids "3 5 8" with no address for 5 give "a3;a8".
			if (value != null) {
				if (firstItem) {
					firstItem = false;
				} else {
					addressBuf.append(";");
				}
				addressBuf.append(value);
			}
		}
		// An empty buffer becomes null so the caller treats "no address found" like a failure and
		// skips caching it.
		return (addressBuf.length() == 0) ? null : addressBuf;
	}

	/**
	 * Decodes a string stored as ISO-8859-1 bytes using the given charset
	 * @param enc Encoded String
	 * @param charsetCode The charset
	 * @return String
	 */
	private static String extractEncStrFromCursor(String enc, int charsetCode) {
		// A null or empty snippet gives "".
		if (TextUtils.isEmpty(enc)) return "";
		// Charset code 0 means no charset was recorded, so the text is returned unchanged.
		if (charsetCode != 0) {
			// The provider hands back raw bytes widened to chars one by one; re-reading them as
			// ISO-8859-1 restores the bytes for decoding in the real charset.
			try {
				String charsetName = CharacterSets.getMimeName(charsetCode);
				return new String(enc.getBytes("iso-8859-1"), charsetName);
			} catch (UnsupportedEncodingException ex) {}
		}
		return enc;
	}

	private void invalidateMarked() {
		// Returns early until the view and adapter both exist, since the label and list count
		// depend on them.
		if (markedText == null || adapter == null) {
			return;
		}
		// Only true entries count, as in the print button's count.
		SparseBooleanArray checkedItems = list.getCheckedItemPositions();
		int marked = 0;
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i)) {
				marked++;
			}
		}
		int total = list.getCount();
		// The label receives the marked count first and the total second, for example 2 and 5.
		markedText.setText(String.format(getResources().getString(
				R.string.label_marked), marked, total));

		// With marked equal to total, including zero of zero, the button unmarks; its icon shows
		// "all marked" only when there is at least one row.
		markButton.setOnClickListener(marked == total ? buttonUnmarkAllListener : buttonMarkAllListener);
		markButton.setImageResource(total != 0 && marked == total ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
	}

	private View.OnClickListener buttonMarkAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no rows there is no adapter, so the button does nothing.
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					// setItemChecked does not fire the item click listener, so the label is
					// refreshed explicitly below.
					list.setItemChecked(i, true);
				}
				invalidateMarked();
			}				
		}
	};

	private View.OnClickListener buttonUnmarkAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					list.setItemChecked(i, false);
				}
				invalidateMarked();
			}				
		}
	};

	private class MessagesOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// In multiple choice mode the list toggles the row's check before calling this
			// listener, so the count read here is current.
			invalidateMarked();
		}
	}

	/**
	 * Lives for one load in onActivityCreated. The context argument is not kept, and lookups go
	 * through the fragment's cache.
	 */
	private final class CachingNameStore {
		private final ConcurrentHashMap<String, String> mCachedNames =
				new ConcurrentHashMap<String, String>();

		public CachingNameStore(Context ctxt) {
		}

		/**
		 * Names are cached per address list; a list of several addresses recurses per address, so
		 * each single address is resolved once.
		 */
		public String getContactNames(String addressList) {
			String names = mCachedNames.get(addressList);
			if (names == null) {
				String[] addresses = addressList.split(";");
				// A list without ';' is one address. Semicolons in its looked-up name become
				// commas, so a single name never contains ';'. A list "x;y" becomes "name1,
				// name2".
				if (addresses.length < 2) {
					// common case
					names = cache.getContactName(addressList).replace(';', ',');
				} else {
					int length = 0;
					for (int i = 0; i < addresses.length; i++) {
						addresses[i] = getContactNames(addresses[i]);
						// Adds 2 per name for the ", " separator; this only presizes the builder,
						// so the one extra pair is harmless.
						length += addresses[i].length() + 2;
					}
					StringBuilder sb = new StringBuilder(length);
					sb.append(addresses[0]);
					for (int i = 1; i < addresses.length; i++) {
						sb.append(", ");
						sb.append(addresses[i]);
					}
					names = sb.toString();
				}
				mCachedNames.put(addressList, names);
			}
			return names;
		}
	}
}
