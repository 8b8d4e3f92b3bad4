/*
 * Declares the binary Redis commands that callers use without knowing whether one server or a
 * cluster answers; keys, fields and values are raw byte arrays, and replies keep Redis
 * conventions, with boxed numbers and null for missing data. Callers get an implementation that
 * holds one connection and must call close() when done with it.
 */
package com.fr.store.impl.redis.accessor;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.params.ZIncrByParams;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Redis commands the collections send, over one connection to a stand-alone server or a
 * cluster. close() hands the connection back.
 */
public interface FineJedis {

    String set(byte[] key, byte[] value);

    String set(byte[] key, byte[] value, SetParams params);

    byte[] get(byte[] key);

    Boolean exists(byte[] key);

    /**
     * Takes a single key despite the parameter name; several keys need several calls.
     */
    Long del(byte[] keys);

    Long unlink(byte[] keys);

    String type(byte[] key);

    /**
     * expire counts seconds while pexpire counts milliseconds; mixing them up turns a 30-second
     * lease into 30000 seconds or 30 ms.
     */
    Long expire(byte[] key, int seconds);

    Long expireAt(byte[] key, long unixTime);

    Long ttl(byte[] key);

    byte[] getSet(byte[] key, byte[] value);

    /**
     * Sets no expiry; set with SetParams nx and px claims a key and its lease in one command,
     * which a separate expire call after this cannot.
     */
    Long setnx(byte[] key, byte[] value);

    Long decr(byte[] key);

    Long incrBy(byte[] key, long integer);

    Double incrByFloat(byte[] key, double integer);

    Long incr(byte[] key);

    Long append(byte[] key, byte[] value);

    byte[] substr(byte[] key, int start, int end);

    Long hset(byte[] key, byte[] field, byte[] value);

    Long hset(byte[] key, Map<byte[], byte[]> hash);

    byte[] hget(byte[] key, byte[] field);

    Long hsetnx(byte[] key, byte[] field, byte[] value);

    String hmset(byte[] key, Map<byte[], byte[]> hash);

    List<byte[]> hmget(byte[] key, byte[]... fields);

    Long hincrBy(byte[] key, byte[] field, long value);

    Double hincrByFloat(byte[] key, byte[] field, double value);

    Boolean hexists(byte[] key, byte[] field);

    Long hdel(byte[] key, byte[]... fields);

    Long hlen(byte[] key);

    /**
     * Java byte arrays compare by identity, so contains or get with a freshly encoded array misses
     * even when the bytes match; compare with Arrays.equals while iterating.
     */
    Set<byte[]> hkeys(byte[] key);

    Collection<byte[]> hvals(byte[] key);

    Map<byte[], byte[]> hgetAll(byte[] key);

    Long rpush(byte[] key, byte[]... strings);

    Long lpush(byte[] key, byte[]... strings);

    Long llen(byte[] key);

    List<byte[]> lrange(byte[] key, long start, long stop);

    String ltrim(byte[] key, long start, long stop);

    byte[] lindex(byte[] key, long index);

    String lset(byte[] key, long index, byte[] value);

    byte[] lpop(byte[] key);

    byte[] rpop(byte[] key);

    Long sadd(byte[] key, byte[]... members);

    Set<byte[]> smembers(byte[] key);

    Long srem(byte[] key, byte[]... member);

    /**
     * Removes the returned member; srandmember returns members without removing them.
     */
    byte[] spop(byte[] key);

    Set<byte[]> spop(byte[] key, long count);

    Long scard(byte[] key);

    Boolean sismember(byte[] key, byte[] member);

    byte[] srandmember(byte[] key);

    List<byte[]> srandmember(byte[] key, int count);

    /**
     * Scores are doubles, so integer scores above 2^53 lose precision.
     */
    Long zadd(byte[] key, double score, byte[] member);

    Long zadd(byte[] key, double score, byte[] member, ZAddParams params);

    Long zadd(byte[] key, Map<byte[], Double> scoreMembers);

    Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params);

    Set<byte[]> zrange(byte[] key, long start, long end);

    Long zrem(byte[] key, byte[]... members);

    Double zincrby(byte[] key, double score, byte[] member);

    Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params);

    Long zrank(byte[] key, byte[] member);

    Long zrevrank(byte[] key, byte[] member);

    Set<byte[]> zrevrange(byte[] key, long start, long end);

    /**
     * Tuple carries both the member bytes and the score, so one call replaces a zrange followed by
     * a zscore per member.
     */
    Set<Tuple> zrangeWithScores(byte[] key, long start, long end);

    Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end);

    Long zcard(byte[] key);

    Double zscore(byte[] key, byte[] member);

    List<byte[]> sort(byte[] key);

    List<byte[]> sort(byte[] key, SortingParams sortingParameters);

    Long zcount(byte[] key, double min, double max);

    Long zcount(byte[] key, byte[] min, byte[] max);

    Set<byte[]> zrangeByScore(byte[] key, double min, double max);

    Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max);

    Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count);

    Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count);

    Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max);

    Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max);

    Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count);

    Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count);

    Set<byte[]> zrevrangeByScore(byte[] key, double max, double min);

    Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min);

    Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count);

    Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count);

    Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min);

    Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count);

    Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min);

    Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count);

    Long zremrangeByRank(byte[] key, long start, long end);

    Long strlen(byte[] key);

    Long lpushx(byte[] key, byte[]... strings);

    Long persist(byte[] key);

    Long rpushx(byte[] key, byte[]... strings);

    byte[] echo(byte[] string);

    Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value);

    Long setrange(byte[] key, long offset, byte[] value);

    byte[] getrange(byte[] key, long startOffset, long endOffset);

    /**
     * keyCount is bytes here while evalsha takes an int; both count the leading params that are
     * keys, e.g. 1 with the params key and token.
     */
    Object eval(byte[] script, byte[] keyCount, byte[]... params);

    Object evalsha(byte[] sha1, int keyCount, byte[]... params);

    Long bitcount(byte[] key);

    Long bitcount(byte[] key, long start, long end);

    /**
     * serializedValue must be in the server's DUMP format.
     */
    String restore(byte[] key, int ttl, byte[] serializedValue);

    Long pexpire(byte[] key, int milliseconds);

    Long pexpireAt(byte[] key, long millisecondsTimestamp);

    Long pttl(byte[] key);

    String psetex(byte[] key, long milliseconds, byte[] value);

    Long pfadd(byte[] key, byte[]... elements);

    Long pfcount(byte[] key);

    /**
     * ScanParams can set a MATCH pattern and a COUNT hint; COUNT is only a hint, so a page may
     * hold more or fewer entries.
     */
    ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params);

    ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params);

    ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params);

    Long geoadd(byte[] key, double longitude, double latitude, byte[] member);

    Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap);

    /**
     * Arguments are the raw subcommand words, such as GET, u8 and 0, each encoded as bytes.
     */
    List<Long> bitfield(byte[] key, byte[]... arguments);

    Long hstrlen(byte[] key, byte[] field);

    Long lrem(byte[] key, long count, byte[] value);

    /**
     * Call it once after the last command, also after a failure, or the connection stays out of
     * its pool.
     */
    void close();
}
