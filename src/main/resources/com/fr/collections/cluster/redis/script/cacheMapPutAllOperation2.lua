-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, created channel, updated channel, last access set, removed channel, options
-- ARGV: now, ttl deadline (0: none), key1, value1, key2, value2, ... Sets each entry with that deadline and no idle limit
local now, ttlAt = tonumber(ARGV[1]), tonumber(ARGV[2])
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
for i = 3, #ARGV, 2 do
    local k = ARGV[i]
    local live = redis.call('hexists', KEYS[1], k) == 1 and not expired(k)
    redis.call('hset', KEYS[1], k, ARGV[i + 1])
    if ttlAt > 0 then
        redis.call('zadd', KEYS[2], ttlAt, k)
    else
        redis.call('zrem', KEYS[2], k)
    end
    redis.call('zrem', KEYS[3], k)
    redis.call('zrem', KEYS[6], k)
    redis.call('publish', live and KEYS[5] or KEYS[4], k)
end
