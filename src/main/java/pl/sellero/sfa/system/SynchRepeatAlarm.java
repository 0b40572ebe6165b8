/*
 * Declares an empty public class with no members of its own.
 */
package pl.sellero.sfa.system;

public class SynchRepeatAlarm{
}
