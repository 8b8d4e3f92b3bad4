-- KEYS[1] list, ARGV[1] index: removes the element at index and replies it, or nil out of range
local function push(key, values, from)
    for i = from, #values, 1000 do
        redis.call('rpush', key, unpack(values, i, math.min(i + 999, #values)))
    end
end
local index = tonumber(ARGV[1])
local old = index >= 0 and redis.call('lindex', KEYS[1], index)
if not old then
    return false
end
local tail = redis.call('lrange', KEYS[1], index + 1, -1)
if index == 0 then
    redis.call('del', KEYS[1])
else
    redis.call('ltrim', KEYS[1], 0, index - 1)
end
push(KEYS[1], tail, 1)
return old
