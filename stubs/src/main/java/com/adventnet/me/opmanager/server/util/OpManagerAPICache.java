/* Stand-in for the host product's (OpManager) OpManagerAPICache: the cached API key entry of one user. */
package com.adventnet.me.opmanager.server.util;

public class OpManagerAPICache {

    private final String userName;
    private final String apiKey;

    public OpManagerAPICache(String userName, String apiKey) {
        this.userName = userName;
        this.apiKey = apiKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getAPIKey() {
        return apiKey;
    }
}
