/*
 * Calls ShrtenURLShortener directly, without a framework.
 */
package org.ow2.chameleon.shrten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.xml.sax.SAXParseException;

public class ShrtenURLShortenerTest {

    /**
     * JUnit creates a new instance of this class for each test, so each test gets its own
     * unconfigured shortener.
     */
    private final ShrtenURLShortener shortener = new ShrtenURLShortener();

    @Test
    public void refusesANullOrEmptyURLBeforeAnyRequest() {
        // No endpoint is set: a request would end in another exception
        for (String url : new String[] {null, ""}) {
            // Null and empty give the same exception and message.
            NullPointerException e = assertThrows(NullPointerException.class, () -> shortener.getShortURL(url));
            assertEquals("The given URL cannot be null or empty", e.getMessage());
        }
    }

    @Test
    public void refusesAnAnswerThatDeclaresADoctype() {
        // The endpoint is a classpath file URL, so the answer is read from doctype.xml and never
        // from a server.
        shortener.setEndpoint(getClass().getResource("/doctype.xml").toString());
        shortener.setParameter("url");
        assertThrows(SAXParseException.class, () -> shortener.getShortURL("http://example.org/"));
    }
}
