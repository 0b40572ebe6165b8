/*
 * Declares an empty class with no fields or methods.
 */
package pl.sellero.sfa.data;

public class SynchronizationEvent
{
}
