-- KEYS[1] hash, ARGV[1] field, ARGV[2] value: sets an absent field and replies nil, else replies the value held
if redis.call('hsetnx', KEYS[1], ARGV[1], ARGV[2]) == 1 then
    return false
end
return redis.call('hget', KEYS[1], ARGV[1])
