-- KEYS[1] list, ARGV[1] index, ARGV[2..] values: inserts the values before the element at index
-- (index = length appends); 1, or an error past the end
local function push(key, values, from)
    for i = from, #values, 1000 do
        redis.call('rpush', key, unpack(values, i, math.min(i + 999, #values)))
    end
end
local index = tonumber(ARGV[1])
if index > redis.call('llen', KEYS[1]) then
    return redis.error_reply('ERR index out of range ')
end
local tail = redis.call('lrange', KEYS[1], index, -1)
if index == 0 then
    redis.call('del', KEYS[1])
else
    redis.call('ltrim', KEYS[1], 0, index - 1)
end
push(KEYS[1], ARGV, 2)
push(KEYS[1], tail, 1)
return 1
