package com.galvonex;

import com.galvonex.common.Configuration;
import stub.Gateway;

import java.io.IOException;
import java.util.Properties;

/**
 * Starts the stand-in gateway (stubs/) on a free port and fills a Configuration for it.
 */
public final class StandIn {

    private StandIn() {
    }

    public static Gateway start() throws IOException {
        return new Gateway(Gateway.loadSettings(), 0);
    }

    public static Configuration configuration(Gateway gateway) {
        Properties settings = Gateway.loadSettings();
        Configuration configuration = configuration("http://127.0.0.1:" + gateway.port());
        configuration.setEid(settings.getProperty("eid"));
        configuration.setCloudflowAppId(settings.getProperty("cloudflowAppId"));
        configuration.setCloudflowSecret(settings.getProperty("cloudflowSecret"));
        configuration.setFileSecret(settings.getProperty("fileSecret"));
        configuration.setCloudflowKey(settings.getProperty("cloudflowKey"));
        return configuration;
    }

    /** A configuration with only a host and timeouts, for checks that run before any call. */
    public static Configuration configuration(String host) {
        Configuration configuration = new Configuration();
        configuration.setHost(host);
        configuration.setConnectTimeout(2000);
        configuration.setReadTimeout(5000);
        return configuration;
    }
}
