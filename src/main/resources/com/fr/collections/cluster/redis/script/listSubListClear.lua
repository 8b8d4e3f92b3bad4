-- KEYS[1] list, ARGV[1] from index, ARGV[2] to index (exclusive): removes the elements between them
local function push(key, values, from)
    for i = from, #values, 1000 do
        redis.call('rpush', key, unpack(values, i, math.min(i + 999, #values)))
    end
end
local from, to = tonumber(ARGV[1]), tonumber(ARGV[2])
local tail = redis.call('lrange', KEYS[1], to, -1)
if from == 0 then
    redis.call('del', KEYS[1])
else
    redis.call('ltrim', KEYS[1], 0, from - 1)
end
push(KEYS[1], tail, 1)
return 1
