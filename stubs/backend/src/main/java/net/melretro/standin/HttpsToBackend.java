// Stands in for the MelreTro backend and Modrinth's API v2 hosts: sends every https URL to the stand-in server on 127.0.0.1.
package net.melretro.standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Makes {@code new URL("https://any.host/path?q").openConnection()} a plain http connection to
 * 127.0.0.1 with the same path and query. The port is System property melretro.backend.port when
 * set (BackendServer.start sets it), else the one given to {@link #install}.
 */
public final class HttpsToBackend {

    /** Set once the factory is in place; a System property, since Robolectric sandboxes reload classes. */
    private static final String INSTALLED = "melretro.backend.https";

    private HttpsToBackend() {}

    public static synchronized void install(int port) {
        if (System.getProperty(INSTALLED) != null) return;
        System.setProperty(INSTALLED, "true");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                int p = Integer.parseInt(System.getProperty("melretro.backend.port", String.valueOf(port)));
                return new URL("http", "127.0.0.1", p, u.getFile()).openConnection();
            }
        });
    }
}
