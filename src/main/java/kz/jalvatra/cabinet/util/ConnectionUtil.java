/*
 * Opens, but does not yet connect, a connection for the URL; a non-HTTP scheme makes the cast
 * throw ClassCastException.
 */
package kz.jalvatra.cabinet.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionUtil {

    public static HttpURLConnection getUrlConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
