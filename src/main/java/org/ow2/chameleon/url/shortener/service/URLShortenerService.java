package org.ow2.chameleon.url.shortener.service;

/**
 * Computes short URLs.
 */
public interface URLShortenerService {

    /**
     * Get the short URL of the given URL.
     *
     * @param url the URL to shorten
     * @return the short URL
     */
    String getShortURL(String url) throws Exception;

}
