-- KEYS[1] list, ARGV values: 1 if every value is an element, else 0
local present = {}
for _, v in ipairs(redis.call('lrange', KEYS[1], 0, -1)) do
    present[v] = true
end
for _, v in ipairs(ARGV) do
    if not present[v] then
        return 0
    end
end
return 1
