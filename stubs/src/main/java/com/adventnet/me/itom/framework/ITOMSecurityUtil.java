/* Stand-in for the host product's (OpManager ITOM framework) ITOMSecurityUtil: random keys from SecureRandom. */
package com.adventnet.me.itom.framework;

import java.security.SecureRandom;

public class ITOMSecurityUtil {

    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private final SecureRandom random = new SecureRandom();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    /** 32 random bytes as 64 hex characters. */
    public String getSecureRandomKey() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }
}
