/*
 * Declares an empty class with no fields or methods.
 */
package pl.sellero.sfa.system;

public class ChartInflater {
}
