/*
 * Adapts one Jedis connection to the FineJedis interface. Each method forwards its binary-key
 * command unchanged to the wrapped connection and returns the reply as is, with no retries,
 * conversion or error handling. Redis errors and connection failures therefore surface as the
 * exceptions Jedis throws. The wrapper keeps no state besides the connection, so the commands
 * share nothing but that connection and its server-side data.
 */
package com.fr.store.impl.redis.accessor;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.Jedis;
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
 * One pooled connection to a stand-alone server; close() returns it to its pool.
 */
public class StandAloneJedis implements FineJedis {
    /**
     * The only state; every command goes through it. A Jedis connection is not meant for
     * concurrent use, so one wrapper should serve one thread at a time.
     */
    private final Jedis jedis;

    /**
     * Takes ownership of the connection: close() below closes it, so closing it elsewhere as well
     * would close it twice.
     */
    public StandAloneJedis(Jedis jedis) {
        this.jedis = jedis;
    }

    @Override
    public String set(byte[] key, byte[] value) {
        return jedis.set(key, value);
    }

    /**
     * SetParams carries SET options such as NX, XX, EX or PX. With NX or XX the reply is null when
     * the condition blocks the write, and "OK" otherwise.
     */
    @Override
    public String set(byte[] key, byte[] value, SetParams params) {
        return jedis.set(key, value, params);
    }

    @Override
    public byte[] get(byte[] key) {
        return jedis.get(key);
    }

    /**
     * Single-key EXISTS, reported as a Boolean rather than a count.
     */
    @Override
    public Boolean exists(byte[] key) {
        return jedis.exists(key);
    }

    /**
     * The parameter is a single key despite its plural name. The reply is 1 if the key was deleted
     * and 0 if it did not exist.
     */
    @Override
    public Long del(byte[] keys) {
        return jedis.del(keys);
    }

    /**
     * Works like del, but the server frees the value's memory in the background, so the call
     * returns quickly even for a large value.
     */
    @Override
    public Long unlink(byte[] keys) {
        return jedis.unlink(keys);
    }

    /**
     * Returns the Redis type name, such as "string", "hash" or "zset", and "none" for a missing
     * key.
     */
    @Override
    public String type(byte[] key) {
        return jedis.type(key);
    }

    /**
     * Takes a duration in seconds as an int. The reply is 1 when the timeout was set and 0 when
     * the key does not exist.
     */
    @Override
    public Long expire(byte[] key, int seconds) {
        return jedis.expire(key, seconds);
    }

    /**
     * unixTime is an absolute time in seconds since the epoch, not a duration. A time already past
     * deletes the key.
     */
    @Override
    public Long expireAt(byte[] key, long unixTime) {
        return jedis.expireAt(key, unixTime);
    }

    /**
     * Returns the remaining seconds, or -2 when the key is missing and -1 when it has no timeout.
     * Check the sign before treating the value as a time.
     */
    @Override
    public Long ttl(byte[] key) {
        return jedis.ttl(key);
    }

    @Override
    public byte[] getSet(byte[] key, byte[] value) {
        return jedis.getSet(key, value);
    }

    /**
     * Writes only when the key is absent: 1 means this call stored the value, 0 means an existing
     * value was kept.
     */
    @Override
    public Long setnx(byte[] key, byte[] value) {
        return jedis.setnx(key, value);
    }

    @Override
    public Long decr(byte[] key) {
        return jedis.decr(key);
    }

    /**
     * Fails with a Redis error when the stored value is not an integer or when the result would
     * overflow a signed 64-bit integer; decr and incr share these rules.
     */
    @Override
    public Long incrBy(byte[] key, long integer) {
        return jedis.incrBy(key, integer);
    }

    /**
     * The amount may be fractional and the result comes back as a Double. For example, a stored
     * 10.5 plus 0.1 gives 10.6, subject to floating-point rounding.
     */
    @Override
    public Double incrByFloat(byte[] key, double integer) {
        return jedis.incrByFloat(key, integer);
    }

    @Override
    public Long incr(byte[] key) {
        return jedis.incr(key);
    }

    @Override
    public Long append(byte[] key, byte[] value) {
        return jedis.append(key, value);
    }

