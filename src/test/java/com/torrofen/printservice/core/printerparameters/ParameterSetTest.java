package com.torrofen.printservice.core.printerparameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printservice.ResourceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The page geometry a driver's options give, and how a list option keeps its selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParameterSetTest {
	private Context context;
	private PaperSizeParameter a4;
	private PaperSizeParameter letter;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The a4 value has a printable area inset from the sheet edges, while letter's area covers
		// the whole sheet.
		a4 = new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(10, 12, 585, 830), "");
		letter = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
	}

	private ParameterSet set(String resolution) {
		ParameterSet set = new ParameterSet();
		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		paper.addValue(a4, true);
		paper.addValue(letter);
		set.addParameter(paper);
		ListParameter mode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		mode.addValue(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, resolution, ""), true);
		set.addParameter(mode);
		return set;
	}

	@Test
	public void aScanSourceWithAnAccentedNameCanBeChosen() throws Exception {
		// the scanner lists its sources as zero-padded strings of size bytes
		SaneOption source = new SaneOption();
		source.setOptionDescriptor("source", "Source", "", (byte) 3, (byte) 0, 16, 1, (byte) SaneOption.CONSTRAINT_STRING_LIST, 1);
		// The accented name encodes to 14 UTF-8 bytes, because é takes two.
		source.setConstraint(0, "Plateau vitr\u00e9".getBytes(StandardCharsets.UTF_8));
		assertTrue(source.SetValue("Plateau vitr\u00e9"));
	}

	@Test
	public void geometryFollowsTheSelectedPaperAndPrintoutMode() {
		// "240x144" gives the horizontal resolution first and the vertical second.
		ParameterSet set = set("240x144");
		assertEquals(595, set.getPaperWidth());
		assertEquals(842, set.getPaperHeight());
		assertEquals(new Rect(10, 12, 585, 830), set.getImageArea());
		assertEquals(240, set.getHResolution());
		assertEquals(144, set.getVResolution());

		set.getPaper().setValue(letter, true);
		assertEquals(612, set.getPaperWidth());
		assertEquals(792, set.getPaperHeight());
	}

	@Test
	public void oneNumberIsBothResolutionsAndNoneGivesTheDefault() {
		assertEquals(300, set("300").getHResolution());
		assertEquals(300, set("300").getVResolution());
		// An empty resolution string gives 100 in both directions.
		assertEquals(100, set("").getHResolution());
		assertEquals(100, set("").getVResolution());
	}

	@Test
	public void theImageAreaHandedOutIsACopy() {
		ParameterSet set = set("200x200");
		// Changing the returned Rect must not change the set's image area.
		set.getImageArea().left = 100;
		assertEquals(10, set.getImageArea().left);
	}

	@Test
	public void aValueNotInTheListIsRefusedAndTheSelectionKept() {
		ListParameter paper = set("200").getPaper();
		PaperSizeParameter a3 = new PaperSizeParameter(context, "a3", ResourceIds.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), "");
		// Both calls must leave the selection and the user-selected flag unchanged. selectValue
		// reports a value outside the list by returning false, and setValue by throwing
		// IllegalArgumentException.
		assertFalse(paper.selectValue(a3, true));
		assertSame(a4, paper.getValue());
		try {
			paper.setValue(a3, true);
			throw new AssertionError("accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertSame(a4, paper.getValue());
		assertFalse(paper.isUserSelected());
	}

	@Test
	public void updateOptionsFallsBackToTheDefaultThenTheFirstValue() {
		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		paper.addValue(a4);
		paper.addValue(letter);
		// With no value selected and no default set, the first value added is chosen.
		paper.updateOptions();
		assertSame(a4, paper.getValue());

		ListParameter withDefault = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		withDefault.addValue(a4);
		withDefault.addValue(letter);
		withDefault.setDefaultValue(letter);
		withDefault.updateOptions();
		assertSame(letter, withDefault.getValue());
	}

	@Test
	public void aCopyKeepsItsOwnSelection() {
		ListParameter paper = set("200").getPaper();
		// Selecting on the copy must leave the original's selection untouched.
		ListParameter copy = paper.copy();
		assertTrue(copy.selectValue(letter, true));
		assertSame(a4, paper.getValue());
		assertSame(letter, copy.getValue());
		assertTrue(copy.isUserSelected());
	}

	@Test
	public void paperFromAServerDescriptionIsConvertedToPoints() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = doc.createElement("paper");
		element.setAttribute("format", "9");
		element.setAttribute("name", "A4");
		element.setAttribute("width", "2100");
		element.setAttribute("height", "2970");
		element.setAttribute("area-x", "50");
		element.setAttribute("area-y", "100");
		element.setAttribute("area-width", "2000");
		element.setAttribute("area-height", "2700");

		PaperSizeParameter paper = PaperSizeParameter.fromXml(context, element);

		assertEquals("9", paper.getId());
		assertEquals("A4", paper.getName());
		// Sizes come in tenths of a millimetre and are truncated to points. 2100 becomes 595.3, so
		// 595, and 2970 becomes 841.9, so 841. The area gives x 14, y 28, width 566 and height
		// 765.
		assertEquals(595, paper.width);
		assertEquals(841, paper.height);
		// the area is measured from the bottom edge: top = 841 - 765 - 28
		assertEquals(new Rect(14, 48, 14 + 566, 841 - 28), paper.imageArea);
		assertEquals("false", paper.params);

		// A width of 1 is 0.28 points, which truncates to 0, and fromXml must return null for it.
		element.setAttribute("width", "1");
		assertNull(PaperSizeParameter.fromXml(context, element));
	}
}
