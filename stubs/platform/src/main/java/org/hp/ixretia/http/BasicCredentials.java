package org.hp.ixretia.http;

/**
 * Stand-in for the platform library's basic (user and password) credentials.
 */
public class BasicCredentials implements Credentials {

    private final String url;

    private final String username;

    private final String password;

    public BasicCredentials(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
