/*
 * Rebuilds a value of type T from bytes; unreadable bytes may raise IOException.
 */
package com.fr.collections.api;

import java.io.IOException;

public interface Decoder<T> {

    T decode(byte[] bytes) throws IOException;
}
