-- KEYS[1] hash, ARGV[1] field, ARGV[2] value: deletes the field only while it holds the value; 1 if deleted, else 0
if redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then
    redis.call('hdel', KEYS[1], ARGV[1])
    return 1
end
return 0
