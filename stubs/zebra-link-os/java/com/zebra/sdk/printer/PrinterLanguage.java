/*
 * Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which Maven Central does not serve. A
 * printer is a device and is not rebuilt here: the command language a printer answers to.
 */
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    ZPL
}
