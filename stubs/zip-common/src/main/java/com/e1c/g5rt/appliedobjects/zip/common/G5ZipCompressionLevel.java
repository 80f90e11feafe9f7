// Stand-in for the runtime platform's zip compression levels.
package com.e1c.g5rt.appliedobjects.zip.common;

public enum G5ZipCompressionLevel {
    NO_COMPRESSION, FASTEST, FAST, NORMAL, MAXIMUM
}
