-- KEYS[1] hash, ARGV[1] field, ARGV[2] old value, ARGV[3] new value: sets the field only while it holds the old value; 1 if set, else 0
if redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then
    redis.call('hset', KEYS[1], ARGV[1], ARGV[3])
    return 1
end
return 0
