-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, last access set, options
-- ARGV: now, key. Replies the live value, whose idle deadline moves on, or nil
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
local v = redis.call('hget', KEYS[1], k)
if not v or expired(k) then
    return false
end
touch(k, KEYS[4])
return v
