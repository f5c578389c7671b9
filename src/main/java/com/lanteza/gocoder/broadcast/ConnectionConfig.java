/*
 * Holds the settings for one publishing connection as plain mutable fields, each read and written
 * through its own getter and setter with no checks, so null, empty or out-of-range values are kept
 * as given.
 */
package com.lanteza.gocoder.broadcast;

/**
 * Where and as whom a stream is published
 */
public class ConnectionConfig {

    private String host;
    /**
     * 1935 is the usual RTMP port; it stays unless setPort replaces it, and setPort accepts any
     * int, including 0 or negatives.
     */
    private int port = 1935;
    private String applicationName;
    private String streamName;
    /**
     * Starts as "rtmp"; setTransport takes any string, so other values such as "rtmps" are not
     * checked here.
     */
    private String transport = "rtmp";
    /**
     * Username and password start as null and are held as plain strings.
     */
    private String username;
    private String password;
    /**
     * Null until set, then stored exactly as passed.
     */
    private String connectionParameters;

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getStreamName() {
        return this.streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    /**
     * "rtmp" or "rtmps"
     */
    public String getTransport() {
        return this.transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Query parameters appended to the connect URL, e.g. "a=1&amp;b=2"
     */
    public String getConnectionParameters() {
        return this.connectionParameters;
    }

    public void setConnectionParameters(String connectionParameters) {
        this.connectionParameters = connectionParameters;
    }
}
