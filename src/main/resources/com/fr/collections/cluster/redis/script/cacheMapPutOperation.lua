-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, created channel, updated channel, last access set, removed channel, options
-- ARGV: now, key, value. Sets the entry with no deadline; replies the live value it replaced, or nil
local now, k = tonumber(ARGV[1]), ARGV[2]
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
local old = redis.call('hget', KEYS[1], k)
if old and expired(k) then
    old = false
end
redis.call('hset', KEYS[1], k, ARGV[3])
redis.call('zrem', KEYS[2], k)
redis.call('zrem', KEYS[3], k)
redis.call('zrem', KEYS[6], k)
redis.call('publish', old and KEYS[5] or KEYS[4], k)
return old
