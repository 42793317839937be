package com.torrofen.printhand.ui.widget;

import com.torrofen.printhand.XEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The mail folder picker lists the folder names it is given as root folders, in their order.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderAdapterTest {

	@Test
	public void namesAreListedAsRootFoldersInOrder() {
		// Every name becomes an entry titled with that name, at root level, in the order given.
		FolderAdapter adapter = new FolderAdapter(RuntimeEnvironment.getApplication(), Arrays.asList("Inbox", "Sent", "Archive"));

		assertEquals(3, adapter.getCount());
		assertEquals("Inbox", ((XEntry) adapter.getItem(0)).title);
		assertEquals("Archive", ((XEntry) adapter.getItem(2)).title);
		assertTrue(adapter.isEnabled(1));
		// A list of root folders leaves the chain empty.
		assertEquals(0, adapter.chain.size());
	}
}
