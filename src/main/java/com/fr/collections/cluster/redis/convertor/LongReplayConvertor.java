/*
 * Passes an integer reply through as a Long; nil gives null.
 */
package com.fr.collections.cluster.redis.convertor;

import com.fr.collections.cluster.redis.Convertor;

public class LongReplayConvertor implements Convertor<Long> {

    @Override
    public Long convert(Object reply) {
        return (Long) reply;
    }
}
