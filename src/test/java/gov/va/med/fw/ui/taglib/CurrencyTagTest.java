/*
 * Tests how CurrencyTag renders values and how the tag library descriptor declares it. write puts
 * a map under the request attribute "account", runs the tag on one of its keys and returns
 * whatever the mock response received.
 */
package gov.va.med.fw.ui.taglib;

import static org.junit.Assert.*;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.tagext.Tag;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CurrencyTagTest {

	private String write(String property, String scope) throws Exception {
		Map account = new HashMap();
		account.put("balance", new BigDecimal("1234.5"));
		account.put("note", "n/a");
		MockPageContext page = new MockPageContext();
		page.getRequest().setAttribute("account", account);
		CurrencyTag tag = new CurrencyTag();
		tag.setPageContext(page);
		tag.setName("account");
		tag.setProperty(property);
		tag.setScope(scope);
		// The tag must do all its writing in doStartTag and skip its body; the flush pushes the
		// page writer's output into the response before that output is read.
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		page.getOut().flush();
		return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
	}

	@Test
	public void writesANumberAsCurrencyInTheDefaultLocaleOtherValuesAsTheyAre() throws Exception {
		Locale saved = Locale.getDefault();
		// The default locale becomes UK so that the expected string is formatted the same way the
		// tag formats it; finally restores the previous default for other tests.
		Locale.setDefault(Locale.UK);
		try {
			assertEquals(NumberFormat.getCurrencyInstance(Locale.UK).format(1234.5),
					write("balance", "request"));
		} finally {
			Locale.setDefault(saved);
		}
		// A String value is written unchanged, and a key the map does not hold writes nothing at
		// all.
		assertEquals("n/a", write("note", null));
		assertEquals("", write("fee", null));
	}

	@Test
	public void tldNamesTheTagClassAndItsAttributes() throws Exception {
		Document tld = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/META-INF/fw.tld"));
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals(CurrencyTag.class.getName(),
				xpath.evaluate("/taglib/tag[name='currency']/tag-class", tld));
		NodeList names = (NodeList) xpath.evaluate("/taglib/tag[name='currency']/attribute/name", tld,
				XPathConstants.NODESET);
		String found = "";
		for (int i = 0; i < names.getLength(); i++) {
			String name = names.item(i).getTextContent();
			// Every attribute declared for the tag needs a setter on CurrencyTag, because a
			// container sets attributes through setters; the attribute's name serves as the
			// failure message.
			assertNotNull(name, new PropertyDescriptor(name, CurrencyTag.class).getWriteMethod());
			found += name + " ";
		}
		// Each name is followed by a space and names are appended in document order, so this
		// checks both which attributes are declared and their order.
		assertEquals("name property scope ", found);
	}
}
