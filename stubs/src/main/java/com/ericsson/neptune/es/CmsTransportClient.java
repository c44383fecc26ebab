package com.ericsson.neptune.es;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.xpack.client.PreBuiltXPackTransportClient;

/**
 * Stand-in for the content platform's Elasticsearch client: a transport client to the cluster
 * that the properties file names. Its key "hosts" lists host:port pairs; every other key is a
 * client setting (cluster.name, the TLS settings).
 */
public class CmsTransportClient {
    private final TransportClient client;

    public CmsTransportClient(String propertiesFile) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + propertiesFile, e);
        }
        Settings.Builder settings = Settings.builder();
        for (String key : props.stringPropertyNames()) {
            if (!"hosts".equals(key)) {
                settings.put(key, props.getProperty(key));
            }
        }
        client = new PreBuiltXPackTransportClient(settings.build());
        for (String host : props.getProperty("hosts", "cms-es:9300").split(",")) {
            String[] hostPort = host.trim().split(":");
            client.addTransportAddress(new TransportAddress(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]))));
        }
    }

    public TransportClient getTransportClient() {
        return client;
    }

    public void close() {
        client.close();
    }
}
