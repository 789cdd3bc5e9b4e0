/* Stand-in for the host product's (authentication) Credential: who the current request runs as. */
package com.adventnet.authentication;

public class Credential {

    private final Long userId;
    private final String loginName;

    public Credential(Long userId, String loginName) {
        this.userId = userId;
        this.loginName = loginName;
    }

    public Long getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }
}
