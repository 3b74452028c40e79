/*
 * Checks ShrtenURLShortener end to end inside an embedded Felix framework, against the local HTTP
 * server from ShrtenStub. The test installs iPOJO and the bundle holding the shortener, creates an
 * instance through the shortener's factory, then uses the URLShortenerService it registers. Each
 * step waits through await: first for the factory, then for the service. All calls go through
 * reflection, because the service's classes come from bundle class loaders, not the test's.
 */
package org.ow2.chameleon.shrten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import org.apache.felix.framework.Felix;
import org.apache.felix.ipojo.Pojo;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import shrten.ShrtenStub;

public class ShrtenURLShortenerIT {

    @Test
    public void shortensURLsThroughTheIPOJOInstance() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the port the server
        // actually bound.
        HttpServer stub = ShrtenStub.start(0);
        String base = "http://localhost:" + stub.getAddress().getPort() + "/";
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", "target/felix-it");
        // Storage is wiped on first init, so bundles left by an earlier run are not reused.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        Felix felix = new Felix(config);
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            // iPOJO and the packaged bundle, from the classpath
            for (Class<?> type : new Class<?>[] {Pojo.class, ShrtenURLShortener.class}) {
                context.installBundle(type.getProtectionDomain().getCodeSource().getLocation().toString()).start();
            }
            // The filter also requires factory.state=1, so await only returns a factory registered
            // with that state.
            Object factory = await(context, "(&(factory.name=org.ow2.chameleon.shrten.ShrtenURLShortener)(factory.state=1))");
            Dictionary<String, String> properties = new Hashtable<>();
            properties.put("endpoint", base);
            // The parameter name matches the query key the local server reads.
            properties.put("parameter", "url");
            factory.getClass().getMethod("createComponentInstance", Dictionary.class).invoke(factory, properties);

            Object service = await(context, "(objectClass=org.ow2.chameleon.url.shortener.service.URLShortenerService)");
            Method getShortURL = service.getClass().getMethod("getShortURL", String.class);
            String first = (String) getShortURL.invoke(service, "http://example.org/a");
            String second = (String) getShortURL.invoke(service, "http://example.org/b");
            assertTrue(first.startsWith(base) && second.startsWith(base));
            // The server keeps one code per long URL, so asking again gives the same short URL.
            assertEquals(first, getShortURL.invoke(service, "http://example.org/a"));
            assertNotEquals(first, second);
            // The server answers success false for a URL that is not http(s), and Method.invoke
            // wraps the shortener's exception in InvocationTargetException.
            Throwable refused = assertThrows(InvocationTargetException.class, () -> getShortURL.invoke(service, "nonsense")).getCause();
            assertEquals("Cannot compute the short url", refused.getMessage());
        } finally {
            // The framework is stopped, with up to 10 seconds to finish, before the HTTP server is
            // closed.
            felix.stop();
            felix.waitForStop(10000);
            stub.stop(0);
        }
    }

    private static Object await(BundleContext context, String filter) throws Exception {
        // The framework's classes are not the test's: track services of any class loader
        ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context, context.createFilter(filter), null);
        tracker.open(true);
        // Returns null if nothing matches within 10 seconds.
        return tracker.waitForService(10000);
    }
}
