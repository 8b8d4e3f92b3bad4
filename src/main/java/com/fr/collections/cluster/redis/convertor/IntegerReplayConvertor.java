package com.fr.collections.cluster.redis.convertor;

import com.fr.collections.cluster.redis.Convertor;

/**
 * An integer reply as an Integer; nil stays null.
 */
public class IntegerReplayConvertor implements Convertor<Integer> {

    @Override
    public Integer convert(Object reply) {
        return reply == null ? null : ((Long) reply).intValue();
    }
}
