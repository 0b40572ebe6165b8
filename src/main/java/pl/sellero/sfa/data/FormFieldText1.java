/*
 * Gson-mapped flag read from the JSON key data_paste_is_forbidden; it stays false when the key is
 * absent.
 */
package pl.sellero.sfa.data;

import com.google.gson.annotations.SerializedName;

import lombok.ToString;

@ToString
public class FormFieldText1 {

  public boolean isDataPasteIsForbidden() {
    return this.dataPasteIsForbidden;
  }

  @SerializedName("data_paste_is_forbidden")
  private boolean dataPasteIsForbidden;

}
