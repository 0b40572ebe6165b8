/*
 * Holds three lines of row text and a reference object id. The longer constructor also sets a logo
 * file name, a checksum string and a file name with extension. These three stay null when the
 * shorter constructor is used.
 */
package pl.sellero.sfa.adapters.row;

/**
 * Data holder - contains additional variable - refObjectId
 *
 */
public class RepoRowItem {

    public String header;
    public String secondLine;
    public String thirdLine;
    public int refObjectId;

    public String logoFileName;
    public String fileCrc;
    public String nameWithExtension;


    public RepoRowItem(String header, String secondLine, String thirdLine, int refObjectId) {
        this.header = header;
        this.secondLine = secondLine;
        this.thirdLine = thirdLine;
        this.refObjectId = refObjectId;
    }

    public RepoRowItem(String header, String secondLine, String thirdLine, int refObjectId,
                       String logoFileName, String fileCrc, String nameWithExtension) {

        this.header = header;
        this.secondLine = secondLine;
        this.thirdLine = thirdLine;
        this.refObjectId = refObjectId;

        this.logoFileName = logoFileName;
        this.fileCrc = fileCrc;
        this.nameWithExtension = nameWithExtension;
    }
}
