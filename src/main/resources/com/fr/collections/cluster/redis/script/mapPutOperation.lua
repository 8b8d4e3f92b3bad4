-- KEYS[1] hash, ARGV[1] field, ARGV[2] value: sets the field, replies the value it held or nil
local old = redis.call('hget', KEYS[1], ARGV[1])
redis.call('hset', KEYS[1], ARGV[1], ARGV[2])
return old
