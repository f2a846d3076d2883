package omd.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void readsDateTimesAndDates() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(format.parse("2024-03-05 10:20:30"), Common.getDateTime("2024-03-05 10:20:30"));
		assertEquals(format.parse("2024-03-05 00:00:00"), Common.getDateTime("2024-03-05"));
		assertNull(Common.getDateTime(null));
		assertNull(Common.getDateTime(""));
		try {
			Common.getDateTime("05.03.2024");
			fail();
		} catch (ParseException expected) {
		}
	}

	@Test
	public void transformsTextAndDocuments() throws Exception {
		Transformer xsl = Common.getXSL(RuntimeEnvironment.getApplication(),
				"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
						+ "<xsl:output method=\"text\"/>"
						+ "<xsl:template match=\"/Task\"><xsl:value-of select=\"@name\"/></xsl:template>"
						+ "</xsl:stylesheet>");
		String xml = "<Task name=\"Kiosk\"/>";
		assertEquals("Kiosk", Common.getTransformationResult(xml, xsl));
		assertEquals("Kiosk", Common.getTransformationResult(Common.parseXML(xml), xsl));
		assertNull(Common.getTransformationResult((String) null, xsl));
		assertNull(Common.getTransformationResult(xml, null));
		assertNull(Common.getTransformationResult("<Task", xsl));
		assertNull(Common.getXSL(RuntimeEnvironment.getApplication(), ""));
		assertNull(Common.getXSL(RuntimeEnvironment.getApplication(), "<xsl:stylesheet"));
		try {
			Common.getTransformationResult((org.w3c.dom.Document) null, xsl);
			fail();
		} catch (TransformerException expected) {
		}
	}

	@Test
	public void checksTheResponseCarriesTheRequestId() throws Exception {
		final String[] responseId = new String[1];
		HttpURLConnection connection = new HttpURLConnection(new URL("http://localhost/")) {
			@Override
			public String getHeaderField(String name) {
				return Common.REQUEST_ID.equals(name) ? responseId[0] : null;
			}

			@Override
			public void connect() {
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}
		};
		String id = Common.addRequestId(connection, "/Function");
		assertEquals(id, connection.getRequestProperty(Common.REQUEST_ID));
		Common.checkRequestResponseIds(connection, id);
		responseId[0] = id;
		Common.checkRequestResponseIds(connection, id);
		responseId[0] = "other";
		try {
			Common.checkRequestResponseIds(connection, id);
			fail();
		} catch (IOException expected) {
		}
	}
}
