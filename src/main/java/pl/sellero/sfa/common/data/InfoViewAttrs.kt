/*
 * Text of an info view with its text and background colours, all kept as strings.
 */
package pl.sellero.sfa.common.data

data class InfoViewAttrs(val text: String, val textColor: String, val backgroundColor: String)
