package com.fr.collections.cluster.redis.convertor;

import com.fr.collections.cluster.redis.Convertor;

/**
 * True only for the integer reply 1, which is also what a script's true becomes.
 */
public class BooleanReplayConvertor implements Convertor<Boolean> {

    @Override
    public Boolean convert(Object reply) {
        return Long.valueOf(1).equals(reply);
    }
}
