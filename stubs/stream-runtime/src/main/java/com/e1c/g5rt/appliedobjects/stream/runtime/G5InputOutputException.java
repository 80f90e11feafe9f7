// Stand-in for the runtime platform's input/output error.
package com.e1c.g5rt.appliedobjects.stream.runtime;

public class G5InputOutputException extends RuntimeException {

    public G5InputOutputException(String message) {
        super(message);
    }

    public G5InputOutputException(String message, Throwable cause) {
        super(message, cause);
    }
}
