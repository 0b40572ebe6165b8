/*
 * Plain holder for one PDF report entry: report identifiers, element type, dictionary, name,
 * description, and whether the PDF is shown. Every field is public and mutable.
 */
package pl.sellero.sfa.data;

public class PdfReportPojo {
    public String repoEnum;
    public String repoExid;
    public String repoElType;
    public boolean showPdf;
    public String repoElDictionary;
    public String repoElName;
    public String repoElDescription;
    /**
     * Not set by the constructor; stays null until setFilePath is called.
     */
    public String filePath;

    public PdfReportPojo(String repoEnum, String repoExid, String repoElType, boolean showPdf, String repoElDictionary, String repoElName, String repoElDescription) {
        this.repoEnum = repoEnum;
        this.repoExid = repoExid;
        this.repoElType = repoElType;
        this.showPdf = showPdf;
        this.repoElDictionary = repoElDictionary;
        this.repoElName = repoElName;
        this.repoElDescription = repoElDescription;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
