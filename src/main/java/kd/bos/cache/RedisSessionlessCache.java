/*
 * Each call borrows a connection from one lazily built pool shared by every region, runs its
 * commands and returns the connection. The region name prefixes every key; writes of several steps
 * go in a MULTI/EXEC transaction, so no other command runs between them.
 */
package kd.bos.cache;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Transaction;

/**
 * Distributed cache of one region in Redis. A type is the hash {@code <region>:<type>} of string
 * values; a list value is the Redis list {@code <region>:list:<key>} whose first element is a
 * marker, so an empty list can be stored.
 */
class RedisSessionlessCache implements DistributeSessionlessCache {

    /**
     * Stored as the list's first element, so an empty list still exists as a key and differs from
     * an absent one.
     */
    private static final String LIST_HEAD = "#list";
    private static volatile JedisPool pool;

    private final String region;

    RedisSessionlessCache(String region) {
        this.region = region;
    }

    private static JedisPool pool() {
        // Double-checked locking on the volatile field builds the pool once; a missing redis.url
        // fails the first call, not construction.
        if (pool == null) {
            synchronized (RedisSessionlessCache.class) {
                if (pool == null) {
                    String url = System.getProperty("redis.url");
                    if (url == null || url.isEmpty()) {
                        throw new IllegalStateException("System property redis.url is not set");
                    }
                    JedisPoolConfig config = new JedisPoolConfig();
                    config.setMaxTotal(8);
                    config.setJmxEnabled(false);
                    pool = new JedisPool(config, URI.create(url));
                }
            }
        }
        return pool;
    }

    private static <T> T run(Function<Jedis, T> action) {
        // try-with-resources returns the connection to the pool even when the action throws.
        try (Jedis jedis = pool().getResource()) {
            return action.apply(jedis);
        }
    }

    private String hashKey(String type) {
        return region + ":" + type;
    }

    private String listKey(String key) {
        return region + ":list:" + key;
    }

    @Override
    public void addList(String key, String[] values, int timeoutSeconds) {
        String k = listKey(key);
        // Example: values a, b become the list #list, a, b; an empty array becomes just #list.
        String[] items = new String[values.length + 1];
        items[0] = LIST_HEAD;
        System.arraycopy(values, 0, items, 1, values.length);
        run(j -> {
            Transaction t = j.multi();
            // DEL before RPUSH replaces rather than appends; with no timeout the new list has no
            // expiry, whatever the old one had.
            t.del(k);
            t.rpush(k, items);
            if (timeoutSeconds > 0) {
                t.expire(k, timeoutSeconds);
            }
            return t.exec();
        });
    }

    @Override
    public Object get(String type, String key) {
        return run(j -> j.hget(hashKey(type), key));
    }

    @Override
    public Map<String, String> getAll(String type) {
        return run(j -> j.hgetAll(hashKey(type)));
    }

    @Override
    public List<String> getKeysWithPrefix(String type, String prefix) {
        List<String> keys = new ArrayList<>();
        // Fetches every field name of the hash and filters here, so cost grows with the whole
        // type; an empty prefix returns all keys.
        for (String k : run(j -> j.hkeys(hashKey(type)))) {
            if (k.startsWith(prefix)) {
                keys.add(k);
            }
        }
        return keys;
    }

    @Override
    public String[] getList(String key) {
        List<String> items = run(j -> j.lrange(listKey(key), 0, -1));
        // No elements means the key is absent; otherwise the marker is dropped, so a stored empty
        // list gives an empty array.
        if (items == null || items.isEmpty()) {
            return null;
        }
        return items.subList(1, items.size()).toArray(new String[0]);
    }

    @Override
    public void put(String type, Map<String, String> values) {
        put(type, values, 0, TimeUnit.SECONDS);
    }

    @Override
    public void put(String type, Map<String, String> values, int timeoutSeconds) {
        put(type, values, timeoutSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void put(String type, Map<String, String> values, int timeout, TimeUnit unit) {
        if (values == null || values.isEmpty()) {
            // A null or empty map writes nothing and sets no expiry.
            return;
        }
        String k = hashKey(type);
        long millis = unit.toMillis(timeout);
        run(j -> {
            Transaction t = j.multi();
            t.hset(k, values);
            // The expiry covers the whole hash, so a timed put also ends entries written earlier
            // without one; a zero timeout leaves any expiry as it is.
            if (millis > 0) {
                t.pexpire(k, millis);
            }
            return t.exec();
        });
    }

    @Override
    public void put(String type, String key, String value) {
        put(type, Collections.singletonMap(key, value), 0, TimeUnit.SECONDS);
    }

    @Override
    public void put(String type, String key, String value, int timeoutSeconds) {
        put(type, Collections.singletonMap(key, value), timeoutSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void remove(String type, String key) {
        remove(type, new String[] {key});
    }

    @Override
    public void remove(String type, String[] keys) {
        // HDEL needs at least one field, so an empty key array sends nothing.
        if (keys == null || keys.length == 0) {
            return;
        }
        run(j -> j.hdel(hashKey(type), keys));
    }

    @Override
    public void removeType(String type) {
        // Deletes the whole hash with all its entries.
        run(j -> j.del(hashKey(type)));
    }
}
