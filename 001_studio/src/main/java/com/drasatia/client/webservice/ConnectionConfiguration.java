package com.drasatia.client.webservice;

/**
 * Connection settings of a {@link WebClient}: httpcache4j's defaults.
 */
public class ConnectionConfiguration extends org.codehaus.httpcache4j.resolver.ConnectionConfiguration {
}
