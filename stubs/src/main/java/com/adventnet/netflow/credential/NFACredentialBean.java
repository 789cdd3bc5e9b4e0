/* Stand-in for the host product's (NetFlow Analyzer) NFACredentialBean: a user's id and login name. */
package com.adventnet.netflow.credential;

public class NFACredentialBean {

    private final Long userID;
    private String userName;

    public NFACredentialBean(Long userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
