/*
 * Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which Maven Central does not serve. A
 * printer is a device and is not rebuilt here: the error of a connection that fails.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
