/*
 * Four alignment values; TypeFace keeps one in its gravity field.
 */
package pl.sellero.sfa.htmltopdf.properties.intermediates;

public enum PageGravity {
    LEFT,CENTER,RIGHT,JUSTIFY
}
