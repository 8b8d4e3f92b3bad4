-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, removed channel, last access set[, options]
-- ARGV: now, key[, value]. With a value: removes the live entry only while it holds the value; 1 if removed,
-- else 0. Without: removes the entry and replies its live value, or nil
local now, k = tonumber(ARGV[1]), ARGV[2]
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
local v = redis.call('hget', KEYS[1], k)
local live = v and not expired(k)
if #ARGV == 3 and not (live and v == ARGV[3]) then
    return 0
end
if v then
    redis.call('hdel', KEYS[1], k)
    redis.call('zrem', KEYS[2], k)
    redis.call('zrem', KEYS[3], k)
    redis.call('zrem', KEYS[5], k)
end
if live then
    redis.call('publish', KEYS[4], k)
end
if #ARGV == 3 then
    return 1
end
return live and v
