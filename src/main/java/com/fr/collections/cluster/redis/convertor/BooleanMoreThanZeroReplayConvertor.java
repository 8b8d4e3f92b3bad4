/*
 * True for an integer reply above zero; false for nil, 0 or a negative count.
 */
package com.fr.collections.cluster.redis.convertor;

import com.fr.collections.cluster.redis.Convertor;

public class BooleanMoreThanZeroReplayConvertor implements Convertor<Boolean> {

    @Override
    public Boolean convert(Object reply) {
        return reply != null && (Long) reply > 0;
    }
}
