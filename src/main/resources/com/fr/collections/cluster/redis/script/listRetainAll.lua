-- KEYS[1] list, ARGV values: keeps only the elements equal to one of the values; 1 if the list changed, else 0
local keep = {}
for _, v in ipairs(ARGV) do
    keep[v] = true
end
local all = redis.call('lrange', KEYS[1], 0, -1)
local kept = {}
for _, v in ipairs(all) do
    if keep[v] then
        kept[#kept + 1] = v
    end
end
if #kept == #all then
    return 0
end
redis.call('del', KEYS[1])
for i = 1, #kept, 1000 do
    redis.call('rpush', KEYS[1], unpack(kept, i, math.min(i + 999, #kept)))
end
return 1
