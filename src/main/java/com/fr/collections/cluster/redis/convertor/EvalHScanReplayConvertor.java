/*
 * Converts a scan script's two-part reply into a Jedis ScanResult whose entries pair raw key and
 * value bytes.
 */
package com.fr.collections.cluster.redis.convertor;

import com.fr.collections.cluster.redis.Convertor;
import redis.clients.jedis.ScanResult;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A scan script's reply, {cursor, {key1, value1, key2, value2, ...}}, as a ScanResult of entries.
 */
public class EvalHScanReplayConvertor implements Convertor<ScanResult<Map.Entry<byte[], byte[]>>> {

    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> convert(Object reply) {
        List<Object> parts = (List<Object>) reply;
        List<Object> flat = (List<Object>) parts.get(1);
        List<Map.Entry<byte[], byte[]>> entries = new ArrayList<Map.Entry<byte[], byte[]>>();
        // Walks the flat list two at a time, and an odd trailing element is dropped: [k1, v1, k2]
        // yields one entry.
        for (int i = 0; i + 1 < flat.size(); i += 2) {
            entries.add(new AbstractMap.SimpleEntry<byte[], byte[]>((byte[]) flat.get(i), (byte[]) flat.get(i + 1)));
        }
        // The cursor stays as the raw bytes the script returned.
        return new ScanResult<Map.Entry<byte[], byte[]>>((byte[]) parts.get(0), entries);
    }
}
