/* Stand-in for the host product's (NetFlow Analyzer) NFACredentialHandler: caches one NFACredentialBean per
 * user; device or device group changes drop the cache so roles are worked out again. */
package com.adventnet.netflow.credential;

import java.util.concurrent.ConcurrentHashMap;

public class NFACredentialHandler {

    private static final NFACredentialHandler INSTANCE = new NFACredentialHandler();
    private final ConcurrentHashMap<Long, NFACredentialBean> beans = new ConcurrentHashMap<Long, NFACredentialBean>();

    public static NFACredentialHandler getInstance() {
        return INSTANCE;
    }

    public NFACredentialBean getUserGroupRole(Long userID) {
        return beans.computeIfAbsent(userID, NFACredentialBean::new);
    }

    public void resetUserGroupRoleForDeviceUpdate(Integer routerID) {
        beans.clear();
    }

    public void resetUserGroupRoleForDevGroupUpdate(int groupID) {
        beans.clear();
    }
}
