/*
 * Contract for a tag handler: print a tag's header and body, and give its name.
 */
package pl.sellero.sfa.htmltopdf.tags;

  public interface Tag {
    void printTag(String header, String body) throws Exception;

    String getName();
}
