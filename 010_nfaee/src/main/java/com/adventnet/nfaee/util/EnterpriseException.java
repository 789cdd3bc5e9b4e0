package com.adventnet.nfaee.util;

/**
 * A failure while talking to another NFAEE installation (Central Server or collector).
 */
public class EnterpriseException extends Exception {

    private static final long serialVersionUID = 1L;

    public EnterpriseException(String message, Throwable cause) {
        super(message, cause);
    }
}
