/* Stand-in for the host product's (NetFlow Analyzer) NFACredentialBean: a user's login name. */
package com.adventnet.netflow.credential;

public class NFACredentialBean {

    private String userName;

    public NFACredentialBean(Long userID) {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
