/*
 * The class holds no members, so it has no behavior.
 */
package pl.sellero.sfa.htmltopdf.properties.factories;

public class TableFieldPropertyFactory {
}
