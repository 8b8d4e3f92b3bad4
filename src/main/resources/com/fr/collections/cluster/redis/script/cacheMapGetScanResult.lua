-- Cache map: values in the hash; per key, epoch ms in the timeout set (absolute deadline), the idle set
-- (idle deadline) and the last access set (keys with an idle limit). A key whose deadline is not after now
-- is expired and reads as absent. Channels get the key bytes.
-- KEYS: hash, timeout set, idle set
-- ARGV: now, cursor, count. One HSCAN page without the expired entries: {next cursor, {key1, value1, ...}}
local now = tonumber(ARGV[1])
local function expired(k)
    local t = redis.call('zscore', KEYS[2], k)
    local i = redis.call('zscore', KEYS[3], k)
    return (t and tonumber(t) <= now) or (i and tonumber(i) <= now)
end
local page = redis.call('hscan', KEYS[1], ARGV[2], 'count', ARGV[3])
local live = {}
for i = 1, #page[2], 2 do
    if not expired(page[2][i]) then
        live[#live + 1] = page[2][i]
        live[#live + 1] = page[2][i + 1]
    end
end
return {page[1], live}
