/*
 * Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which Maven Central does not serve. A
 * printer is a device and is not rebuilt here: the error of a printer whose language cannot be told.
 */
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
