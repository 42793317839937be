package app.common;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

	/**
	 * The string is parsed from its UTF-8 bytes.
	 */
	private static Document parse(String xml) {
		return XmlParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void dottedPathsReadNestedTextAndMissingStepsGiveNull() {
		// Paths are dotted child names. A missing step at any depth gives null, not an exception.
		Document doc = parse("<printer><owner><name>Ann</name></owner><type>7</type></printer>");
		Element root = doc.getDocumentElement();
		assertEquals("Ann", XmlParser.getChildText(root, "owner.name"));
		assertEquals("7", XmlParser.getValue(root, "type"));
		assertNull(XmlParser.getChildText(root, "owner.phone"));
		assertNull(XmlParser.getChildText(root, "details.model"));
	}

	@Test
	public void ownTextLeavesOutTheTextOfChildren() {
		Element root = parse("<printer>10.0.0.5<port>9100</port></printer>").getDocumentElement();
		// An empty path reads the element's own text. Text inside child elements such as port is
		// left out.
		assertEquals("10.0.0.5", XmlParser.getValue(root, ""));
		assertEquals("10.0.0.5", XmlParser.readElementText(root));
	}

	@Test
	public void setChildTextCreatesThePathOnceAndReplacesTheText() {
		Document doc = XmlParser.newDocument();
		Element root = doc.createElement("printer");
		doc.appendChild(root);
		// setChildText reuses elements that already exist along the path. The later call for
		// transport_type.id replaces the text instead of adding a second id.
		XmlParser.setChildText(root, "transport_type.id", "a");
		XmlParser.setChildText(root, "transport_type.name", "IPP");
		XmlParser.setChildText(root, "transport_type.id", "b");
		assertEquals(1, root.getElementsByTagName("transport_type").getLength());
		assertEquals(1, root.getElementsByTagName("id").getLength());
		assertEquals("b", XmlParser.getChildText(root, "transport_type.id"));
		assertEquals("IPP", XmlParser.getChildText(root, "transport_type.name"));
	}

	@Test
	public void aNullValueIsNotWrittenAndReadsBackAsNull() {
		Document doc = XmlParser.newDocument();
		Element root = doc.createElement("printer");
		doc.appendChild(root);
		// A null value creates nothing, not even the owner parent.
		XmlParser.setChildText(root, "owner.phone", null);
		assertNull(XmlParser.findChild(root, "owner"));
		assertNull(XmlParser.getChildText(root, "owner.phone"));
	}

	@Test
	public void addTextChildAppendsEvenWhenTheNameExists() {
		Document doc = XmlParser.newDocument();
		Element root = doc.createElement("job");
		doc.appendChild(root);
		// addTextChild always appends. getChildText then returns the first match, "1".
		XmlParser.addTextChild(root, "page", "1");
		XmlParser.addTextChild(root, "page", "2");
		assertEquals(2, root.getElementsByTagName("page").getLength());
		assertEquals("1", XmlParser.getChildText(root, "page"));
	}

	@Test
	public void findElementSearchesDescendantsButFindChildOnlyChildren() {
		Element root = parse("<Body><Method><Result><data>x</data></Result></Method></Body>").getDocumentElement();
		// findElement searches all descendants. findChild looks at direct children only, and gives
		// null for a null parent.
		assertNotNull(XmlParser.findElement(root, "Result"));
		assertEquals("data", XmlParser.findElement(root, "data").getNodeName());
		assertNull(XmlParser.findChild(root, "Result"));
		assertNull(XmlParser.findChild(null, "Result"));
	}

	@Test
	public void malformedXmlIsRejected() {
		try {
			// The b element is never closed, and parse throws IllegalArgumentException rather than
			// returning null.
			parse("<a><b></a>");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void documentsSurviveSavingInTheAppFilesAndInAFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Document doc = XmlParser.newDocument();
		Element root = doc.createElement("recentPrinters");
		doc.appendChild(root);
		// The é checks that non-ASCII text survives both ways of saving.
		XmlParser.setValue(XmlParser.addElement(root, "printer"), "title", "Laser é");
		XmlParser.saveDocument(context, doc, "recentPrinters");
		Document loaded = XmlParser.loadDocument(context, "recentPrinters");
		assertEquals("Laser é", XmlParser.getChildText(loaded.getDocumentElement(), "printer.title"));

		File file = new File(context.getCacheDir(), "settings.xml");
		XmlParser.saveDocument(doc, file);
		assertEquals("Laser é", XmlParser.getChildText(XmlParser.parseDocument(file).getDocumentElement(), "printer.title"));
	}

	@Test(expected = FileNotFoundException.class)
	public void aMissingStoredDocumentThrowsFileNotFound() throws Exception {
		// Loading a name that was never saved throws rather than returning an empty document.
		XmlParser.loadDocument(RuntimeEnvironment.getApplication(), "never-saved");
	}
}
