/* Stand-in for the host product's (authentication) Credential: who the current request runs as. */
package com.adventnet.authentication;

public class Credential {

    private final Long userId;

    public Credential(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }
}
