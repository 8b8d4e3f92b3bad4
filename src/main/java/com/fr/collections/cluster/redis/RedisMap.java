/*
 * Keeps a map in one Redis hash stored under nameBytes, with keys and values encoded by the
 * codec's map key and value encoders. Plain reads and writes use inherited hash helpers (hlen,
 * hexists, hget, hset, hscan, del). Put, putIfAbsent, both replace forms, both remove forms and
 * containsValue each run one script by id through eval with the hash name as the only key. keySet,
 * values and entrySet hold no data: their iterators page through the hash with scan cursors, and
 * their size, contains and clear call straight back into the map.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineMap;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RedisMap<K, V> extends RedisObject implements FineMap<K, V> {


    public RedisMap(String name, RedisCollectionsClient collectionsClient, RedisCollectionConfig redisCollectionsConfig, FineJedisPool pool) {
        super(name, collectionsClient, pool);
    }

    @Override
    public int size() {
        // Narrows the Long count with intValue.
        return hlen(nameBytes).intValue();
    }


    @Override
    public boolean isEmpty() {
        return size() == 0;
    }


    public boolean containsKey(Object key) {
        // Each public operation runs checkKey and checkValue before encoding, then passes the work
        // to a matching *Operation method.
        checkKey(key);
        return containsKeyOperation(key);
    }

    public boolean containsValue(Object value) {
        checkValue(value);
        // The value is cast without a check; the script result decides the answer.
        return containsValueOperation((V) value);
    }

    
    public V get(Object key) {
        checkKey(key);
        return getOperation((K)key);
    }


    public V put(K key, V value) {
        checkKey(key);
        checkValue(value);
        return putOperation(key, value);
    }
    
    
    public V remove(Object key) {
        checkKey(key);
        return removeOperation((K)key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        checkValue(m);
        putAllOperation(m);
    }

    @Override
    public void clear() {
        // Deletes the whole hash key rather than its fields one by one.
        del(nameBytes);
    }

    @Override
    public Set<K> keySet() {
        // Each call builds a new view object that reads from the server on use.
        return new KeySet();
    }

    @Override
    public Collection<V> values() {
        return new Values();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return new EntrySet();
    }

    public V putIfAbsent(K key, V value) {
        checkKey(key);
        checkValue(value);
        return putIfAbsentOperation(key, value);
    }

    public boolean remove(Object key, Object value) {
        checkKey(key);
        checkValue(value);
        return removeOperation(key, value);
    }

    public boolean replace(K key, V oldValue, V newValue) {
        checkKey(key);
        checkValue(oldValue);
        checkValue(newValue);
        return replaceOperation(key, oldValue, newValue);
    }

    public V replace(K key, V value) {
        checkKey(key);
        checkValue(value);
        return replaceOperation(key, value);
    }

    final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        public final Iterator<Map.Entry<K, V>> iterator() {
            // The anonymous subclass supplies three parts to BaseIterator: fetching a scan page
            // from a cursor, turning a raw entry into the returned type, and removing the raw
            // entry's key.
            return new BaseIterator<Map.Entry<K, V>, Map.Entry<byte[], byte[]>>() {

                @Override
                protected ScanResult<Map.Entry<byte[], byte[]>> iterator(long nextCursor) {
                    return getScanResult(nextCursor);
                }

                @Override
                protected Map.Entry<K, V> getValue(final Map.Entry<byte[], byte[]> entry) {
                    // Each getKey and getValue call decodes the scanned bytes again. setValue
                    // writes through put and returns the value stored at that moment, not the one
                    // captured by the scan.
                    return new Map.Entry<K, V>() {
                        @Override
                        public K getKey() {
                            return decodeMapKey(entry.getKey());
                        }

                        @Override
                        public V getValue() {
                            return decodeMapValue(entry.getValue());
                        }

                        @Override
                        public V setValue(V value) {
                            return RedisMap.this.put(decodeMapKey(entry.getKey()), value);
                        }
                    };
                }

                @Override
                protected void remove(Map.Entry<byte[], byte[]> value) {
                    RedisMap.this.remove(decodeMapKey(value.getKey()));
                }
            };

        }

        public final boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            K key = (K) e.getKey();
            // A missing key gives null, so the entry is not contained. Otherwise the stored value
            // must equal the entry's value.
            V value = RedisMap.this.get(key);
            return value != null && value.equals(e.getValue());
        }

        public final boolean remove(Object o) {
            if (o instanceof Map.Entry) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                Object key = e.getKey();
                Object value = e.getValue();
                // The key is removed only if its stored value matches, using the two-argument
                // remove.
                return RedisMap.this.remove(key, value);
            }
            return false;
        }


        public final int size() {
            return RedisMap.this.size();
        }


        public final void clear() {
            RedisMap.this.clear();
        }
    }

    boolean replaceOperation(K key, V oldValue, V newValue){
        // Passes the key, the expected old value and the new value. It reports success only when
        // the script returns RET_SUCCESS_OBJ.
        Object result = eval(encodeString(getScriptById("mapReplaceOperation2")), 1, nameBytes, encodeMapKey(key), encodeMapValue(oldValue), encodeMapValue(newValue));
        return RET_SUCCESS_OBJ.equals(result);
    }

    protected V replaceOperation(K key, V value){
        // The script returns the previous value's bytes, which are decoded as the result.
        byte[] oldValue = (byte[])eval(encodeString(getScriptById("mapReplaceOperation")), 1, nameBytes, encodeMapKey(key), encodeMapValue(value));
        return decodeMapValue(oldValue);
    }


    protected boolean removeOperation(Object key, Object value){
        // Succeeds only when the script returns RET_SUCCESS_OBJ.
        Object result = eval(encodeString(getScriptById("mapRemoveOperation2")), 1, nameBytes, encodeMapKey(key), encodeMapValue(value));
        return RET_SUCCESS_OBJ.equals(result);
    }

    protected boolean containsKeyOperation(Object key){
        return hexists(nameBytes ,encodeMapKey(key));
    }

    protected boolean containsValueOperation(V value){
        Object result = eval(encodeString(getScriptById("mapContainsValueOperation")), 1, nameBytes ,encodeMapValue(value));
        return RET_SUCCESS_OBJ.equals(result);
    }

    protected V removeOperation(K key){
        Object result = eval(encodeString(getScriptById("mapRemoveOperation")), 1, nameBytes ,encodeMapKey(key));
        // The removed value comes back as bytes and is decoded.
        return decodeMapValue((byte[]) result);
    }

    protected V putOperation(K key, V value){
        // The script both writes the pair and returns the previous value's bytes, which are
        // decoded as put's return value.
        Object result = eval(encodeString(getScriptById("mapPutOperation")), 1, nameBytes, encodeMapKey(key), encodeMapValue(value));
        return decodeMapValue((byte[]) result);
    }


    protected void putAllOperation(Map<? extends K, ? extends V> map){
        // byte[] keys in a HashMap compare by identity, so no two encoded keys are merged here.
        // All pairs are then written in a single hset call.
        Map<byte[],byte[]> bytesMap = new HashMap<byte[], byte[]>();
        for (Map.Entry<? extends K,? extends V> entry : map.entrySet()){
            bytesMap.put(encodeMapKey(entry.getKey()),encodeMapValue(entry.getValue()));
        }
        hset(nameBytes,bytesMap);
    }


    public V putIfAbsentOperation(K key,V value){
        // The script returns bytes that are decoded as the result.
        Object result = eval(encodeString(getScriptById("mapPutIfAbsentOperation")), 1, nameBytes, encodeMapKey(key), encodeMapValue(value));
        return decodeMapValue((byte[])result);
    }

    protected V getOperation(K key){
        byte[] keyBytes = encodeMapKey(key);
        return decodeMapValue(hget(nameBytes, keyBytes));
    }

    final class KeySet extends AbstractSet<K> {
        public Iterator<K> iterator() {
            return new BaseIterator<K, Map.Entry<byte[], byte[]>>() {

                @Override
                protected ScanResult<Map.Entry<byte[], byte[]>> iterator(long nextCursor) {
                    return getScanResult(nextCursor);
                }

                @Override
                protected K getValue(Map.Entry<byte[], byte[]> entry) {
                    return decodeMapKey(entry.getKey());
                }

                @Override
                protected void remove(Map.Entry<byte[], byte[]> value) {
                    RedisMap.this.remove(decodeMapKey(value.getKey()));
                }
            };
        }

        public boolean contains(Object key) {
            return RedisMap.this.containsKey(key);
        }

        public boolean remove(Object key) {
            // Reports true only when the removed value was non-null.
            return RedisMap.this.remove(key) != null;
        }

        public int size() {
            return RedisMap.this.size();
        }

        public void clear() {
            RedisMap.this.clear();
        }
    }


    final class Values extends AbstractCollection<V> {

        
        public Iterator<V> iterator() {
            return new BaseIterator<V, Map.Entry<byte[], byte[]>>() {


                @Override
                protected ScanResult<Map.Entry<byte[], byte[]>> iterator(long nextCursor) {
                    return getScanResult(nextCursor);
                }

                @Override
                protected V getValue(Map.Entry<byte[], byte[]> entry) {
                    return decodeMapValue(entry.getValue());
                }

                @Override
                protected void remove(Map.Entry<byte[], byte[]> value) {
                    RedisMap.this.remove(decodeMapKey(value.getKey()));
                }

            };
        }


        public boolean contains(Object v) {
            // Runs the containsValue script through the map.
            return RedisMap.this.containsValue(v);
        }

        
        public int size() {
            return RedisMap.this.size();
        }

        
        public void clear() {
            RedisMap.this.clear();
        }
    }

    protected byte[] encodeMapKey(Object key){
        // These helpers pick the codec's map-specific encoder or decoder and pass it to the
        // general encodeValue or decodeValue.
        return encodeValue(key, codec.getMapKeyEncoder());
    }

    protected byte[] encodeMapValue(Object value){
        return encodeValue(value, codec.getMapValueEncoder());
    }

    protected K decodeMapKey(byte[] value){
        return decodeValue(value, codec.getMapKeyDecoder());
    }

    protected V decodeMapValue(byte[] value){
        return decodeValue(value, codec.getMapValueDecoder());
    }

    protected ScanResult<Map.Entry<byte[], byte[]>> getScanResult(long nextCursor) {
        // Each page asks for 10 entries. In Redis, SCAN's COUNT is a hint, so a page may hold more
        // or fewer.
        return getScanResult(nextCursor, 10);
    }

    protected ScanResult<Map.Entry<byte[], byte[]>> getScanResult(long nextCursor, int count) {
        ScanParams params =new ScanParams();
        params.count(count);
        // The cursor is passed to hscan as encoded bytes, together with the count option.
        return hscan(nameBytes, encodeLongParameter(nextCursor), params);
    }
}
