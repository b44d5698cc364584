// Stands in for the maker's com.quameria.network.Network: the HTTP header and URI helpers the tree calls.
package com.quameria.network;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class Network {

    private Network() {
    }

    /** Content-Disposition for a download, with the UTF-8 name per RFC 5987 */
    public static String getFileDownloadHeader(String fileName) {
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        return "attachment; filename=\"%s\"; filename*=UTF-8''%s".formatted(encoded, encoded);
    }

    /** the last path segment of a URI or path, without query and extension: /a/b/c.jpg?x=1 → c */
    public static String simpleURIFileName(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return 0 < dot ? name.substring(0, dot) : name;
    }
}
