// Stand-in for the runtime platform's type of zip entry values.
package com.e1c.g5rt.appliedobjects.zip.common;

import com.e1c.g5rt.types.IG5Type;

public enum G5ZipEntryType implements IG5Type {
    INSTANCE
}
