-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, updated channel
-- ARGV: now, key, old value, new value. Sets the new value, keeping the deadlines, only while the live entry
-- holds the old one; 1 if set, else 0
local now, k = tonumber(ARGV[1]), ARGV[2]
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
if redis.call('hget', KEYS[1], k) ~= ARGV[3] or expired(k) then
    return 0
end
redis.call('hset', KEYS[1], k, ARGV[4])
redis.call('publish', KEYS[4], k)
return 1
