/*
 * Implements FineJedis by passing each command straight to one JedisCluster, which routes a
 * single-key command to the node that owns the key's hash slot. The wrapper adds no retries,
 * encoding or checks, so Redis replies and server errors reach the caller unchanged. close()
 * passes the client to FineJedisClusterPool.returnJedisCluster, which gives it back to the live
 * pool or closes it when no pool takes it, so the wrapper must not be used afterwards.
 */
package com.fr.store.impl.redis.accessor;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.JedisCluster;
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
 * A cluster client borrowed from FineJedisClusterPool; close() gives it back to that pool.
 */
public class ClusterJedis implements FineJedis {
    /**
     * Every call on this wrapper goes to this one client.
     */
    private final JedisCluster jedisCluster;

    public ClusterJedis(JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;
    }

    @Override
    public String set(byte[] key, byte[] value) {
        // Plain SET overwrites any value and clears any expiry; the reply is "OK".
        return jedisCluster.set(key, value);
    }

    @Override
    public String set(byte[] key, byte[] value, SetParams params) {
        // With NX or XX the reply is null when the condition fails, e.g. NX on an existing key; PX
        // 30000 sets a 30-second expiry.
        return jedisCluster.set(key, value, params);
    }

    @Override
    public byte[] get(byte[] key) {
        // Returns null when the key is missing.
        return jedisCluster.get(key);
    }

    @Override
    public Boolean exists(byte[] key) {
        return jedisCluster.exists(key);
    }

    @Override
    public Long del(byte[] keys) {
        // Takes one key; replies 1 when it existed and was removed, else 0.
        return jedisCluster.del(keys);
    }

    @Override
    public Long unlink(byte[] keys) {
        // Same count as del, but the server frees the value in the background.
        return jedisCluster.unlink(keys);
    }

    @Override
    public String type(byte[] key) {
        // Replies "none" for a missing key, else the kind of value such as "hash".
        return jedisCluster.type(key);
    }

    @Override
    public Long expire(byte[] key, int seconds) {
        // Seconds from now; replies 0 when the key is missing.
        return jedisCluster.expire(key, seconds);
    }

    @Override
    public Long expireAt(byte[] key, long unixTime) {
        // An absolute Unix time in seconds, not a delay.
        return jedisCluster.expireAt(key, unixTime);
    }

    @Override
    public Long ttl(byte[] key) {
        // Replies -2 for a missing key and -1 for a key with no expiry.
        return jedisCluster.ttl(key);
    }

    @Override
    public byte[] getSet(byte[] key, byte[] value) {
        // Stores the new value and returns the old one, or null if there was none.
        return jedisCluster.getSet(key, value);
    }

    @Override
    public Long setnx(byte[] key, byte[] value) {
        // Replies 1 when it stored the value and 0 when the key already existed.
        return jedisCluster.setnx(key, value);
    }

    @Override
    public Long decr(byte[] key) {
        // A missing key counts as 0, so decr on it returns -1; a value that is not an integer
        // makes the server reply with an error.
        return jedisCluster.decr(key);
    }

    @Override
    public Long incrBy(byte[] key, long integer) {
        return jedisCluster.incrBy(key, integer);
    }

    @Override
    public Double incrByFloat(byte[] key, double integer) {
        // A missing key counts as 0: adding 1.5 to it returns 1.5.
        return jedisCluster.incrByFloat(key, integer);
    }

    @Override
    public Long incr(byte[] key) {
        return jedisCluster.incr(key);
    }

    @Override
    public Long append(byte[] key, byte[] value) {
        // Replies with the length of the value after appending.
        return jedisCluster.append(key, value);
    }

