-- KEYS[1] list, ARGV[1] value: the index of its first occurrence, or -1
for i, v in ipairs(redis.call('lrange', KEYS[1], 0, -1)) do
    if v == ARGV[1] then
        return i - 1
    end
end
return -1
