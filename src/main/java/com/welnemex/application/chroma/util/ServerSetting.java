package com.welnemex.application.chroma.util;

/**
 * The one setting that points the app's servers at another machine. When the system property
 * "welnemex.server.url" is set (e.g. "http://127.0.0.1:41234"), it replaces the scheme and host
 * of every base URL the code names; the path stays. Unset, the URLs stay as they are.
 */
public final class ServerSetting {
    public static final String PROPERTY = "welnemex.server.url";

    private ServerSetting() {}

    public static String url(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }
}
