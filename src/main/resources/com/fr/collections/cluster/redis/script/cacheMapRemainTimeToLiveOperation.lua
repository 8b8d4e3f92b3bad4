-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set
-- ARGV: now, key. -2 if the key is absent or expired, -1 if it has no absolute deadline, else the milliseconds left
local now, k = tonumber(ARGV[1]), ARGV[2]
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
if redis.call('hexists', KEYS[1], k) == 0 or expired(k) then
    return -2
end
local t = redis.call('zscore', KEYS[2], k)
if not t then
    return -1
end
return tonumber(t) - now
