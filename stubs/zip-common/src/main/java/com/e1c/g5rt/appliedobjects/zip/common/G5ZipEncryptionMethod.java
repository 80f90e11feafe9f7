// Stand-in for the runtime platform's zip encryption methods.
package com.e1c.g5rt.appliedobjects.zip.common;

public enum G5ZipEncryptionMethod {
    AES128, AES256, ZIP20
}
