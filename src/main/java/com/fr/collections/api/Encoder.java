/*
 * Turns any object into bytes; writing may fail with IOException.
 */
package com.fr.collections.api;

import java.io.IOException;

public interface Encoder {

    byte[] encode(Object in) throws IOException;
}