    @Override
    public byte[] substr(byte[] key, int start, int end) {
        // Both ends are inclusive and negatives count from the end: 0 and -1 give the whole value.
        return jedisCluster.substr(key, start, end);
    }

    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        // Replies 1 for a new field and 0 when an existing field was overwritten.
        return jedisCluster.hset(key, field, value);
    }

    @Override
    public Long hset(byte[] key, Map<byte[], byte[]> hash) {
        // Replies with the number of fields that were new.
        return jedisCluster.hset(key, hash);
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return jedisCluster.hget(key, field);
    }

    @Override
    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        // Leaves an existing field untouched and replies 0 in that case.
        return jedisCluster.hsetnx(key, field, value);
    }

    @Override
    public String hmset(byte[] key, Map<byte[], byte[]> hash) {
        return jedisCluster.hmset(key, hash);
    }

    @Override
    public List<byte[]> hmget(byte[] key, byte[]... fields) {
        // Values come back in the order of fields, with null for each missing field.
        return jedisCluster.hmget(key, fields);
    }

    @Override
    public Long hincrBy(byte[] key, byte[] field, long value) {
        return jedisCluster.hincrBy(key, field, value);
    }

    @Override
    public Double hincrByFloat(byte[] key, byte[] field, double value) {
        // An absent field starts from 0.
        return jedisCluster.hincrByFloat(key, field, value);
    }

    @Override
    public Boolean hexists(byte[] key, byte[] field) {
        return jedisCluster.hexists(key, field);
    }

    @Override
    public Long hdel(byte[] key, byte[]... fields) {
        // Counts only fields that existed; the server deletes the hash once its last field is
        // gone.
        return jedisCluster.hdel(key, fields);
    }

    @Override
    public Long hlen(byte[] key) {
        return jedisCluster.hlen(key);
    }

    @Override
    public Set<byte[]> hkeys(byte[] key) {
        return jedisCluster.hkeys(key);
    }

    @Override
    public Collection<byte[]> hvals(byte[] key) {
        return jedisCluster.hvals(key);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        // Returns an empty map, not null, for a missing key.
        return jedisCluster.hgetAll(key);
    }

    @Override
    public Long rpush(byte[] key, byte[]... strings) {
        return jedisCluster.rpush(key, strings);
    }

    @Override
    public Long lpush(byte[] key, byte[]... strings) {
        // Each value goes to the head in turn, so pushing a, b, c leaves c, b, a; replies with the
        // new length.
        return jedisCluster.lpush(key, strings);
    }

    @Override
    public Long llen(byte[] key) {
        return jedisCluster.llen(key);
    }

    @Override
    public List<byte[]> lrange(byte[] key, long start, long stop) {
        // Stop is inclusive: 0 and -1 return the whole list, and a range past the end is cut short
        // rather than failing.
        return jedisCluster.lrange(key, start, stop);
    }

    @Override
    public String ltrim(byte[] key, long start, long stop) {
        // Keeps only the inclusive range and drops everything else.
        return jedisCluster.ltrim(key, start, stop);
    }

    @Override
    public byte[] lindex(byte[] key, long index) {
        // Returns null for an index outside the list.
        return jedisCluster.lindex(key, index);
    }

    @Override
    public String lset(byte[] key, long index, byte[] value) {
        // An index outside the list makes the server reply with an error.
        return jedisCluster.lset(key, index, value);
    }

    @Override
    public byte[] lpop(byte[] key) {
        // Returns null when the list is empty or missing.
        return jedisCluster.lpop(key);
    }

    @Override
    public byte[] rpop(byte[] key) {
        return jedisCluster.rpop(key);
    }

    @Override
    public Long sadd(byte[] key, byte[]... members) {
        // Counts only members that were not already present.
        return jedisCluster.sadd(key, members);
    }

    @Override
    public Set<byte[]> smembers(byte[] key) {
        return jedisCluster.smembers(key);
    }

    @Override
    public Long srem(byte[] key, byte[]... member) {
        return jedisCluster.srem(key, member);
    }

    @Override
    public byte[] spop(byte[] key) {
        return jedisCluster.spop(key);
    }

    @Override
    public Set<byte[]> spop(byte[] key, long count) {
        // Removes and returns up to count random members.
        return jedisCluster.spop(key, count);
    }

    @Override
    public Long scard(byte[] key) {
        return jedisCluster.scard(key);
    }

    @Override
    public Boolean sismember(byte[] key, byte[] member) {
        return jedisCluster.sismember(key, member);
    }

    @Override
    public byte[] srandmember(byte[] key) {
        return jedisCluster.srandmember(key);
    }

    @Override
    public List<byte[]> srandmember(byte[] key, int count) {
        // A positive count returns distinct members, at most the set's size; a negative count may
        // repeat them, e.g. -5 on a 2-member set gives 5.
        return jedisCluster.srandmember(key, count);
    }

    @Override
    public Long zadd(byte[] key, double score, byte[] member) {
        // Replies 1 for a new member and 0 when the member already existed, even if its score
        // changed.
        return jedisCluster.zadd(key, score, member);
    }

    @Override
    public Long zadd(byte[] key, double score, byte[] member, ZAddParams params) {
        // ZAddParams can add NX, XX or CH; with CH, changed scores are counted too.
        return jedisCluster.zadd(key, score, member, params);
    }

    @Override
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers) {
        return jedisCluster.zadd(key, scoreMembers);
    }

    @Override
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params) {
        return jedisCluster.zadd(key, scoreMembers, params);
    }

    @Override
    public Set<byte[]> zrange(byte[] key, long start, long end) {
        // By rank from the lowest score, both ends inclusive.
        return jedisCluster.zrange(key, start, end);
    }

    @Override
    public Long zrem(byte[] key, byte[]... members) {
        return jedisCluster.zrem(key, members);
    }

    @Override
    public Double zincrby(byte[] key, double score, byte[] member) {
        // Adds to the score, starting from 0 for a new member, and returns the new score.
        return jedisCluster.zincrby(key, score, member);
    }

    @Override
    public Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params) {
        return jedisCluster.zincrby(key, score, member, params);
    }

    @Override
    public Long zrank(byte[] key, byte[] member) {
        // Zero-based rank from the lowest score, or null when the member is absent.
        return jedisCluster.zrank(key, member);
    }

    @Override
    public Long zrevrank(byte[] key, byte[] member) {
        return jedisCluster.zrevrank(key, member);
    }

    @Override
    public Set<byte[]> zrevrange(byte[] key, long start, long end) {
        return jedisCluster.zrevrange(key, start, end);
    }

    @Override
    public Set<Tuple> zrangeWithScores(byte[] key, long start, long end) {
        return jedisCluster.zrangeWithScores(key, start, end);
    }

    @Override
    public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end) {
        return jedisCluster.zrevrangeWithScores(key, start, end);
    }

    @Override
    public Long zcard(byte[] key) {
        return jedisCluster.zcard(key);
    }

    @Override
    public Double zscore(byte[] key, byte[] member) {
        // Returns null when the member is absent.
        return jedisCluster.zscore(key, member);
    }

    @Override
    public List<byte[]> sort(byte[] key) {
        // Sorts numerically by default, so elements that are not numbers make the server reply
        // with an error unless SortingParams asks for alpha order.
        return jedisCluster.sort(key);
    }

    @Override
    public List<byte[]> sort(byte[] key, SortingParams sortingParameters) {
        return jedisCluster.sort(key, sortingParameters);
    }

    @Override
    public Long zcount(byte[] key, double min, double max) {
        return jedisCluster.zcount(key, min, max);
    }

    @Override
    public Long zcount(byte[] key, byte[] min, byte[] max) {
        // Byte bounds take the text forms, such as "(5" for an exclusive bound, or "-inf" and
        // "+inf".
        return jedisCluster.zcount(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, double min, double max) {
        return jedisCluster.zrangeByScore(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max) {
        return jedisCluster.zrangeByScore(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count) {
        // offset and count page the result like LIMIT: 10 and 5 give the 11th to the 15th match.
        return jedisCluster.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count) {
        return jedisCluster.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max) {
        return jedisCluster.zrangeByScoreWithScores(key, min, max);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max) {
        return jedisCluster.zrangeByScoreWithScores(key, min, max);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count) {
        return jedisCluster.zrangeByScoreWithScores(key, min, max, offset, count);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count) {
        return jedisCluster.zrangeByScoreWithScores(key, min, max, offset, count);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min) {
        // Takes max before min; passing them in ascending order yields an empty set.
        return jedisCluster.zrevrangeByScore(key, max, min);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min) {
        return jedisCluster.zrevrangeByScore(key, max, min);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count) {
        return jedisCluster.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count) {
        return jedisCluster.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min) {
        return jedisCluster.zrevrangeByScoreWithScores(key, max, min);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
        return jedisCluster.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min) {
        return jedisCluster.zrevrangeByScoreWithScores(key, max, min);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count) {
        return jedisCluster.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

    @Override
    public Long zremrangeByRank(byte[] key, long start, long end) {
        // Ranks are zero-based and inclusive: 0 and -3 on five members removes the lowest three.
        return jedisCluster.zremrangeByRank(key, start, end);
    }

    @Override
    public Long strlen(byte[] key) {
        // Replies 0 for a missing key.
        return jedisCluster.strlen(key);
    }

    @Override
    public Long lpushx(byte[] key, byte[]... strings) {
        // Pushes only when the list exists; otherwise it replies 0 and creates nothing.
        return jedisCluster.lpushx(key, strings);
    }

    @Override
    public Long persist(byte[] key) {
        // Removes the expiry; replies 0 when there was none or the key is missing.
        return jedisCluster.persist(key);
    }

    @Override
    public Long rpushx(byte[] key, byte[]... strings) {
        return jedisCluster.rpushx(key, strings);
    }

    @Override
    public byte[] echo(byte[] string) {
        return jedisCluster.echo(string);
    }

    @Override
    public Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value) {
        // Replies -1 when the pivot is not found and 0 when the key is missing.
        return jedisCluster.linsert(key, where, pivot, value);
    }

    @Override
    public Long setrange(byte[] key, long offset, byte[] value) {
        // Pads with zero bytes when offset lies past the end; replies with the new length.
        return jedisCluster.setrange(key, offset, value);
    }

    @Override
    public byte[] getrange(byte[] key, long startOffset, long endOffset) {
        return jedisCluster.getrange(key, startOffset, endOffset);
    }

    @Override
    public Object eval(byte[] script, byte[] keyCount, byte[]... params) {
        // keyCount is the number of keys written as decimal text, and that many leading params are
        // keys; in a cluster they must all hash to one slot.
        return jedisCluster.eval(script, keyCount, params);
    }

    @Override
    public Object evalsha(byte[] sha1, int keyCount, byte[]... params) {
        // Runs a script already cached on the server, by its SHA1; an unknown digest gets a
        // NOSCRIPT error.
        return jedisCluster.evalsha(sha1, keyCount, params);
    }

    @Override
    public Long bitcount(byte[] key) {
        return jedisCluster.bitcount(key);
    }

    @Override
    public Long bitcount(byte[] key, long start, long end) {
        // start and end are inclusive byte offsets.
        return jedisCluster.bitcount(key, start, end);
    }

    @Override
    public String restore(byte[] key, int ttl, byte[] serializedValue) {
        // ttl is in milliseconds, 0 for none; the server refuses when the key already exists.
        return jedisCluster.restore(key, ttl, serializedValue);
    }

    @Override
    public Long pexpire(byte[] key, int milliseconds) {
        // Like expire, but in milliseconds.
        return jedisCluster.pexpire(key, milliseconds);
    }

    @Override
    public Long pexpireAt(byte[] key, long millisecondsTimestamp) {
        return jedisCluster.pexpireAt(key, millisecondsTimestamp);
    }

    @Override
    public Long pttl(byte[] key) {
        // Same -2 and -1 replies as ttl, otherwise the milliseconds left.
        return jedisCluster.pttl(key);
    }

    @Override
    public String psetex(byte[] key, long milliseconds, byte[] value) {
        return jedisCluster.psetex(key, milliseconds, value);
    }

    @Override
    public Long pfadd(byte[] key, byte[]... elements) {
        // Replies 1 when the stored sketch changed, else 0.
        return jedisCluster.pfadd(key, elements);
    }

    @Override
    public Long pfcount(byte[] key) {
        // The count is an estimate, not exact.
        return jedisCluster.pfcount(key);
    }

    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) {
        // Start with cursor "0" and call again with each returned cursor until "0" comes back; an
        // element may show up more than once.
        return jedisCluster.hscan(key, cursor, params);
    }

    @Override
    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
        return jedisCluster.sscan(key, cursor, params);
    }

    @Override
    public ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params) {
        return jedisCluster.zscan(key, cursor, params);
    }

    @Override
    public Long geoadd(byte[] key, double longitude, double latitude, byte[] member) {
        // Longitude comes before latitude.
        return jedisCluster.geoadd(key, longitude, latitude, member);
    }

    @Override
    public Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap) {
        return jedisCluster.geoadd(key, memberCoordinateMap);
    }

    @Override
    public List<Long> bitfield(byte[] key, byte[]... arguments) {
        return jedisCluster.bitfield(key, arguments);
    }

    @Override
    public Long hstrlen(byte[] key, byte[] field) {
        return jedisCluster.hstrlen(key, field);
    }

    @Override
    public Long lrem(byte[] key, long count, byte[] value) {
        // A positive count removes matches from the head, a negative one from the tail, 0 removes
        // all: 2 removes the first two.
        return jedisCluster.lrem(key, count, value);
    }

    @Override
    public void close() {
        FineJedisClusterPool.returnJedisCluster(jedisCluster);
    }
}
