/* Stand-in for the host product's (OpManager persistence) PersistenceException: a failed persistence set-up step. */
package com.adventnet.persistence;

public class PersistenceException extends Exception {
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
