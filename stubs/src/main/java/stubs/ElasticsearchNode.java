package stubs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.Version;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.env.Environment;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.xpack.core.XPackSettings;
import org.elasticsearch.xpack.core.security.transport.netty4.SecurityNetty4Transport;
import org.elasticsearch.xpack.core.ssl.SSLService;

/**
 * Stand-in for the Elasticsearch 6.8 clusters the tools write to: one single-node cluster named
 * cms-es-application, its transport over TLS (the certificate, key and CA at the given path
 * prefix; the client must show a certificate too), HTTP without TLS for checks.
 * <p>
 * Usage: ElasticsearchNode &lt;node name&gt; &lt;transport port&gt; &lt;http port&gt; &lt;certificate path prefix&gt; &lt;home folder&gt;
 */
public class ElasticsearchNode extends Node {
    static final String TLS_TRANSPORT = "tls-netty4";

    ElasticsearchNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
              Arrays.asList(Netty4Plugin.class, TlsTransportPlugin.class), true);
    }

    /**
     * An empty body, so the node name never reaches the logging setup. The Elasticsearch server's
     * own start-up does set it on the logger, so that log lines carry it.
     */
    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }

    public static void main(String[] args) throws Exception {
        String certs = args[3];
        Settings settings = Settings.builder()
                .put("cluster.name", "cms-es-application")
                .put("node.name", args[0])
                .put("path.home", args[4])
                .put("network.host", "127.0.0.1")
                .put("transport.port", args[1])
                .put("http.port", args[2])
                .put("discovery.type", "single-node")
                .put("transport.type", TLS_TRANSPORT)
                .put("xpack.security.transport.ssl.enabled", true)
                .put("xpack.ssl.key", certs + "tls.key")
                .put("xpack.ssl.certificate", certs + "tls.crt")
                .put("xpack.ssl.certificate_authorities", certs + "ca.crt")
                .build();
        Node node = new ElasticsearchNode(settings).start();
        // Every index gets no replicas, unlike the Elasticsearch default of one. A single node can
        // never assign that replica, so its indices would stay yellow; here they can turn green.
        node.client().admin().indices().preparePutTemplate("no-replicas")
                .setPatterns(Collections.singletonList("*"))
                .setSettings(Settings.builder().put("index.number_of_replicas", 0)).get();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Elasticsearch node " + args[0] + " started, transport " + args[1] + " (TLS), http " + args[2]);
        // The node's threads are daemons: the main thread keeps the JVM up until it is stopped.
        Thread.currentThread().join();
    }

    /**
     * The x-pack security transport (TLS over Netty 4) as a transport of its own.
     */
    public static class TlsTransportPlugin extends Plugin implements NetworkPlugin {
        private final Settings settings;

        public TlsTransportPlugin(Settings settings) {
            this.settings = settings;
        }

        @Override
        public List<Setting<?>> getSettings() {
            return XPackSettings.getAllSettings();
        }

        @Override
        public Map<String, Supplier<Transport>> getTransports(Settings settings, ThreadPool threadPool,
                PageCacheRecycler pageCacheRecycler, CircuitBreakerService circuitBreakerService,
                NamedWriteableRegistry namedWriteableRegistry, NetworkService networkService) {
            SSLService sslService = new SSLService(this.settings, new Environment(this.settings, null));
            return Collections.singletonMap(TLS_TRANSPORT, () -> new SecurityNetty4Transport(settings, Version.CURRENT,
                    threadPool, networkService, pageCacheRecycler, namedWriteableRegistry, circuitBreakerService, sslService));
        }
    }
}
