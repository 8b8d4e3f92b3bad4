package com.fr.collections.cluster.redis.convertor;

import com.fr.collections.cluster.redis.Convertor;

/**
 * A command that cannot fail once it has replied, such as RPUSH, is true.
 */
public class TrueReplayConvertor implements Convertor<Boolean> {

    @Override
    public Boolean convert(Object reply) {
        return true;
    }
}
