/*
 * Gives one named Redis key typed access to a connection pool: the constructor stores the name,
 * reads the value codec from the client's config and encodes the name to UTF-8 bytes once, so
 * subclasses can pass nameBytes straight to commands. The helpers turn names and values into byte
 * arrays and back, and build hash-tagged key names for related keys. Each command wrapper puts a
 * single driver call inside an AccessActionCallback and hands it to execute. execute borrows a
 * FineJedis from the pool, runs the callback against it and closes it in a finally block, so no
 * connection is held between calls.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.Codec;
import com.fr.collections.api.Decoder;
import com.fr.collections.api.Encoder;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.store.access.AccessActionCallback;
import com.fr.store.access.ResourceHolder;
import com.fr.store.impl.redis.accessor.FineJedis;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.params.ZIncrByParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RedisObject implements RedisCommandsResultCovert {

    /**
     * Used only to read the codec in the constructor and to look up scripts in getScriptById.
     */
    private RedisCollectionsClient collectionsClient;

    /**
     * Key name as given; getEncodeName and nameBytes are derived from it, so changing it after
     * construction leaves nameBytes stale.
     */
    protected String name;

    /**
     * UTF-8 form of name, computed once in init; toNameBytesList() and delete send this array as
     * the key.
     */
    protected byte[] nameBytes;

    /**
     * Taken from the client config at construction; decodeValue and encodeValue use its value
     * decoder and encoder unless the caller passes another one.
     */
    protected Codec codec;

    /**
     * 返回成功1
     */
    protected static final long RET_SUCCESS = 1;
    /**
     * Boxed counterpart of RET_SUCCESS, for results that come back as Long objects rather than
     * primitives.
     */
    protected static final Long RET_SUCCESS_OBJ = new Long(1);

    /**
     * 返回失败-1
     */
    protected static final long RET_FAIL = -1;
    /**
     * Boxed counterpart of RET_FAIL, for results that come back as Long objects rather than
     * primitives.
     */
    protected static final Long RET_FAIL_OBJ = new Long(-1);


    /**
     * 默认编码
     */
    protected static final String DEFAULT_ENCODE_CHARSET = "UTF-8";

    /**
     * Every wrapper's execute(callback) call borrows from this pool; execute(pool, callback) lets
     * a caller use a different pool instead.
     */
    private FineJedisPool pool;

    /**
     * collectionsClient must not be null, since its config is read here to get the codec.
     */
    public RedisObject(String name, RedisCollectionsClient collectionsClient, FineJedisPool pool) {
        this.name = name;
        this.collectionsClient = collectionsClient;
        this.codec = collectionsClient.getConfig().getCodec();
        this.pool = pool;
        // Runs last because getEncodeName reads name; a null name fails here with a
        // NullPointerException from String.getBytes, so no object is built.
        init();
    }

    private void init() {
        // nameBytes is filled only here, so every later key operation on this object uses the name
        // as it was at construction.
        this.nameBytes = getEncodeName();
    }


    /**
     * Sends DEL for this object's own key and turns the Long count into a boolean with the
     * BOOLEAN_CONVERTOR from the implemented interface; with one key the count is 0 or 1.
     */
    protected boolean delete() {
        return BOOLEAN_CONVERTOR.convert(del(nameBytes));
    }


    /**
     * Keeps the input's iteration order and always returns a new mutable list; a null collection
     * gives an empty list, and a null element becomes a null entry, not an error.
     */
    protected <V> List<V> decodeValues(Collection<byte[]> byteArrs) {
        List<V> ret = new ArrayList<V>();
        if (byteArrs != null) {
            for (byte[] byteArr : byteArrs) {
                ret.add(decodeValue(byteArr));
            }
        }

        return ret;
    }

    /**
     * Also used on plain name strings and on a varargs array, so the "map key" wording in the
     * message can appear for non-map callers.
     */
    protected void checkKey(Object key) {
        if (key == null) {
            throw new NullPointerException("map key can't be null");
        }
    }

    /**
     * encodeValue calls this first, so no encoder ever sees null; callers get a
     * NullPointerException instead.
     */
    protected void checkValue(Object value) {
        if (value == null) {
            throw new NullPointerException("map value can't be null");
        }
    }

    /**
     * The result depends only on name, so each call makes a new array equal to nameBytes.
     */
    protected byte[] getEncodeName() {
        return encodeString(name);
    }


    /**
     * A null source throws a NullPointerException from getBytes; it is not caught.
     */
    protected byte[] encodeString(String source) {
        try {
            return source.getBytes(DEFAULT_ENCODE_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform has to support UTF-8, so this branch exists only to handle the
            // checked exception of the String-charset overload.
            throw new IllegalArgumentException("unknown charset");
        }
    }

    /**
     * Protocol.toByteArray writes the decimal text of the number, so 42 becomes the two bytes of
     * "42"; a null Integer throws on unboxing.
     */
    protected byte[] encodeIntParameter(Integer parameter) {
        return Protocol.toByteArray(parameter);
    }

    /**
     * Same decimal-text form for longs, e.g. -1 becomes the bytes of "-1"; a null Long throws on
     * unboxing.
     */
    protected byte[] encodeLongParameter(Long parameter) {
        return Protocol.toByteArray(parameter);
    }

    /**
     * Uses the codec's value decoder, so the bytes must have been written by the matching encoder,
     * as encodeValue does.
     */
    protected <T> T decodeValue(byte[] byteArr) {
        return decodeValue(byteArr, codec.getValueDecoder());
    }

    protected <T> T decodeValue(byte[] byteArr, Decoder<Object> decoder) {
        // A missing key or field comes back from Redis as null; passing it through as null lets
        // callers treat absence as a null value.
        if (byteArr == null) {
            return null;
        }
        try {
            // The cast is unchecked, so a wrong type shows up as a ClassCastException where the
            // caller assigns the result, not here.
            return (T) decoder.decode(byteArr);
        } catch (IOException e) {
            // Decode failures become unchecked, so the wrappers above need no throws clauses.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Null values are rejected before encoding, so Redis never holds an encoded null through this
     * path.
     */
    protected byte[] encodeValue(Object value) {
        return encodeValue(value, codec.getValueEncoder());
    }

    protected byte[] encodeValue(Object value, Encoder encoder) {
        checkValue(value);
        try {
            return encoder.encode(value);
        } catch (IOException e) {
            // Same conversion as in decodeValue: an encoder IOException turns into an
            // IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the field itself, so a caller that changes the array changes the key this object
     * uses afterwards.
     */
    public byte[] getNameBytes() {
        return nameBytes;
    }

    /**
     * Checks the array first and then each element; the first null element throws, and nothing is
     * returned. The result keeps the argument order, e.g. ("a","b") gives the UTF-8 bytes of "a"
     * then "b".
     */
    protected List<byte[]> toNamesBytesList(String... names) {
        checkKey(names);
        List<byte[]> ret = new ArrayList<byte[]>();
        for (String name : names) {
            checkKey(name);
            ret.add(encodeString(name));
        }
        return ret;
    }

    /**
     * A null name throws from checkKey before encodeString is reached.
     */
    protected List<byte[]> toNameBytesList(String name) {
        checkKey(name);
        return toNameBytesList(encodeString(name));
    }

    /**
     * Wraps the given bytes without checking, so a null array becomes a one-element list that
     * holds null; the list is mutable and new on each call.
     */
    protected List<byte[]> toNameBytesList(byte[] nameBytes) {
        List<byte[]> ret = new ArrayList<byte[]>();
        ret.add(nameBytes);
        return ret;
    }

    /**
     * Single-key list for this object's own key, handy as the keys argument of eval and evalsha.
     */
    protected List<byte[]> toNameBytesList() {
        List<byte[]> ret = new ArrayList<byte[]>();
        ret.add(this.nameBytes);
        return ret;
    }


    /**
     * Each element goes through encodeValue, so one null element throws partway through; a null
     * collection throws from the loop. Output order follows the collection's iteration order.
     */
    protected List<byte[]> encodeParameters(Collection<?> parameters) {
        List<byte[]> byteArrs = new ArrayList<byte[]>();

        for (Object object : parameters) {
            byteArrs.add(encodeValue(object));
        }
        return byteArrs;
    }

    public String getName() {
        return name;
    }


    public Codec getCodec() {
        return codec;
    }

    protected RedisCollectionsClient getCollectionsClient() {
        return collectionsClient;
    }

    /**
     * Builds a key that shares the base name's hash tag, since Redis Cluster hashes only the text
     * inside braces. ("users","lock") gives "{users}:lock", while ("{users}","lock") already has a
     * brace and gives "{users}:lock". Only "{" is checked, so a name with an unmatched brace is
     * left as it is.
     */
    protected String suffixName(String mapName, String dataName) {
        if (mapName.contains("{")) {
            return mapName + ":" + dataName;
        }
        return "{" + mapName + "}:" + dataName;

    }

    /**
     * Mirror of suffixName with the tag at the end: ("lock","users") gives "lock:{users}", and a
     * name that already holds "{" is joined as is, e.g. ("lock","{users}") gives "lock:{users}".
     */
    protected String prefixName(String prefixName, String name) {
        if (name.contains("{")) {
            return prefixName + ":" + name;
        }
        return prefixName + ":{" + name + "}";

    }


    /**
     * jedis 代理方法
     */
    public String set(final byte[] key, final byte[] value) {
        // Each wrapper below has this shape: the anonymous callback captures the final arguments
        // and runs one driver call on the borrowed connection; the pooling, the null check and the
        // close all happen in execute. Plain SET replaces any value and any TTL on the key.
        return execute(new AccessActionCallback<String>() {
            @Override
            public String doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).set(key, value);
            }
        });
    }

    public String set(final byte[] key, final byte[] value, final SetParams params) {
        // SetParams can add NX/XX and expiry options; with NX or XX and the condition not met,
        // Redis returns a null reply instead of "OK".
        return execute(new AccessActionCallback<String>() {
            @Override
            public String doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).set(key, value, params);
            }
        });
    }

    public byte[] get(final byte[] key) {
        // Null when the key does not exist; decodeValue turns that into a null value.
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).get(key);
            }
        });
    }

    public Boolean exists(final byte[] key) {
        return execute(new AccessActionCallback<Boolean>() {
            @Override
            public Boolean doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).exists(key);
            }
        });
    }

    /**
     * Despite the parameter name, exactly one key is sent; the result is how many keys were
     * removed, 0 or 1.
     */
    public Long del(final byte[] keys) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).del(keys);
            }
        });
    }

    /**
     * Like del in count, but Redis frees the value's memory in the background.
     */
    public Long unlink(final byte[] keys) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).unlink(keys);
            }
        });
    }


    /**
     * Redis answers "none" for a missing key, not null.
     */
    public String type(final byte[] key) {
        return execute(new AccessActionCallback<String>() {
            @Override
            public String doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).type(key);
            }
        });
    }

    /**
     * Returns 1 when the timeout was set and 0 when the key does not exist.
     */
    public Long expire(final byte[] key, final int seconds) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).expire(key, seconds);
            }
        });
    }

    public Long expireAt(final byte[] key, final long unixTime) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).expireAt(key, unixTime);
            }
        });
    }

    /**
     * Seconds left; Redis answers -2 for a missing key and -1 for a key with no expiry.
     */
    public Long ttl(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).ttl(key);
            }
        });
    }

    /**
     * Returns the old value, or null if the key did not exist, and sets the new value in the same
     * atomic step.
     */
    public byte[] getSet(final byte[] key, final byte[] value) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).getSet(key, value);
            }
        });
    }

    /**
     * 1 when the value was stored, 0 when the key already existed, so it can act as a single-step
     * "create if absent".
     */
    public Long setnx(final byte[] key, final byte[] value) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).setnx(key, value);
            }
        });
    }

    /**
     * The stored value must parse as a 64-bit integer; a missing key counts as 0, so the first
     * decr returns -1.
     */
    public Long decr(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).decr(key);
            }
        });
    }

    /**
     * Adds the given amount, which may be negative; a missing key starts at 0, so incrBy by 5 on a
     * new key returns 5.
     */
    public Long incrBy(final byte[] key, final long integer) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).incrBy(key, integer);
            }
        });
    }

    public Double incrByFloat(final byte[] key, final double integer) {
        return execute(new AccessActionCallback<Double>() {
            @Override
            public Double doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).incrByFloat(key, integer);
            }
        });
    }

    /**
     * A missing key starts at 0, so the first incr returns 1.
     */
    public Long incr(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).incr(key);
            }
        });
    }

    public Long append(final byte[] key, final byte[] value) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).append(key, value);
            }
        });
    }

    /**
     * Both ends are inclusive byte offsets and negative values count from the end, so (0,-1)
     * returns the whole string.
     */
    public byte[] substr(final byte[] key, final int start, final int end) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).substr(key, start, end);
            }
        });
    }

    /**
     * Returns 1 when the field is new and 0 when an existing field was overwritten.
     */
    public Long hset(final byte[] key, final byte[] field, final byte[] value) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hset(key, field, value);
            }
        });
    }

    /**
     * Sets every entry of the map in one command and returns how many fields were newly created.
     */
    public Long hset(final byte[] key, final Map<byte[], byte[]> hash) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hset(key, hash);
            }
        });
    }

    public byte[] hget(final byte[] key, final byte[] field) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hget(key, field);
            }
        });
    }

    /**
     * Writes only when the field is absent: 1 when written, 0 when left unchanged.
     */
    public Long hsetnx(final byte[] key, final byte[] field, final byte[] value) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hsetnx(key, field, value);
            }
        });
    }

    public String hmset(final byte[] key, final Map<byte[], byte[]> hash) {
        return execute(new AccessActionCallback<String>() {
            @Override
            public String doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hmset(key, hash);
            }
        });
    }

    /**
     * The result lines up with fields by position, with null where a field is missing.
     */
    public List<byte[]> hmget(final byte[] key, final byte[]... fields) {
        return execute(new AccessActionCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hmget(key, fields);
            }
        });
    }

    /**
     * Missing fields start at 0, so hincrBy by 3 on a new field returns 3.
     */
    public Long hincrBy(final byte[] key, final byte[] field, final long value) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hincrBy(key, field, value);
            }
        });
    }

    public Double hincrByFloat(final byte[] key, final byte[] field, final double value) {
        return execute(new AccessActionCallback<Double>() {
            @Override
            public Double doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hincrByFloat(key, field, value);
            }
        });
    }

    public Boolean hexists(final byte[] key, final byte[] field) {
        return execute(new AccessActionCallback<Boolean>() {
            @Override
            public Boolean doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hexists(key, field);
            }
        });
    }


    /**
     * Returns how many of the given fields existed and were removed; fields that were absent count
     * 0.
     */
    public Long hdel(final byte[] key, final byte[]... fields) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hdel(key, fields);
            }
        });
    }

    public Long hlen(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hlen(key);
            }
        });
    }

    /**
     * byte[] uses identity equality, so contains on this set does not match a separate array with
     * the same bytes.
     */
    public Set<byte[]> hkeys(final byte[] key) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hkeys(key);
            }
        });
    }

    public Collection<byte[]> hvals(final byte[] key) {
        return execute(new AccessActionCallback<Collection<byte[]>>() {
            @Override
            public Collection<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hvals(key);
            }
        });
    }

    /**
     * The map is keyed by byte[] identity, so lookups need the same array instances the map holds;
     * iterating is the usable way to read it.
     */
    public Map<byte[], byte[]> hgetAll(final byte[] key) {
        return execute(new AccessActionCallback<Map<byte[], byte[]>>() {
            @Override
            public Map<byte[], byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hgetAll(key);
            }
        });
    }

    /**
     * Appends in argument order and returns the new list length, e.g. pushing 2 items onto a
     * 3-item list returns 5.
     */
    public Long rpush(final byte[] key, final byte[]... strings) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).rpush(key, strings);
            }
        });
    }

    /**
     * Each element is pushed to the head in turn, so pushing a then b leaves b first.
     */
    public Long lpush(final byte[] key, final byte[]... strings) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).lpush(key, strings);
            }
        });
    }

    public Long llen(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).llen(key);
            }
        });
    }

    /**
     * stop is inclusive and negative indexes count from the tail, so (0,-1) reads the whole list
     * and (0,0) the first item.
     */
    public List<byte[]> lrange(final byte[] key, final long start, final long stop) {
        return execute(new AccessActionCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).lrange(key, start, stop);
            }
        });
    }

    /**
     * Keeps only the inclusive range; a range past the end empties the list and Redis then deletes
     * the key.
     */
    public String ltrim(final byte[] key, final long start, final long stop) {
        return execute(new AccessActionCallback<String>() {
            @Override
            public String doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).ltrim(key, start, stop);
            }
        });
    }

    /**
     * Null when the index is out of range; -1 is the last element.
     */
    public byte[] lindex(final byte[] key, final long index) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).lindex(key, index);
            }
        });
    }

    /**
     * Redis errors on an out-of-range index; the error surfaces as an exception after execute has
     * closed the connection.
     */
    public String lset(final byte[] key, final long index, final byte[] value) {
        return execute(new AccessActionCallback<String>() {
            @Override
            public String doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).lset(key, index, value);
            }
        });
    }


    public byte[] lpop(final byte[] key) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).lpop(key);
            }
        });
    }


    public byte[] rpop(final byte[] key) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).rpop(key);
            }
        });
    }

    /**
     * Returns how many members were new; duplicates already in the set add 0.
     */
    public Long sadd(final byte[] key, final byte[]... members) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).sadd(key, members);
            }
        });
    }

    public Set<byte[]> smembers(final byte[] key) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).smembers(key);
            }
        });
    }

    /**
     * Returns how many of the given members were present and removed.
     */
    public Long srem(final byte[] key, final byte[]... member) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).srem(key, member);
            }
        });
    }

    public byte[] spop(final byte[] key) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).spop(key);
            }
        });
    }

    /**
     * Removes up to count random members; the Set may hold fewer than count when the set is
     * smaller.
     */
    public Set<byte[]> spop(final byte[] key, final long count) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).spop(key, count);
            }
        });
    }

    public Long scard(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).scard(key);
            }
        });
    }

    public Boolean sismember(final byte[] key, final byte[] member) {
        return execute(new AccessActionCallback<Boolean>() {
            @Override
            public Boolean doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).sismember(key, member);
            }
        });
    }


    /**
     * Unlike spop this leaves the set unchanged; null for a missing key.
     */
    public byte[] srandmember(final byte[] key) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).srandmember(key);
            }
        });
    }


    /**
     * A negative count lets Redis repeat members, which a List can hold; a positive count gives
     * distinct members.
     */
    public List<byte[]> srandmember(final byte[] key, final int count) {
        return execute(new AccessActionCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).srandmember(key, count);
            }
        });
    }

    /**
     * Returns 1 when the member is new and 0 when only its score changed.
     */
    public Long zadd(final byte[] key, final double score, final byte[] member) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zadd(key, score, member);
            }
        });
    }

    /**
     * ZAddParams can add NX/XX and CH flags; with CH the count includes members whose score
     * changed.
     */
    public Long zadd(final byte[] key, final double score, final byte[] member, final ZAddParams params) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zadd(key, score, member, params);
            }
        });
    }

    public Long zadd(final byte[] key, final Map<byte[], Double> scoreMembers) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zadd(key, scoreMembers);
            }
        });
    }

    public Long zadd(final byte[] key, final Map<byte[], Double> scoreMembers, final ZAddParams params) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zadd(key, scoreMembers, params);
            }
        });
    }

    /**
     * Members in ascending score order by inclusive rank; the returned Set's iteration order
     * follows the reply order.
     */
    public Set<byte[]> zrange(final byte[] key, final long start, final long end) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrange(key, start, end);
            }
        });
    }

    public Long zrem(final byte[] key, final byte[]... members) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrem(key, members);
            }
        });
    }

    /**
     * Returns the member's new score; a missing member starts from 0.
     */
    public Double zincrby(final byte[] key, final double score, final byte[] member) {
        return execute(new AccessActionCallback<Double>() {
            @Override
            public Double doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zincrby(key, score, member);
            }
        });
    }

    /**
     * With ZIncrByParams flags such as NX or XX a skipped update gives a null score.
     */
    public Double zincrby(final byte[] key, final double score, final byte[] member, final ZIncrByParams params) {
        return execute(new AccessActionCallback<Double>() {
            @Override
            public Double doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zincrby(key, score, member, params);
            }
        });
    }


    /**
     * Zero-based rank by ascending score; null when the member is absent.
     */
    public Long zrank(final byte[] key, final byte[] member) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrank(key, member);
            }
        });
    }

    /**
     * Rank counted from the highest score, so the top member is 0.
     */
    public Long zrevrank(final byte[] key, final byte[] member) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrank(key, member);
            }
        });
    }

    public Set<byte[]> zrevrange(final byte[] key, final long start, final long end) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrange(key, start, end);
            }
        });
    }


    public Set<Tuple> zrangeWithScores(final byte[] key, final long start, final long end) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeWithScores(key, start, end);
            }
        });
    }

    public Set<Tuple> zrevrangeWithScores(final byte[] key, final long start, final long end) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeWithScores(key, start, end);
            }
        });
    }

    /**
     * Number of members; 0 for a missing key.
     */
    public Long zcard(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zcard(key);
            }
        });
    }

    /**
     * Null when the member or key is missing.
     */
    public Double zscore(final byte[] key, final byte[] member) {
        return execute(new AccessActionCallback<Double>() {
            @Override
            public Double doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zscore(key, member);
            }
        });
    }

    /**
     * Elements must parse as numbers unless the SortingParams overload requests alpha sorting.
     */
    public List<byte[]> sort(final byte[] key) {
        return execute(new AccessActionCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).sort(key);
            }
        });
    }

    public List<byte[]> sort(final byte[] key, final SortingParams sortingParameters) {
        return execute(new AccessActionCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).sort(key, sortingParameters);
            }
        });
    }

    private byte[][] getArgsAddTimeout(int timeout, byte[][] args) {
        final int argsLength = args.length;
        final byte[][] result = new byte[argsLength + 1][];
        for (int i = 0; i != argsLength; i++) {
            result[i] = args[i];
        }
        result[argsLength] = Protocol.toByteArray(timeout);
        return result;
    }

    /**
     * Both bounds are inclusive here; the byte[] overload allows "(" for exclusive bounds and
     * "-inf"/"+inf".
     */
    public Long zcount(final byte[] key, final double min, final double max) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zcount(key, min, max);
            }
        });
    }


    public Long zcount(final byte[] key, final byte[] min, final byte[] max) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zcount(key, min, max);
            }
        });
    }

    /**
     * Members with min <= score <= max in ascending order.
     */
    public Set<byte[]> zrangeByScore(final byte[] key, final double min, final double max) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeByScore(key, min, max);
            }
        });
    }

    /**
     * Text bounds take Redis syntax, e.g. "(1" excludes 1 and "+inf" means no upper bound.
     */
    public Set<byte[]> zrangeByScore(final byte[] key, final byte[] min, final byte[] max) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeByScore(key, min, max);
            }
        });
    }

    /**
     * offset and count page through the matches: (0,10) gives the first ten, (10,10) the next ten.
     */
    public Set<byte[]> zrangeByScore(final byte[] key, final double min, final double max, final int offset, final int count) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeByScore(key, min, max, offset, count);
            }
        });
    }


    public Set<byte[]> zrangeByScore(final byte[] key, final byte[] min, final byte[] max, final int offset, final int count) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeByScore(key, min, max, offset, count);
            }
        });
    }

    public Set<Tuple> zrangeByScoreWithScores(final byte[] key, final double min, final double max) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeByScoreWithScores(key, min, max);
            }
        });
    }

    public Set<Tuple> zrangeByScoreWithScores(final byte[] key, final byte[] min, final byte[] max) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeByScoreWithScores(key, min, max);
            }
        });
    }

    public Set<Tuple> zrangeByScoreWithScores(final byte[] key, final double min, final double max, final int offset, final int count) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeByScoreWithScores(key, min, max, offset, count);
            }
        });
    }

    public Set<Tuple> zrangeByScoreWithScores(final byte[] key, final byte[] min, final byte[] max, final int offset, final int count) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrangeByScoreWithScores(key, min, max, offset, count);
            }
        });
    }


    /**
     * Argument order is max then min because the result goes from high score to low.
     */
    public Set<byte[]> zrevrangeByScore(final byte[] key, final double max, final double min) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeByScore(key, max, min);
            }
        });
    }

    public Set<byte[]> zrevrangeByScore(final byte[] key, final byte[] max, final byte[] min) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeByScore(key, max, min);
            }
        });
    }

    public Set<byte[]> zrevrangeByScore(final byte[] key, final double max, final double min, final int offset, final int count) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeByScore(key, max, min, offset, count);
            }
        });
    }

    public Set<byte[]> zrevrangeByScore(final byte[] key, final byte[] max, final byte[] min, final int offset, final int count) {
        return execute(new AccessActionCallback<Set<byte[]>>() {
            @Override
            public Set<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeByScore(key, max, min, offset, count);
            }
        });
    }

    public Set<Tuple> zrevrangeByScoreWithScores(final byte[] key, final double max, final double min) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeByScoreWithScores(key, max, min);
            }
        });
    }

    public Set<Tuple> zrevrangeByScoreWithScores(final byte[] key, final double max, final double min, final int offset, final int count) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeByScoreWithScores(key, max, min, offset, count);
            }
        });
    }

    public Set<Tuple> zrevrangeByScoreWithScores(final byte[] key, final byte[] max, final byte[] min) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeByScoreWithScores(key, max, min);
            }
        });
    }

    public Set<Tuple> zrevrangeByScoreWithScores(final byte[] key, final byte[] max, final byte[] min, final int offset, final int count) {
        return execute(new AccessActionCallback<Set<Tuple>>() {
            @Override
            public Set<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zrevrangeByScoreWithScores(key, max, min, offset, count);
            }
        });
    }


    /**
     * Rank bounds are inclusive and may be negative; (0,-1) empties the sorted set. Returns how
     * many were removed.
     */
    public Long zremrangeByRank(final byte[] key, final long start, final long end) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zremrangeByRank(key, start, end);
            }
        });
    }

    /**
     * Length in bytes of the stored value, not characters; 0 for a missing key.
     */
    public Long strlen(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).strlen(key);
            }
        });
    }


    /**
     * Pushes only if the list already exists; otherwise nothing is created and 0 comes back.
     */
    public Long lpushx(final byte[] key, final byte[]... strings) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).lpushx(key, strings);
            }
        });
    }

    /**
     * 1 when a timeout was removed, 0 when the key had none or is missing.
     */
    public Long persist(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).persist(key);
            }
        });
    }


    public Long rpushx(final byte[] key, final byte[]... strings) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).rpushx(key, strings);
            }
        });
    }


    /**
     * The server sends the argument back unchanged, which makes this a round-trip check of a
     * pooled connection.
     */
    public byte[] echo(final byte[] string) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).echo(string);
            }
        });
    }


    /**
     * Returns the new length, -1 when the pivot is not found and 0 when the key is missing.
     */
    public Long linsert(final byte[] key, final ListPosition where, final byte[] pivot, final byte[] value) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).linsert(key, where, pivot, value);
            }
        });
    }


    /**
     * Writes from a byte offset, zero-padding if the string is shorter, and returns the new
     * length.
     */
    public Long setrange(final byte[] key, final long offset, final byte[] value) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).setrange(key, offset, value);
            }
        });
    }


    /**
     * Inclusive offsets like substr; negative offsets count from the end.
     */
    public byte[] getrange(final byte[] key, final long startOffset, final long endOffset) {
        return execute(new AccessActionCallback<byte[]>() {
            @Override
            public byte[] doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).getrange(key, startOffset, endOffset);
            }
        });
    }


    /**
     * keys.size() is sent as the key count and the keys come before the args, so ([k1],[a1,a2])
     * sends count "1" and params [k1,a1,a2]; the script sees them as KEYS[1] and ARGV[1..2].
     */
    public Object eval(final byte[] script, final List<byte[]> keys, final List<byte[]> args) {
        return eval(script, Protocol.toByteArray(keys.size()), getParamsWithBinary(keys, args));
    }

    /**
     * Builds one flat array of length keys + args with keys first; with 0 keys and 2 args the
     * result is just the two args.
     */
    protected static byte[][] getParamsWithBinary(List<byte[]> keys, List<byte[]> args) {
        final int keyCount = keys.size();
        final int argCount = args.size();
        byte[][] params = new byte[keyCount + argCount][];

        for (int i = 0; i < keyCount; i++)
            params[i] = keys.get(i);

        for (int i = 0; i < argCount; i++)
            params[keyCount + i] = args.get(i);

        return params;
    }


    /**
     * Base eval overload; the others encode their key count and params and end up here.
     */
    public Object eval(final byte[] script, final byte[] keyCount, final byte[]... params) {
        return execute(new AccessActionCallback<Object>() {
            @Override
            public Object doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).eval(script, keyCount, params);
            }
        });
    }


    /**
     * The int count turns into its decimal bytes, so 2 is sent as "2".
     */
    public Object eval(final byte[] script, final int keyCount, final byte[]... params) {
        return eval(script, Protocol.toByteArray(keyCount), params);
    }


    /**
     * Script with no keys and no arguments: the count is 0 and params is an empty array.
     */
    public Object eval(final byte[] script) {
        return eval(script, 0, new byte[0][]);
    }

    /**
     * Calls the key-count form with 0 and an empty varargs array; the argument is sent to EVALSHA
     * as the digest.
     */
    public Object evalsha(final byte[] script) {
        return evalsha(script, 0);
    }

    /**
     * Same key-then-arg layout as the list form of eval, with keys.size() as the count.
     */
    public Object evalsha(final byte[] sha1, final List<byte[]> keys, final List<byte[]> args) {
        return evalsha(sha1, keys.size(), getParamsWithBinary(keys, args));
    }


    /**
     * If the server has no script for this digest it answers with an error, which comes out of
     * execute as an exception.
     */
    public Object evalsha(final byte[] sha1, final int keyCount, final byte[]... params) {
        return execute(new AccessActionCallback<Object>() {
            @Override
            public Object doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).evalsha(sha1, keyCount, params);
            }
        });
    }

    public Long bitcount(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).bitcount(key);
            }
        });
    }

    /**
     * start and end are byte offsets, inclusive, and may be negative.
     */
    public Long bitcount(final byte[] key, final long start, final long end) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).bitcount(key, start, end);
            }
        });
    }


    /**
     * serializedValue must be in the server's DUMP format; a ttl of 0 means no expiry, and Redis
     * errors if the key already exists.
     */
    public String restore(final byte[] key, final int ttl, final byte[] serializedValue) {
        return execute(new AccessActionCallback<String>() {
            @Override
            public String doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).restore(key, ttl, serializedValue);
            }
        });
    }

    /**
     * Millisecond version of expire; an int caps the timeout at about 24.8 days.
     */
    public Long pexpire(final byte[] key, final int milliseconds) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).pexpire(key, milliseconds);
            }
        });
    }

    public Long pexpireAt(final byte[] key, final long millisecondsTimestamp) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).pexpireAt(key, millisecondsTimestamp);
            }
        });
    }

    /**
     * Milliseconds left, with -2 for a missing key and -1 for no expiry.
     */
    public Long pttl(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).pttl(key);
            }
        });
    }

    public String psetex(final byte[] key, final long milliseconds, final byte[] value) {
        return execute(new AccessActionCallback<String>() {
            @Override
            public String doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).psetex(key, milliseconds, value);
            }
        });
    }

    /**
     * Returns 1 when the estimated cardinality changed and 0 otherwise.
     */
    public Long pfadd(final byte[] key, final byte[]... elements) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).pfadd(key, elements);
            }
        });
    }

    public Long pfcount(final byte[] key) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).pfcount(key);
            }
        });
    }

    /**
     * A new ScanParams adds no MATCH or COUNT; start with cursor "0" and stop when the returned
     * cursor is "0" again.
     */
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(final byte[] key, final byte[] cursor) {
        return hscan(key, cursor, new ScanParams());
    }

    /**
     * Each page borrows its own connection; this works because the scan position lives in the
     * cursor, not in the connection.
     */
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(final byte[] key, final byte[] cursor, final ScanParams params) {
        return execute(new AccessActionCallback<ScanResult<Map.Entry<byte[], byte[]>>>() {
            @Override
            public ScanResult<Map.Entry<byte[], byte[]>> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hscan(key, cursor, params);
            }
        });
    }

    /**
     * Same cursor loop as hscan; a member may be returned more than once across pages.
     */
    public ScanResult<byte[]> sscan(final byte[] key, final byte[] cursor) {
        return sscan(key, cursor, new ScanParams());
    }

    public ScanResult<byte[]> sscan(final byte[] key, final byte[] cursor, final ScanParams params) {
        return execute(new AccessActionCallback<ScanResult<byte[]>>() {
            @Override
            public ScanResult<byte[]> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).sscan(key, cursor, params);
            }
        });
    }

    public ScanResult<Tuple> zscan(final byte[] key, final byte[] cursor) {
        return zscan(key, cursor, new ScanParams());
    }

    public ScanResult<Tuple> zscan(final byte[] key, final byte[] cursor, final ScanParams params) {
        return execute(new AccessActionCallback<ScanResult<Tuple>>() {
            @Override
            public ScanResult<Tuple> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).zscan(key, cursor, params);
            }
        });
    }

    /**
     * Longitude comes before latitude; returns how many members were newly added.
     */
    public Long geoadd(final byte[] key, final double longitude, final double latitude, final byte[] member) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).geoadd(key, longitude, latitude, member);
            }
        });
    }

    public Long geoadd(final byte[] key, final Map<byte[], GeoCoordinate> memberCoordinateMap) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).geoadd(key, memberCoordinateMap);
            }
        });
    }


    /**
     * arguments are raw BITFIELD subcommand tokens; the result has one Long per GET, SET or INCRBY
     * step.
     */
    public List<Long> bitfield(final byte[] key, final byte[]... arguments) {
        return execute(new AccessActionCallback<List<Long>>() {
            @Override
            public List<Long> doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).bitfield(key, arguments);
            }
        });
    }

    public Long hstrlen(final byte[] key, final byte[] field) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).hstrlen(key, field);
            }
        });
    }

    /**
     * count > 0 removes from the head, count < 0 from the tail, 0 removes all matches; returns how
     * many were removed.
     */
    public Long lrem(final byte[] key, long count, final byte[] value) {
        return execute(new AccessActionCallback<Long>() {
            @Override
            public Long doInServer(ResourceHolder holder) {
                return ((FineJedis) holder.getResource()).lrem(key, count, value);
            }
        });
    }

    /**
     * Entry point every wrapper in this class uses; it always goes through the pool given to the
     * constructor.
     */
    public <T> T execute(AccessActionCallback<T> callback) {
        return execute(this.pool, callback);
    }


    public <T> T execute(FineJedisPool pool, AccessActionCallback<T> callback) {
        // The callback gets the connection only through the holder, and the holder must not be
        // kept after the call returns, because the connection is closed once doInServer finishes.
        final FineJedis jedis = pool.getResource();
        // A pool that returns null instead of throwing is reported here, before any command is
        // sent.
        if (jedis == null) {
            throw new RuntimeException("Redis pool connection error");
        }
        try {
            return callback.doInServer(new ResourceHolder() {
                public Object getResource() {
                    return jedis;
                }
            });
        } finally {
            // Runs on both normal return and exception, so a callback that throws still reaches
            // close.
            jedis.close();
        }
    }


    /**
     * The lookup is left entirely to the client; this object adds no caching.
     */
    public String getScriptById(String id) {
        return this.collectionsClient.getScriptById(id);
    }

}
