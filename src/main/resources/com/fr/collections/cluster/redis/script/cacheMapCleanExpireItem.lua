-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set, expired channel, last access set, latch
-- ARGV: now, most keys taken from the timeout set, most from the idle set, latch seconds. Deletes expired
-- entries and publishes each on the expired channel. The latch, a sorted set of hash names and the time
-- until which their cleaning is taken, lets one run per map in that time across processes
local now = tonumber(ARGV[1])
redis.call('zremrangebyscore', KEYS[6], '-inf', now)
if redis.call('zscore', KEYS[6], KEYS[1]) then
    return 0
end
redis.call('zadd', KEYS[6], now + tonumber(ARGV[4]) * 1000, KEYS[1])
local function clean(set, limit)
    for _, k in ipairs(redis.call('zrangebyscore', set, '-inf', now, 'limit', 0, limit)) do
        if redis.call('hdel', KEYS[1], k) == 1 then
            redis.call('publish', KEYS[4], k)
        end
        redis.call('zrem', KEYS[2], k)
        redis.call('zrem', KEYS[3], k)
        redis.call('zrem', KEYS[5], k)
    end
end
clean(KEYS[2], ARGV[2])
clean(KEYS[3], ARGV[3])
return 1
