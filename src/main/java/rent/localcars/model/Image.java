package rent.localcars.model;

import java.io.Serializable;

/**
 * Фото авто; url is a path on the server (e.g. "/pic/..."), callers prefix server_url.
 */

public class Image implements Serializable {
    private String url; // адрес

    public String getUrl() {
        return url;
    }
}
