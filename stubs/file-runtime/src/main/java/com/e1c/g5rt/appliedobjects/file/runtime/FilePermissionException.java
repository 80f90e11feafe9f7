// Stand-in for the runtime platform's refused file access.
package com.e1c.g5rt.appliedobjects.file.runtime;

public class FilePermissionException extends RuntimeException {

    public FilePermissionException(String path, Throwable cause) {
        super(path, cause);
    }
}
