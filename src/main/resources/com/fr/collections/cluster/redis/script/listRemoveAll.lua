-- KEYS[1] list, ARGV values: removes every element equal to one of the values; 1 if any was removed, else 0
local removed = 0
for _, v in ipairs(ARGV) do
    removed = removed + redis.call('lrem', KEYS[1], 0, v)
end
if removed > 0 then
    return 1
end
return 0
