// Stand-in for the runtime platform's type descriptor.
package com.e1c.g5rt.types;

public interface IG5Type {
}
