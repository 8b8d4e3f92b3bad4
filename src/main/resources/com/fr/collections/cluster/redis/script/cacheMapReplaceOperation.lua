-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, updated channel
-- ARGV: now, key, value. Sets the value of a live entry, keeping its deadlines; replies the value it held, or nil
local now, k = tonumber(ARGV[1]), ARGV[2]
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
local old = redis.call('hget', KEYS[1], k)
if not old or expired(k) then
    return false
end
redis.call('hset', KEYS[1], k, ARGV[3])
redis.call('publish', KEYS[4], k)
return old
