package com.e1c.g5rt.appliedobjects.zip.runtime;

/**
 * An encryption method was asked for an archive that has no password. Unchecked, since it is
 * thrown from inside suppliers.
 */
public class InvalidEncryptionMethodException extends RuntimeException {

    public InvalidEncryptionMethodException(String message) {
        super(message);
    }
}