    /**
     * start and end are both inclusive byte offsets and may be negative to count from the end; 0
     * and -1 return the whole value.
     */
    @Override
    public byte[] substr(byte[] key, int start, int end) {
        return jedis.substr(key, start, end);
    }

    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        return jedis.hset(key, field, value);
    }

    /**
     * Sets every field of the map in one command. The reply counts only new fields, so overwriting
     * 3 existing fields and adding 1 returns 1.
     */
    @Override
    public Long hset(byte[] key, Map<byte[], byte[]> hash) {
        return jedis.hset(key, hash);
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return jedis.hget(key, field);
    }

    @Override
    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        return jedis.hsetnx(key, field, value);
    }

    /**
     * Makes the same writes as the map form of hset, but the reply is "OK" instead of a count of
     * new fields.
     */
    @Override
    public String hmset(byte[] key, Map<byte[], byte[]> hash) {
        return jedis.hmset(key, hash);
    }

    /**
     * The returned list lines up with fields, with null in each slot whose field is missing.
     */
    @Override
    public List<byte[]> hmget(byte[] key, byte[]... fields) {
        return jedis.hmget(key, fields);
    }

    @Override
    public Long hincrBy(byte[] key, byte[] field, long value) {
        return jedis.hincrBy(key, field, value);
    }

    @Override
    public Double hincrByFloat(byte[] key, byte[] field, double value) {
        return jedis.hincrByFloat(key, field, value);
    }

    @Override
    public Boolean hexists(byte[] key, byte[] field) {
        return jedis.hexists(key, field);
    }

    @Override
    public Long hdel(byte[] key, byte[]... fields) {
        return jedis.hdel(key, fields);
    }

    @Override
    public Long hlen(byte[] key) {
        return jedis.hlen(key);
    }

    @Override
    public Set<byte[]> hkeys(byte[] key) {
        return jedis.hkeys(key);
    }

    @Override
    public Collection<byte[]> hvals(byte[] key) {
        return jedis.hvals(key);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        return jedis.hgetAll(key);
    }

    @Override
    public Long rpush(byte[] key, byte[]... strings) {
        return jedis.rpush(key, strings);
    }

    @Override
    public Long lpush(byte[] key, byte[]... strings) {
        return jedis.lpush(key, strings);
    }

    @Override
    public Long llen(byte[] key) {
        return jedis.llen(key);
    }

    /**
     * start and stop are inclusive and may be negative, so 0 and -1 read the whole list. A range
     * past the end returns an empty list rather than failing.
     */
    @Override
    public List<byte[]> lrange(byte[] key, long start, long stop) {
        return jedis.lrange(key, start, stop);
    }

    /**
     * Keeps only the inclusive range. A range that selects nothing empties the list, and Redis
     * then deletes the key.
     */
    @Override
    public String ltrim(byte[] key, long start, long stop) {
        return jedis.ltrim(key, start, stop);
    }

    @Override
    public byte[] lindex(byte[] key, long index) {
        return jedis.lindex(key, index);
    }

    /**
     * Fails with a Redis error when the index is out of range, instead of growing the list.
     */
    @Override
    public String lset(byte[] key, long index, byte[] value) {
        return jedis.lset(key, index, value);
    }

    @Override
    public byte[] lpop(byte[] key) {
        return jedis.lpop(key);
    }

    @Override
    public byte[] rpop(byte[] key) {
        return jedis.rpop(key);
    }

    @Override
    public Long sadd(byte[] key, byte[]... members) {
        return jedis.sadd(key, members);
    }

    @Override
    public Set<byte[]> smembers(byte[] key) {
        return jedis.smembers(key);
    }

    @Override
    public Long srem(byte[] key, byte[]... member) {
        return jedis.srem(key, member);
    }

    @Override
    public byte[] spop(byte[] key) {
        return jedis.spop(key);
    }

    /**
     * Pops up to count random members; fewer come back when the set is smaller.
     */
    @Override
    public Set<byte[]> spop(byte[] key, long count) {
        return jedis.spop(key, count);
    }

    @Override
    public Long scard(byte[] key) {
        return jedis.scard(key);
    }

    @Override
    public Boolean sismember(byte[] key, byte[] member) {
        return jedis.sismember(key, member);
    }

    @Override
    public byte[] srandmember(byte[] key) {
        return jedis.srandmember(key);
    }

    /**
     * A positive count gives distinct members. A negative count allows repeats and always returns
     * its absolute value, so -5 on a 2-member set returns 5 members.
     */
    @Override
    public List<byte[]> srandmember(byte[] key, int count) {
        return jedis.srandmember(key, count);
    }

    @Override
    public Long zadd(byte[] key, double score, byte[] member) {
        return jedis.zadd(key, score, member);
    }

    /**
     * ZAddParams selects NX, XX or CH. With CH the reply counts changed scores as well as added
     * members.
     */
    @Override
    public Long zadd(byte[] key, double score, byte[] member, ZAddParams params) {
        return jedis.zadd(key, score, member, params);
    }

    @Override
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers) {
        return jedis.zadd(key, scoreMembers);
    }

    @Override
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params) {
        return jedis.zadd(key, scoreMembers, params);
    }

    @Override
    public Set<byte[]> zrange(byte[] key, long start, long end) {
        return jedis.zrange(key, start, end);
    }

    @Override
    public Long zrem(byte[] key, byte[]... members) {
        return jedis.zrem(key, members);
    }

    @Override
    public Double zincrby(byte[] key, double score, byte[] member) {
        return jedis.zincrby(key, score, member);
    }

    /**
     * With ZIncrByParams set to NX or XX the increment may be skipped, and the reply is then null.
     */
    @Override
    public Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params) {
        return jedis.zincrby(key, score, member, params);
    }

    /**
     * Ranks count from 0 in ascending score order (zrevrank uses descending order); a missing
     * member gives null.
     */
    @Override
    public Long zrank(byte[] key, byte[] member) {
        return jedis.zrank(key, member);
    }

    @Override
    public Long zrevrank(byte[] key, byte[] member) {
        return jedis.zrevrank(key, member);
    }

    @Override
    public Set<byte[]> zrevrange(byte[] key, long start, long end) {
        return jedis.zrevrange(key, start, end);
    }

    @Override
    public Set<Tuple> zrangeWithScores(byte[] key, long start, long end) {
        return jedis.zrangeWithScores(key, start, end);
    }

    @Override
    public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end) {
        return jedis.zrevrangeWithScores(key, start, end);
    }

    @Override
    public Long zcard(byte[] key) {
        return jedis.zcard(key);
    }

    @Override
    public Double zscore(byte[] key, byte[] member) {
        return jedis.zscore(key, member);
    }

    @Override
    public List<byte[]> sort(byte[] key) {
        return jedis.sort(key);
    }

    @Override
    public List<byte[]> sort(byte[] key, SortingParams sortingParameters) {
        return jedis.sort(key, sortingParameters);
    }

    @Override
    public Long zcount(byte[] key, double min, double max) {
        return jedis.zcount(key, min, max);
    }

    /**
     * The byte[] bounds use Redis range syntax: "(" marks an exclusive bound, and "-inf" and
     * "+inf" are open ends. For example, "(1" and "+inf" count the scores above 1.
     */
    @Override
    public Long zcount(byte[] key, byte[] min, byte[] max) {
        return jedis.zcount(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, double min, double max) {
        return jedis.zrangeByScore(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max) {
        return jedis.zrangeByScore(key, min, max);
    }

    /**
     * offset and count page through the matches in score order; the byte[] and WithScores variants
     * below page the same way.
     */
    @Override
    public Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count) {
        return jedis.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count) {
        return jedis.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max) {
        return jedis.zrangeByScoreWithScores(key, min, max);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max) {
        return jedis.zrangeByScoreWithScores(key, min, max);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count) {
        return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count) {
        return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
    }

    /**
     * The reverse forms take max before min. Passing the bounds in min-max order returns an empty
     * set.
     */
    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min) {
        return jedis.zrevrangeByScore(key, max, min);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min) {
        return jedis.zrevrangeByScore(key, max, min);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count) {
        return jedis.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count) {
        return jedis.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min) {
        return jedis.zrevrangeByScoreWithScores(key, max, min);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
        return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min) {
        return jedis.zrevrangeByScoreWithScores(key, max, min);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count) {
        return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

    /**
     * Removes by rank, inclusive at both ends; negative ranks count from the highest score.
     */
    @Override
    public Long zremrangeByRank(byte[] key, long start, long end) {
        return jedis.zremrangeByRank(key, start, end);
    }

    @Override
    public Long strlen(byte[] key) {
        return jedis.strlen(key);
    }

    /**
     * lpushx and rpushx push only onto a list that already exists and return 0 otherwise, so they
     * never create the key.
     */
    @Override
    public Long lpushx(byte[] key, byte[]... strings) {
        return jedis.lpushx(key, strings);
    }

    /**
     * Returns 1 when a timeout was removed and 0 when the key had none or does not exist.
     */
    @Override
    public Long persist(byte[] key) {
        return jedis.persist(key);
    }

    @Override
    public Long rpushx(byte[] key, byte[]... strings) {
        return jedis.rpushx(key, strings);
    }

    @Override
    public byte[] echo(byte[] string) {
        return jedis.echo(string);
    }

    /**
     * Returns the new length, -1 when pivot is not in the list, and 0 when the key is missing.
     */
    @Override
    public Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value) {
        return jedis.linsert(key, where, pivot, value);
    }

    /**
     * Pads with zero bytes when offset lies beyond the current end; the reply is the new length.
     */
    @Override
    public Long setrange(byte[] key, long offset, byte[] value) {
        return jedis.setrange(key, offset, value);
    }

    @Override
    public byte[] getrange(byte[] key, long startOffset, long endOffset) {
        return jedis.getrange(key, startOffset, endOffset);
    }

    /**
     * keyCount is the number of keys written as decimal text bytes; "2".getBytes() marks the first
     * two params as keys and the rest as arguments. evalsha below takes the count as an int and
     * runs a script the server already holds under that SHA-1 digest.
     */
    @Override
    public Object eval(byte[] script, byte[] keyCount, byte[]... params) {
        return jedis.eval(script, keyCount, params);
    }

    @Override
    public Object evalsha(byte[] sha1, int keyCount, byte[]... params) {
        return jedis.evalsha(sha1, keyCount, params);
    }

    @Override
    public Long bitcount(byte[] key) {
        return jedis.bitcount(key);
    }

    /**
     * start and end are byte offsets, not bit offsets, and both are inclusive.
     */
    @Override
    public Long bitcount(byte[] key, long start, long end) {
        return jedis.bitcount(key, start, end);
    }

    /**
     * ttl is in milliseconds, and 0 restores the key without a timeout. The call fails when the
     * key already exists.
     */
    @Override
    public String restore(byte[] key, int ttl, byte[] serializedValue) {
        return jedis.restore(key, ttl, serializedValue);
    }

    /**
     * An int of milliseconds caps the duration at 2147483647 ms, about 24.8 days. pexpireAt
     * instead takes an absolute epoch time in milliseconds.
     */
    @Override
    public Long pexpire(byte[] key, int milliseconds) {
        return jedis.pexpire(key, milliseconds);
    }

    @Override
    public Long pexpireAt(byte[] key, long millisecondsTimestamp) {
        return jedis.pexpireAt(key, millisecondsTimestamp);
    }

    /**
     * Uses the same -2 and -1 codes as ttl, but the remainder is in milliseconds.
     */
    @Override
    public Long pttl(byte[] key) {
        return jedis.pttl(key);
    }

    @Override
    public String psetex(byte[] key, long milliseconds, byte[] value) {
        return jedis.psetex(key, milliseconds, value);
    }

    /**
     * Returns 1 when the estimated cardinality changed and 0 otherwise; pfcount gives the
     * approximate number of distinct elements.
     */
    @Override
    public Long pfadd(byte[] key, byte[]... elements) {
        return jedis.pfadd(key, elements);
    }

    @Override
    public Long pfcount(byte[] key) {
        return jedis.pfcount(key);
    }

    /**
     * A scan starts with cursor "0" and ends when the returned cursor is "0" again. An element may
     * appear in more than one page, so callers that need each element once must drop repeats.
     */
    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) {
        return jedis.hscan(key, cursor, params);
    }

    @Override
    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
        return jedis.sscan(key, cursor, params);
    }

    @Override
    public ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params) {
        return jedis.zscan(key, cursor, params);
    }

    /**
     * Longitude comes before latitude; the reply counts the newly added members.
     */
    @Override
    public Long geoadd(byte[] key, double longitude, double latitude, byte[] member) {
        return jedis.geoadd(key, longitude, latitude, member);
    }

    @Override
    public Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap) {
        return jedis.geoadd(key, memberCoordinateMap);
    }

    @Override
    public List<Long> bitfield(byte[] key, byte[]... arguments) {
        return jedis.bitfield(key, arguments);
    }

    /**
     * Returns 0 when the key or the field is missing.
     */
    @Override
    public Long hstrlen(byte[] key, byte[] field) {
        return jedis.hstrlen(key, field);
    }

    /**
     * count > 0 removes from the head, count < 0 from the tail, and 0 removes every match. For
     * example, count -1 removes only the last occurrence.
     */
    @Override
    public Long lrem(byte[] key, long count, byte[] value) {
        return jedis.lrem(key, count, value);
    }

    /**
     * Do not use the wrapper after this call, since the same connection may already be serving
     * another caller.
     */
    @Override
    public void close() {
        jedis.close();
    }
}
