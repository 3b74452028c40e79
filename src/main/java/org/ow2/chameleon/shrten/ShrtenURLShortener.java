/*
 * Turns a long URL into a short one by sending it as a query parameter to a configured HTTP
 * endpoint and reading the XML reply. The public getShortURL delegates to computeShortURL, which
 * builds the request from getEndpoint and getParameter and returns the text of the reply's
 * shorturl element only when its success element reads true. Every field read, field write and
 * call to getShortURL or read is routed through the iPOJO InstanceManager when setInstanceManager
 * has registered that member, and otherwise goes straight to the plain field or method.
 */
package org.ow2.chameleon.shrten;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.chameleon.url.shortener.service.URLShortenerService;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShrtenURLShortener implements URLShortenerService, org.apache.felix.ipojo.Pojo {

    private org.apache.felix.ipojo.InstanceManager instanceManager;

    /**
     * Set only by setInstanceManager when the manager registers m_endpoint; while false,
     * getEndpoint and setEndpoint touch m_endpoint directly.
     */
    private boolean endpointManaged;

    /**
     * Returns either the raw field or the manager's value, so callers must use this accessor
     * rather than m_endpoint to see a managed value.
     */
    java.lang.String getEndpoint() {
        if (!endpointManaged) {
            return this.m_endpoint;
        } else {
            return (java.lang.String) instanceManager.onGet(this, "m_endpoint");
        }
    }

    void setEndpoint(java.lang.String endpoint) {
        if (!endpointManaged) {
            this.m_endpoint = endpoint;
        } else {
            instanceManager.onSet(this, "m_endpoint", endpoint);
        }
    }

    java.lang.String m_endpoint;

    private boolean parameterManaged;

    java.lang.String getParameter() {
        if (!parameterManaged) {
            return this.m_parameter;
        } else {
            return (java.lang.String) instanceManager.onGet(this, "m_parameter");
        }
    }

    void setParameter(java.lang.String parameter) {
        if (!parameterManaged) {
            this.m_parameter = parameter;
        } else {
            instanceManager.onSet(this, "m_parameter", parameter);
        }
    }

    java.lang.String m_parameter;


    /**
     * Constructor without instance manager.
     */
    public ShrtenURLShortener() {
        // With a null manager, setInstanceManager returns at once and all four Managed flags stay
        // false, so the instance works as a plain object.
        this(null);
    }

    /**
     * Constructor.
     *
     * @param manager the instance manager
     */
    private ShrtenURLShortener(org.apache.felix.ipojo.InstanceManager manager) {
        this.setInstanceManager(manager);
    }

    /**
     * Method getShortURL.
     *
     * @param url
     * @return the short URL
     */
    public String getShortURL(final String url) throws Exception {
        // When managed, the manager sees entry with the argument, exit with the result, or the
        // error, and any Throwable is rethrown unchanged.
        if (getShortURLManaged) {
            try {
                instanceManager.onEntry(this, "getShortURL$java_lang_String", new Object[]{ url});
                String res = computeShortURL(url);
                instanceManager.onExit(this, "getShortURL$java_lang_String", res);
                return res;
            } catch (Throwable e) {
                instanceManager.onError(this, "getShortURL$java_lang_String", e);
                throw e;
            }
        } else {
            return computeShortURL(url);
        }
    }

    /**
     * Starts false and is switched on only if the manager registers the
     * getShortURL$java_lang_String method id.
     */
    private boolean getShortURLManaged = false;

    /**
     * MANIPULATED METHOD getShortURL
     */
    private String computeShortURL(final String url) throws Exception {
        // An empty string is rejected with the same NullPointerException as null, before any
        // network access.
        if (url == null || url.length() == 0) {
            throw new NullPointerException("The given URL cannot be null or empty");
        }

        // With endpoint E, parameter p and url "a b", the request is "E?p=a+b", because URLEncoder
        // turns the space into a plus.
        URL query = new URL(new StringBuffer().append(getEndpoint()).append("?").append(getParameter()).append("=").append(URLEncoder.encode(url, "UTF-8")).toString());

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The response comes from a remote service: refuse DTDs and external entities
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(query.openStream());

        boolean success = false;
        String response = null;

        Node node = doc.getDocumentElement();
        NodeList nodes = node.getChildNodes();

        // Scans only the direct children of the root element; if success or shorturl occurs more
        // than once, the last occurrence wins.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeName().equals("success")) {
                // Expects the element's first child to be its text node; any value other than
                // exactly true leaves success false.
                success = n.getChildNodes().item(0).getNodeValue().equals("true");
            } else if (n.getNodeName().equals("shorturl")) {
                response = n.getChildNodes().item(0).getNodeValue();
            }
        }

        // A missing success element also ends here, so the caller gets the generic exception;
        // success with no shorturl element returns null.
        if (success) {
            return response;
        } else {
            throw new Exception("Cannot compute the short url");
        }
    }

    /**
     * Read the content of the given stream to a string
     *
     * @param stream
     * @return the stream as a string
     * @throws java.io.IOException
     */
    String read(final InputStream stream) throws java.io.IOException {
        if (readManaged) {
            try {
                instanceManager.onEntry(this, "read$java_io_InputStream", new Object[]{ stream });
                String res = readStream(stream);
                instanceManager.onExit(this, "read$java_io_InputStream", res);
                return res;
            } catch (Throwable e) {
                instanceManager.onError(this, "read$java_io_InputStream", e);
                throw e;
            }
        } else {
            return readStream(stream);
        }
    }

    /**
     * Read stream
     *
     * @param stream
     * @return stream read
     */
    private String readStream(InputStream stream) throws IOException {
        StringBuffer out = new StringBuffer();
        // Reads up to 4096 bytes at a time until read returns -1, converting each chunk with the
        // platform default charset.
        byte[] b = new byte[4096];
        int n;
        while ((n = stream.read(b)) != -1) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    private boolean readManaged = false;

    /**
     * Set the instance manager of the component.
     *
     * @param manager the instance manager
     */
    private void setInstanceManager(org.apache.felix.ipojo.InstanceManager manager) {
        // Keeps all four Managed flags false when no manager is given.
        if (manager == null) {
            return;
        }
        this.instanceManager = manager;
        // Field and method names found in the manager's registered sets decide which accessors and
        // methods are routed through it; a null set leaves the matching flags false.
        java.util.Set fields = instanceManager.getRegistredFields();
        if (fields != null) {
            if (fields.contains("m_parameter")) {
                parameterManaged = true;
            }
            if (fields.contains("m_endpoint")) {
                endpointManaged = true;
            }
        }
        java.util.Set methods = instanceManager.getRegistredMethods();
        if (methods != null) {
            if (methods.contains("getShortURL$java_lang_String")) {
                getShortURLManaged = true;
            }
            if (methods.contains("read$java_io_InputStream")) {
                readManaged = true;
            }
        }

    }

    /**
     * Get the instance manager of the instance.
     *
     * @return the instance manager.
     */
    public org.apache.felix.ipojo.ComponentInstance getComponentInstance() {
        // Returns the InstanceManager as its ComponentInstance view, or null when the object was
        // built without one.
        return this.instanceManager;
    }

}
