package com.jaldelio.abuchaarikhwan;

/**
 * Sends the app's http:// requests, such as the tracks' http://localhost:8000/... URLs, to a
 * loopback server on a free port acting as their HTTP proxy, so no test needs a fixed port. The
 * settings found when it was made are put back by restore().
 */
final class LoopbackProxy {
    private static final String[] KEYS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts", "http.keepAlive"};
    /**
     * An entry stays null where the property was unset; restore clears those keys rather than
     * setting them.
     */
    private final String[] saved = new String[KEYS.length];

    LoopbackProxy() {
        for (int i = 0; i < KEYS.length; i++) saved[i] = System.getProperty(KEYS[i]);
    }

    /** From now on requests go to 127.0.0.1:port, on new connections. */
    void to(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        System.setProperty("http.nonProxyHosts", "");
        // With keep-alive off, no pooled connection to an earlier port is reused, so a new port
        // takes effect.
        System.setProperty("http.keepAlive", "false");
    }

    void restore() {
        for (int i = 0; i < KEYS.length; i++) {
            if (saved[i] == null) System.clearProperty(KEYS[i]);
            else System.setProperty(KEYS[i], saved[i]);
        }
    }
}
