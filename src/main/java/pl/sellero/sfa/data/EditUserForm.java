/*
 * Value object carrying an SQL script id, its parameter list, a form type and a form id. Instances
 * come from the nested builder, whose chained setters collect values that build passes to the
 * package-private constructor. Lombok adds public setters and toString, and the getters are
 * written out. The parameter list is held by reference.
 */
package pl.sellero.sfa.data;

import java.util.List;

import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
public class EditUserForm {

  public String getSqlScriptId() {
    return this.sqlScriptId;
  }

  public List<String> getSqlParamList() {
    return this.sqlParamList;
  }

  public String getFormType() {
    return this.formType;
  }

  public String getFormId() {
    return this.formId;
  }

  private String sqlScriptId;
  private List<String> sqlParamList;
  private String formType;
  private String formId;


  EditUserForm(String sqlScriptId, List<String> sqlParamList, String formType, String formId) {
    this.sqlScriptId = sqlScriptId;
    this.sqlParamList = sqlParamList;
    this.formType = formType;
    this.formId = formId;
  }

  public static EditUserFormBuilder builder() {
    return new EditUserFormBuilder();
  }

  public static class EditUserFormBuilder {
    private String sqlScriptId;
    private List<String> sqlParamList;
    private String formType;
    private String formId;

    /**
     * Package-private, so outside the package builders come only from EditUserForm.builder().
     */
    EditUserFormBuilder() {}

    /**
     * Each call makes a new instance, and fields never set stay null.
     */
    public EditUserForm build() {
      return new EditUserForm(this.sqlScriptId, this.sqlParamList, this.formType, this.formId);
    }

    public EditUserFormBuilder sqlScriptId(String sqlScriptId) {
      this.sqlScriptId = sqlScriptId;
      return this;
    }

    public EditUserFormBuilder sqlParamList(List<String> sqlParamList) {
      this.sqlParamList = sqlParamList;
      return this;
    }

    public EditUserFormBuilder formType(String formType) {
      this.formType = formType;
      return this;
    }

    public EditUserFormBuilder formId(String formId) {
      this.formId = formId;
      return this;
    }

    @Override
    public String toString() {
      return "EditUserForm.EditUserFormBuilder(sqlScriptId=" + this.sqlScriptId + ", sqlParamList=" + this.sqlParamList + ", formType=" + this.formType + ", formId=" + this.formId + ")";
    }
  }
}
