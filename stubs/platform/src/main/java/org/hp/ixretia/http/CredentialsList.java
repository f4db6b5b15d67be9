package org.hp.ixretia.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform library's list of credentials, looked up by URL prefix.
 */
public class CredentialsList {

    private final List<Credentials> credentials = new ArrayList<Credentials>();

    public void addCredentials(Credentials credential) {
        credentials.add(credential);
    }

    /**
     * @return the first credentials whose URL prefixes the given URL, or null; no realm is kept,
     *         so the realm is not compared
     */
    public Credentials getCredentials(String url, String realm) {
        for (Credentials credential : credentials) {
            if (url != null && credential.getUrl() != null && url.startsWith(credential.getUrl())) {
                return credential;
            }
        }
        return null;
    }
}
