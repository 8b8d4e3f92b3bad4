-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, created channel, last access set, removed channel, options
-- ARGV: now, key, value. Sets the entry with no deadline if absent and replies nil; else replies the live
-- value, whose idle deadline moves on
local now, k = tonumber(ARGV[1]), ARGV[2]
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
local function touch(k, lastAccess)
    local i = redis.call('zscore', KEYS[3], k)
    if i then
        local idle = tonumber(i) - tonumber(redis.call('zscore', lastAccess, k))
        redis.call('zadd', KEYS[3], now + idle, k)
        redis.call('zadd', lastAccess, now, k)
    end
end
local old = redis.call('hget', KEYS[1], k)
if old and not expired(k) then
    touch(k, KEYS[5])
    return old
end
redis.call('hset', KEYS[1], k, ARGV[3])
redis.call('zrem', KEYS[2], k)
redis.call('zrem', KEYS[3], k)
redis.call('zrem', KEYS[5], k)
redis.call('publish', KEYS[4], k)
return false
