-- KEYS[1] lock key, ARGV[1] holder token: deletes the key only while the token holds it
if redis.call('get', KEYS[1]) == ARGV[1] then
    return redis.call('del', KEYS[1])
end
return 0
