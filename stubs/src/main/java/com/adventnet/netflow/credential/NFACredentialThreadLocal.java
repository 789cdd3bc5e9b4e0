/* Stand-in for the host product's (NetFlow Analyzer) NFACredentialThreadLocal: the current request's user
 * credential values (isClientRequest, UserRole, GroupRole, ...) per thread. UserRole 0 is Administrator, 1 Operator. */
package com.adventnet.netflow.credential;

import java.util.HashMap;

public class NFACredentialThreadLocal {

    private static final String[] ROLES = {"Administrator", "Operator"};
    private static final ThreadLocal<HashMap<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void set(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object getVal(String key) {
        return VALUES.get().get(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }

    public static boolean isClntReq() {
        return "true".equalsIgnoreCase(String.valueOf(getVal("isClientRequest")));
    }

    public static boolean isUserRole(String role) {
        Object code = getVal("UserRole");
        return code instanceof Integer && (Integer) code >= 0 && (Integer) code < ROLES.length && ROLES[(Integer) code].equals(role);
    }
}
