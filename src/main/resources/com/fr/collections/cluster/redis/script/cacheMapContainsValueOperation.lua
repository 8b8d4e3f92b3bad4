-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, last access set, options
-- ARGV: now, value. 1 if a live key holds the value, else 0
local now = tonumber(ARGV[1])
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
local all = redis.call('hgetall', KEYS[1])
for i = 1, #all, 2 do
    if all[i + 1] == ARGV[2] and not expired(all[i]) then
        return 1
    end
end
return 0
