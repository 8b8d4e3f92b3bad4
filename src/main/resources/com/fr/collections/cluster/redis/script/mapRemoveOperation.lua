-- KEYS[1] hash, ARGV[1] field: deletes the field, replies the value it held or nil
local old = redis.call('hget', KEYS[1], ARGV[1])
if old then
    redis.call('hdel', KEYS[1], ARGV[1])
end
return old
