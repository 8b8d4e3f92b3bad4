-- KEYS[1] list, ARGV[1] index, ARGV[2] value: sets the element at index and replies the one it held;
-- an error out of range
local index = tonumber(ARGV[1])
if index < 0 or index >= redis.call('llen', KEYS[1]) then
    return redis.error_reply('ERR index out of range ')
end
local old = redis.call('lindex', KEYS[1], index)
redis.call('lset', KEYS[1], index, ARGV[2])
return old
