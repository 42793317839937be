package com.torrofen.printhand.ui;

import android.graphics.Canvas;
import android.graphics.Picture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * How the previews lay their content out on pages of the default (US Letter) paper.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewPagesTest {

	@After
	public void clearPicture() {
		// The page picture is static; clearing it keeps a later test from seeing this one's.
		ActivityPreviewWebPages.setPicture(null);
	}

	private static Picture picture(int width, int height) {
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(width, height);
		// The fill gives the recording content. The page count comes from the picture's height.
		canvas.drawColor(0xffffffff);
		picture.endRecording();
		return picture;
	}

	@Test
	public void webPageIsCutIntoSlicesOfThePaperAspect() {
		// 612 points wide on 612 x 792 paper: each page holds 792 picture rows
		ActivityPreviewWebPages.setPicture(picture(612, 2000));
		// 2000 rows at 792 a page is about 2.53, rounded up to 3 pages; exactly 792 rows is 1
		// page.
		assertEquals(3, ActivityPreviewWebPages.getPageCount());
		ActivityPreviewWebPages.setPicture(picture(612, 792));
		assertEquals(1, ActivityPreviewWebPages.getPageCount());
	}

	@Test
	public void missingOrEmptyWebPageHasNoPages() {
		assertEquals(0, ActivityPreviewWebPages.getPageCount());
		// A picture never recorded has no size, and that gives no pages, the same as no picture at
		// all.
		ActivityPreviewWebPages.setPicture(new Picture());
		assertEquals(0, ActivityPreviewWebPages.getPageCount());
	}

	@Test
	public void textLinesFillPagesInOrder() {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 120; i++) {
			lines.add("line " + i);
		}
		// (792 - 2 * 36) / 14 = 51 lines a page
		ActivityPreviewRendered.TextPages pages = new ActivityPreviewRendered.TextPages(lines, 612, 792);
		assertEquals(3, pages.getPageCount());
		assertEquals("line 51", pages.getPageLines(1).get(0));
		assertEquals(18, pages.getPageLines(2).size());
	}

	@Test
	public void emptyTextStillGivesOneBlankPage() {
		ActivityPreviewRendered.TextPages pages = new ActivityPreviewRendered.TextPages(new ArrayList<String>(), 612, 792);
		assertEquals(1, pages.getPageCount());
		assertEquals(0, pages.getPageLines(0).size());
	}

	@Test
	public void rangesWithoutProviderDataHaveNothingToPrint() {
		// Robolectric's providers hold no events, calls or contacts, so each query comes back
		// empty.
		assertFalse(ActivityPreviewCalendar.hasEvents(0, System.currentTimeMillis()));
		assertFalse(ActivityPreviewCallLog.hasCalls(0, System.currentTimeMillis()));
		assertEquals(0, ActivityPreviewContacts.readContacts(new int[] {0}).size());
	}
}
