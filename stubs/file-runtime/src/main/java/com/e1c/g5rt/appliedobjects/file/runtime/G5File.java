// Stand-in for the runtime platform's file value, on the real file system.
package com.e1c.g5rt.appliedobjects.file.runtime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class G5File {

    private final String path;

    public G5File(IFileSystemPermissionProvider permissionProvider, String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return Files.isDirectory(getFilePath());
    }

    public Path getFilePath() {
        return Paths.get(path);
    }

    public String getPath() {
        return path;
    }

    /**
     * A relative path is made absolute against the working directory.
     */
    public static String resolveRelativePath(String path) {
        return Paths.get(path).toAbsolutePath().toString();
    }

    /**
     * True for a path under java.io.tmpdir.
     */
    public static boolean isTempFile(String path) {
        Path tempDir = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
        return Paths.get(path).toAbsolutePath().normalize().startsWith(tempDir);
    }
}
