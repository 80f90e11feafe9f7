// Stand-in for the runtime platform's annotation.
package com.e1c.annotations;

public @interface Nonnull {
}
