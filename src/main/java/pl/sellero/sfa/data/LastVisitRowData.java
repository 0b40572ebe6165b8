/*
 * Holder of three strings, umpFieldNum, umpIdTow3 and umpDec, set in the constructor and read
 * through getters; Lombok adds toString.
 */
package pl.sellero.sfa.data;

import lombok.ToString;

@ToString
public class LastVisitRowData {

  private String umpFieldNum;
  private String umpIdTow3;
  private String umpDec;

  public LastVisitRowData(String umpFieldNum, String umpIdTow3, String umpDec) {
    this.umpFieldNum = umpFieldNum;
    this.umpIdTow3 = umpIdTow3;
    this.umpDec = umpDec;

  }

  public String getUmpFieldNum() {
    return umpFieldNum;
  }

  public String getUmpIdTow3() {
    return umpIdTow3;
  }

  public String getUmpDec() {
    return umpDec;
  }
}
