/*
 * A yes-or-no test on one value, used by listenEvent to choose which events reach a listener.
 */
package com.fr.stable;

public interface Filter<T> {

    boolean accept(T param);
}
