/*
 * Checks that SelectorFactory picks the right selector class for each State. It also checks how
 * getRedisConfig merges the single-server Redis settings with the cluster settings into one
 * RedisCollectionConfig. The merge test changes the shared config singletons and puts back the
 * values it read first in a finally block, so later tests see the original settings.
 */
package com.fr.store;

import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.store.impl.ClusterSelector;
import com.fr.store.impl.StandAloneSelector;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.RedisConfig;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SelectorFactoryTest {

    @Test
    public void selectsByState() {
        assertTrue(SelectorFactory.select(State.CLUSTER) instanceof ClusterSelector);
        assertTrue(SelectorFactory.select(State.STAND_ALONE) instanceof StandAloneSelector);
    }

    /**
     * Host, port and password come from RedisConfig, the connection limit and the nodes (each with
     * its password) from RedisClusterConfig; with no node list, the one server is the node.
     */
    @Test
    public void redisConfigMergesBothSettings() {
        RedisConfig redis = RedisConfig.getInstance();
        RedisClusterConfig cluster = RedisClusterConfig.getInstance();
        String host = redis.getHost();
        String password = redis.getPassword();
        // The originals are read before the try so the finally block can restore them even if an
        // assertion fails.
        int maxConnection = cluster.getMaxConnection();
        Collection<HostAndPort> servers = cluster.getServers();
        try {
            redis.setHost("redis.test");
            redis.setPassword("secret");
            cluster.setMaxConnection(7);
            // An empty list rather than null is the input for the single-node case.
            cluster.setServers(Collections.<HostAndPort>emptyList());
            RedisCollectionConfig config = SelectorFactory.getRedisConfig();
            assertEquals("redis.test", config.getHost());
            assertEquals(redis.getPort(), config.getPort());
            assertEquals("secret", config.getPassword());
            assertEquals(7, config.getMaxConnection());
            // The server type is never set by this test, so the merged value must follow whatever
            // StateServerConfig currently holds.
            assertEquals(StateServerConfig.getInstance().getType(), config.getServerType());
            // The service list is expected to hold exactly one entry, and that entry must equal
            // the merged config itself.
            assertEquals(Collections.singletonList(config), config.getServiceList());

            // The second node has a null password even though RedisConfig holds "secret", so this
            // shows that node passwords are taken per node and not from the single-server setting.
            cluster.setServers(Arrays.asList(new HostAndPort("node1", 7001, "pw1"), new HostAndPort("node2", 7002, null)));
            Iterator<RedisCollectionConfig> nodes = SelectorFactory.getRedisConfig().getServiceList().iterator();
            RedisCollectionConfig node = nodes.next();
            // Host, port and password are joined so that one assertion checks all three, giving
            // "node1:7001:pw1" for the first node.
            assertEquals("node1:7001:pw1", node.getHost() + ":" + node.getPort() + ":" + node.getPassword());
            node = nodes.next();
            assertEquals("node2:7002", node.getHost() + ":" + node.getPort());
            assertNull(node.getPassword());
            // There are exactly two nodes, in the same order as the list that was set.
            assertFalse(nodes.hasNext());
        } finally {
            redis.setHost(host);
            redis.setPassword(password);
            cluster.setMaxConnection(maxConnection);
            cluster.setServers(servers);
        }
    }
}
