-- KEYS[1] list, ARGV[1] value: the index of its last occurrence, or -1
local all = redis.call('lrange', KEYS[1], 0, -1)
for i = #all, 1, -1 do
    if all[i] == ARGV[1] then
        return i - 1
    end
end
return -1
