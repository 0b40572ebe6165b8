/*
 * Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which Maven Central does not serve. A
 * printer is a device and is not rebuilt here: a printer reached through a connection.
 */
package com.zebra.sdk.printer;

public interface ZebraPrinter {

    PrinterLanguage getPrinterControlLanguage();
}
