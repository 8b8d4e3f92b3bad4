-- KEYS[1] hash, ARGV[1] value: 1 if some field holds the value, else 0
for _, v in ipairs(redis.call('hvals', KEYS[1])) do
    if v == ARGV[1] then
        return 1
    end
end
return 0
