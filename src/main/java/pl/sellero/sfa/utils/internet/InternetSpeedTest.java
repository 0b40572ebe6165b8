/*
 * Declares an empty class with no fields or methods.
 */
package pl.sellero.sfa.utils.internet;

public class InternetSpeedTest {
}
