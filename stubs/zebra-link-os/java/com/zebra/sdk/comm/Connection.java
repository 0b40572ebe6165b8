/*
 * Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which Maven Central does not serve. A
 * printer is a device and is not rebuilt here: a connection is where a print job's bytes go.
 */
package com.zebra.sdk.comm;

public interface Connection {

    void open() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
