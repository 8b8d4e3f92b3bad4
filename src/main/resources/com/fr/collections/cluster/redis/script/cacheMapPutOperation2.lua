-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, created channel, updated channel, last access set, removed channel, options
-- ARGV: now, ttl deadline, idle deadline, idle length (0: none), key, value. Sets the entry with these
-- deadlines; replies the live value it replaced, or nil
local now, ttlAt, idleAt, idle, k = tonumber(ARGV[1]), tonumber(ARGV[2]), tonumber(ARGV[3]), tonumber(ARGV[4]), ARGV[5]
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
local old = redis.call('hget', KEYS[1], k)
if old and expired(k) then
    old = false
end
redis.call('hset', KEYS[1], k, ARGV[6])
if ttlAt > 0 then
    redis.call('zadd', KEYS[2], ttlAt, k)
else
    redis.call('zrem', KEYS[2], k)
end
if idle > 0 then
    redis.call('zadd', KEYS[3], idleAt, k)
    redis.call('zadd', KEYS[6], idleAt - idle, k)
else
    redis.call('zrem', KEYS[3], k)
    redis.call('zrem', KEYS[6], k)
end
redis.call('publish', old and KEYS[5] or KEYS[4], k)
return old
