/*
 * Declares one operation that runs a test and returns a transfer speed.
 */
package pl.sellero.sfa.utils.internet;

public interface SpeedTest {

    DataTransferSpeed test();

}
