/*
 * Gathers shared converters that turn raw Redis or script replies into typed values such as
 * Integer, Long, Boolean and a hash ScanResult. Interface fields are implicitly public static
 * final, so one instance of each is shared by every user. RedisCacheMap uses LONG_CONVERTOR,
 * BOOLEAN_CONVERTOR and EVAL_HSCAN_CONVERTOR.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.cluster.redis.convertor.BooleanMoreThanZeroReplayConvertor;
import com.fr.collections.cluster.redis.convertor.BooleanReplayConvertor;
import com.fr.collections.cluster.redis.convertor.EvalHScanReplayConvertor;
import com.fr.collections.cluster.redis.convertor.IntegerReplayConvertor;
import com.fr.collections.cluster.redis.convertor.LongReplayConvertor;
import com.fr.collections.cluster.redis.convertor.TrueReplayConvertor;
import redis.clients.jedis.ScanResult;

import java.util.Map;

/**
 * Redis 返回结果转换
 *
 */
public interface RedisCommandsResultCovert {

    Convertor<Integer> INT_CONVERTOR = new IntegerReplayConvertor();

    Convertor<Long> LONG_CONVERTOR = new LongReplayConvertor();

    /**
     * RedisCacheMap.getScanResult uses this to turn the scan script's reply into a ScanResult of
     * raw key and value bytes.
     */
    Convertor<ScanResult<Map.Entry<byte[], byte[]>>> EVAL_HSCAN_CONVERTOR = new EvalHScanReplayConvertor();


    Convertor<Boolean> BOOLEAN_CONVERTOR = new BooleanReplayConvertor();

    Convertor<Boolean> MORE_THAN_ZERO = new BooleanMoreThanZeroReplayConvertor();

    Convertor<Boolean> RPUSH_BOOLEAN = new TrueReplayConvertor();
}
