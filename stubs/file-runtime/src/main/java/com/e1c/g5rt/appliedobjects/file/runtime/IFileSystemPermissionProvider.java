// Stand-in for the runtime platform's file access guard, which the runtime's caller implements.
package com.e1c.g5rt.appliedobjects.file.runtime;

public interface IFileSystemPermissionProvider {

    /**
     * Throws FilePermissionException when the path may not be read.
     */
    void checkFileSystemRead(String path) throws FilePermissionException;

    /**
     * Throws FilePermissionException when the path may not be written.
     */
    void checkFileSystemWrite(String path) throws FilePermissionException;
}
