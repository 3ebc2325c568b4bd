/*
 * Stand-in for the platform library's client (com.dravaren.api), a sign-in service that cannot be
 * had: init signs a user in locally and opens a session with a fresh token.
 */
package com.dravaren.api;

import java.util.UUID;

public class DravarenClient {
    private String sessionToken;

    public void init(String user, String password) {
        sessionToken = UUID.nameUUIDFromBytes((user + ":" + password).getBytes()) + "-" + UUID.randomUUID();
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
