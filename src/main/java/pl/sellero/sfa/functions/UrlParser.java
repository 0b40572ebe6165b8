/*
 * Parses a call text of the form name(sqlId, [`p1`, `p2`], formType, formId) into an EditUserForm.
 */
package pl.sellero.sfa.functions;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.data.EditUserForm;

public class UrlParser {

    private String url;

    public UrlParser(String url) {
        this.url = url;
    }

    /**
     * Strips the name and all parentheses, cuts out the bracketed list and splits the rest on
     * commas. For example, "edit(5, [`a`, `b`], T, 9)" gives script id 5, params a and b, form
     * type T and form id 9. The bracketed list is removed only when a comma follows it. url is
     * changed in place, so a second call works on the already reduced text.
     */
    public EditUserForm getEditUserForm(String name) {
        url = url.replace(name, "").replace(")", "").replace("(", "").trim();

        String subString = url.substring(url.indexOf("["), url.indexOf("]") + 1);

        url = url.replace(subString + ",", "");

        String[] split = url.split(",");

        subString = subString.replace("[", "").replace("]", "");
        String[] sqlParams = subString.split(",");
        String sqlParam;
        List<String> sqlParamsList = new ArrayList<String>();
        for (String param : sqlParams) {
            sqlParam = param.replaceAll("`", "");
            sqlParam = sqlParam.trim();

            sqlParamsList.add(sqlParam);
        }

        return EditUserForm.builder()
                .sqlScriptId(split[0].trim())
                .sqlParamList(sqlParamsList)
                .formType(split[1].trim())
                .formId(split[2].trim())
                .build();
    }
}
