package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableColumnContainer;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener,
        NewFormDataTask.FormDataTaskListener {

  private final static String TAG = NewFormFragment.class.getSimpleName();
  private int mode = 0;
  private Vector<FormTab> formContent;
  private Activity parentActivity = null;

  private boolean isSubformFilledIn;
  private boolean alreadyHadSubform;
  private boolean isOpenedByCoach;
  private String coachedRepId;
  private Hashtable<String, Hashtable> formsData;
  private String signaturePath = null;
  private Hashtable<String, Hashtable> previousVisitData;
  private boolean isFromHistoryScreen;
  private boolean noEditAllowed;
  private NewFormData data;
  private PerformanceTrace trace;
  private int coachingDataRefId;

  private int formId = -1;

  /**
   * Builds the tabs, groups and tables of the form off the UI thread, then sets up the tabs on the
   * UI thread.
   */
  private class BuildNewFormTask extends AsyncTask<Void, Void, Void> {

    protected Activity act;
    protected boolean error = false;
    private Map<Integer, Map<Integer, List<SimpleFormItem>>> dependentFieldsMap;

    // Identifies a form field by its database number within a table row
    private class SpecialFormField {
      private int bdNr;
      private int rowId;

      public SpecialFormField(int bdNr, int rowId) {
        this.bdNr = bdNr;
        this.rowId = rowId;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (!(o instanceof SpecialFormField)) {
          return false;
        }
        SpecialFormField field = (SpecialFormField) o;
        return rowId == field.rowId && bdNr == field.bdNr;
      }

      @Override
      public int hashCode() {
        // The hash covers the same two fields as equals, so equal fields land in the same HashSet
        // bucket. For example, rowId 2 and bdNr 5 give (17*31+2)*31+5 = 16404.
        int result = 17;
        result = 31 * result + rowId;
        result = 31 * result + bdNr;
        return result;
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      boolean readFromDb = true;
      if (data.formId > 0) {
        if (mode == 0) {
          if (alreadyHadSubform) {
            // A form that already had its subform takes its values from the current form XML
            // instead of the database.
            formsData = readInputData(data.currentFormXml);
          }
          else if (!data.isSubform || isSubformFilledIn) {
            // When readUiFormData reports that it found values, the database read below is
            // skipped.
            readFromDb = !readUiFormData();
            // A values id of 0 means it has not been looked up yet for this reference and form.
            if (data.currentFormValuesId == 0) {
              data.currentFormValuesId = FormUtils.readProdinfoId(data.formReferenceId,
                      data.formId);
            }
            if (readFromDb) {
              formsData = readProdinfoData(data.currentFormValuesId);
            }
          }
          // Previous visit data is loaded in mode 0 whether or not the current form values came
          // from XML, the UI or the database.
          int previousVisitId = getPreviousVisitId("" + data.customerId, data.formReferenceId);
          previousVisitData = readProdinfoData(FormUtils.readProdinfoId(previousVisitId,
                  data.formId));
        }
        formContent = new Vector<>();
        // Both collections are rebuilt on each run, so a second build does not append tabs or
        // dependencies to a previous one.
        dependentFieldsMap = new HashMap<>();

        Cursor cursor = null;
        try {
          String selection = "select UIZ_ID, UIZ_NAZWA from UI_ZAKLADKA where UIZ_ID_FORM = ? "
                  + "and UIZ_AKTYW = 1 order by UIZ_SORT";
          cursor = SFARuntime.getInstance()
                  .getSfaDb()
                  .getReadableDatabase()
                  .rawQuery(selection,
                          new String[]{String.valueOf(data.formId)});
          while (cursor.moveToNext()) {
            FormTab formTabs = new FormTab(cursor.getInt(0),
                    cursor.getString(1));
            // This cursor is closed by try-with-resources. The outer cursors are closed in their
            // finally blocks.
            try (Cursor groupCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                      .rawQuery("select UIG_ID, UIG_OPIS, UIG_ZWIN, UIG_NUM1 "
                              + "from UI_GRUPA where UIG_ID_ZAKLADKA = ? "
                              + "and UIG_AKTYW = 1 order by UIG_SORT",
                              new String[]{
                                      String.valueOf(formTabs.getTabId())
                              })) {
              while (groupCursor.moveToNext()) {
                // The third flag is true only when UIG_ZWIN is 0. The fourth flag is true unless
                // UIG_NUM1 is exactly 1.
                TabGroup group = new TabGroup(formTabs.getTabId(), groupCursor
                        .getInt(0), groupCursor.getString(1),
                        groupCursor.getInt(2) == 0,
                        groupCursor.getInt(3) != 1);
                Cursor tableCursor = null;
                try {
                  // table cursor
                  tableCursor = SFARuntime
                          .getInstance()
                          .getSfaDb()
                          .getReadableDatabase()
                          .rawQuery(
                                  "select UTL_ID, UTL_OPIS from UI_TABELA where UTL_ID_GRUPA = ? and UTL_AKTYW = 1 order by UTL_SORT",
                                  new String[]{String.valueOf(group
                                          .getGroupId())});
                  while (tableCursor.moveToNext()) {
                    String tableId = tableCursor.getString(0);
                    Cursor tableLayoutCursor = null;
                    Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(),
                            "UTU_ID_TABELA " + tableId);
                    GroupTable table = null;
                    try {
                      // table layout cursor
                      tableLayoutCursor = SFARuntime
                              .getInstance()
                              .getSfaDb()
                              .getReadableDatabase()
                              .rawQuery(
                                      "select UTU_ID_POLE, UTU_ENUM_POZ, UTU_ENUM_ROZ from UI_TABELA_UKLAD where UTU_ID_TABELA = ? "
                                              + "and UTU_AKTYW = 1 order by utu_enum_poz, UTU_SORT", new String[] {
                                              tableId
                                      });
                      while (tableLayoutCursor.moveToNext()) {
                        // A table is dynamic only when its single layout entry has position and
                        // span both 0. The cursor must then hold exactly one row, and the loop
                        // stops after it. Any other layout, including several entries that start
                        // with a 0/0 entry, builds a static table of type 0.
                        if (tableLayoutCursor.getInt(1) == 0 && tableLayoutCursor.getInt(2) == 0
                                && tableLayoutCursor.getCount() == 1) {
                          // dynamic table
                          table = new GroupTable(tableCursor.getInt(0),
                                  tableCursor.getString(1), 1);
                          SimpleFormItem field = getTableField(tableLayoutCursor.getString(0));
                          // Fields are locked while building, and checkFieldsEditable may later
                          // clear noEditAllowed again.
                          if (noEditAllowed) {
                            field.setEditable(false);
                          }
                          table.addTableRow(new TableRowContainer(tableLayoutCursor
                                  .getInt(2), field));
                          // Visibility and dependency relations are registered on the tab only for
                          // the field of a dynamic table. Static table fields are not registered
                          // here.
                          if (field.getParentVisibilityFieldId() > 0) {
                            formTabs.addVisibilityRelation(
                                    String.valueOf(field.getParentVisibilityFieldId()),
                                    field);
                          }
                          if (field.getParentDependentFieldId() > 0) {
                            formTabs.addDependencyRelation(
                                    String.valueOf(field.getParentDependentFieldId()),
                                    field);
                          }
                          break;
                        } else {
                          // The table is created lazily on the first non-dynamic layout row. If
                          // the layout query returns nothing, it stays null and no table is added
                          // to the group.
                          if (table == null) {
                            table = new GroupTable(tableCursor.getInt(0),
                                    tableCursor.getString(1), 0);
                          }
                          if (tableLayoutCursor.getInt(1) == 0) {
                            // row
                            SimpleFormItem field = getTableField(tableLayoutCursor.getString(0));
                            if (noEditAllowed) {
                              field.setEditable(false);
                            }
                            table.addTableRow(new TableRowContainer(tableLayoutCursor
                                    .getInt(2), field));
                          } else if (tableLayoutCursor.getInt(1) == 1) {
                            // column
                            SimpleFormItem field = getTableField(tableLayoutCursor.getString(0));
                            if (noEditAllowed) {
                              field.setEditable(false);
                            }
                            table.addTableColumn(new TableColumnContainer(tableLayoutCursor
                                    .getInt(2), field));
                          } else if (tableLayoutCursor.getInt(1) == 2) {
                            // content
                            SimpleFormItem field = getTableField(tableLayoutCursor.getString(0));
                            if (noEditAllowed) {
                              field.setEditable(false);
                            }
                            table.setContentField(field);
                          }
                        }
                      }
                    } catch (Exception e) {
                      Bpower2Logs.Companion.e("BuildNewFormTask",
                              "tableLayoutCursor exception " + e.getMessage());
                      e.printStackTrace();
                      error = true;
                      // Any failure stops the build at once and leaves formContent partly filled.
                      // Dependency setup, mode-specific reads, the signature and the menu update
                      // are all skipped, and onPostExecute sees error set.
                      return null;
                    } finally {
                      if (tableLayoutCursor != null) {
                        tableLayoutCursor.close();
                      }
                    }
                    if (table != null) {
                      table.buildGroupTable(dependentFieldsMap);
                      group.addTable(table);
                    }
                    Bpower2Logs.Companion.i(TAG, "building table group - end");
                  }
                } catch (Exception e) {
                  Bpower2Logs.Companion.e("BuildNewFormTask",
                          "tableCursor exception " + e.getMessage());
                  error = true;
                  return null;
                } finally {
                  if (tableCursor != null) {
                    tableCursor.close();
                  }
                }
                Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(),
                        "Building table - finish");
                formTabs.addGroup(group);
              }
            } catch (Exception e) {
              Bpower2Logs.Companion.e("BuildNewFormTask",
                      "groupCursor exception " + e.getMessage());
              error = true;
              return null;
            }
            Bpower2Logs.Companion.i(TAG, "building group - end");
            formContent.add(formTabs);
          }
        } catch (Exception e) {
          Bpower2Logs.Companion.e(NewFormFragment.class.getSimpleName(), e.getMessage());
          error = true;
          return null;
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "Building tabs - finish");
      }
      // This must run after every table is built, because dependentFieldsMap is filled by
      // buildGroupTable across all tables of the form.
      setDependentFields(formContent);

      if (mode == 1) {
        readWppFormData();
      } else if (mode == 2) {
        readSpecialFormData(data.formReferenceId);
      } else if (mode == 3) {
        setCoachingHeaderData();
        // A coaching reference of 0 means there is no stored coaching data to load, and the type
        // header is left unset.
        if (coachingDataRefId != 0) {
          readSpecialFormData(coachingDataRefId);
        }
      }

      // The signature path is read in every mode, including after the special-form reads.
      signaturePath = readSignaturePath();

      notifyMenu();
      return null;
    }

    private void setCoachingHeaderData() {
      for (FormTab tab : formContent) {
        List<TabGroup> groups = tab.getGroups();
        for (TabGroup group : groups) {
          List<GroupTable> tables = group.getGroupTables();
          for (GroupTable table : tables) {
            List<TableRowContainer> rows = table.getTableRows();
            for (TableRowContainer row : rows) {
              for (SimpleFormItem field : row.getRowFields()) {
                if (field.getUipBdNazwa() != null) {
                  // Column names are matched in upper case, so the lookup does not depend on how
                  // they are cased in the form definition.
                  switch (field.getUipBdNazwa().toUpperCase()) {
                    case "ADZ_ID_AUTOR":
                      field.setValue(getCoachName());
                      break;
                    case "ADZ_ID_REP":
                      field.setValue(getTraineeName());
                      break;
                    case "ADZ_DATA":
                      field.setValue(getCoachingDate());
                      break;
                    case "ADZ_SLO_TYP":
                      if (coachingDataRefId != 0) {
                        field.setValue(getCoachingType());
                      }
                      break;
                    default:
                      // not using other fields
                      break;
                  }
                }
              }
            }
          }
        }
      }
    }

    private String getCoachName() {
      // The coach is the current rep when the form is opened by the coach. Otherwise the coach is
      // the coached rep, and getTraineeName mirrors this.
      String coachId = isOpenedByCoach ?
              SFARuntime.getInstance().getSfaPersistence().getRepId(false) :
              coachedRepId;
      return getRepName(coachId);
    }

    private String getTraineeName() {
      String traineeId = isOpenedByCoach ?
              coachedRepId :
              SFARuntime.getInstance().getSfaPersistence().getRepId(false);
      return getRepName(traineeId);
    }

    private String getRepName(String repId) {
      String query = "select rep_imie, rep_nazwisko from rep where rep_id = ?";
      // An unknown rep id yields an empty name rather than null.
      String name = "";
      Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{repId});
      if (cursor.moveToFirst()) {
        name = cursor.getString(0) + " " + cursor.getString(1);
      }
      cursor.close();
      return name;
    }

    @Override
    protected void onPostExecute(Void result) {
      // UI work is skipped entirely once the activity is gone or finishing.
      if (act != null && !act.isFinishing()) {
        dismissProgress();

        if (trace != null) {
          trace.finish(false);
        }

        if (error) {
          // Result code -11 tells the calling activity that the form could not be built.
          act.setResult(-11);
          act.finish();
        }

        // In mode 2, duplicate or zero database numbers show an error dialog whose button closes
        // the activity.
        if (mode == 2 && !checkBdNumbers() &&
                (parentActivity != null && !parentActivity.isFinishing())) {
          DialogFactory.getAlertDialog(parentActivity,
                  getString(R.string.open_form_unknown_errror),
                  1,
                  (dialogInterface, i) -> act.finish()).show();
        }

        for (int i = 0; i < formContent.size(); i++) {
          Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "Setup tab: " + formContent.get(i).getName());
          setupTab(String.valueOf(formContent.get(i).getTabId()), formContent.get(i).getName());
        }
      }
    }

    private boolean checkBdNumbers() {
      Set<SpecialFormField> rowFieldsSet = new HashSet<>();

      List<TabGroup> groups;

      for (FormTab tab : formContent) {
        groups = tab.getGroups();
        for (TabGroup group : groups) {
          List<GroupTable> groupTables = group.getGroupTables();
          for (GroupTable table : groupTables) {
            List<TableRowContainer> rowsList = table.getTableRows();
            for (TableRowContainer row : rowsList) {
              for (SimpleFormItem item : row.getRowFields()) {
                int bdNr = item.getUipBdNr();
                SpecialFormField specialFormField = new SpecialFormField(bdNr, row.getRowId());
                // A field with database number 0, or a second field with the same number in the
                // same row, makes the form invalid. The same number in different rows is allowed.
                if (bdNr == 0 || rowFieldsSet.contains(specialFormField)) {
                  return false;
                }
                rowFieldsSet.add(specialFormField);
              }
            }
          }
        }
      }

      return true;
    }

    private void setDependentFields(Vector<FormTab> content) {
      // A single access object is shared by every field of the form.
      NewFormAccesss mNewFormFormDataAccess = new NewFormAccesss();
      for (int tabNum = 0; tabNum < content.size(); tabNum++) {
        FormTab tab = content.get(tabNum);
        for (int groupNum = 0; groupNum < tab.getGroups().size(); groupNum++) {
          TabGroup group = tab.getGroups().get(groupNum);
          for (int tableNum = 0; tableNum < group.getGroupTables().size(); tableNum++) {
            GroupTable table = group.getGroupTables().get(tableNum);
            for (int rowNum = 0; rowNum < table.getTableRows().size(); rowNum++) {
              TableRowContainer row = table.getTableRows().get(rowNum);
              for (int fieldNum = 0; fieldNum < row.getRowFields().size(); fieldNum++) {
                SimpleFormItem field = row.getRowFields().get(fieldNum);
                field.setFormDataAccess(mNewFormFormDataAccess);
                field.setNewFormAccesss(mNewFormFormDataAccess);
                setMonitoringDataAccess(field);
                int tableColumn;
                if (table.getType() == 1) {
                  tableColumn = field.getFieldNum();
                } else {
                  // In static tables a field's column is its index within the row, looked up in
                  // the table's column list. Each row must therefore hold no more fields than the
                  // table has columns, in the same order. Dynamic tables take the column from the
                  // field itself.
                  tableColumn = table.getTableColumns().get(fieldNum).getColumnId();
                }
                Map<Integer, List<SimpleFormItem>> rowMap = dependentFieldsMap.get(row.getRowId());
                if (rowMap != null) {
                  List<SimpleFormItem> fieldList = rowMap.get(tableColumn);
                  if (fieldList != null) {
                    for (SimpleFormItem tablefield : fieldList) {
                      for (SfiDependency sfiField : tablefield.getDependantFieldsList()) {
                        sfiField.customerId = "" +
                                data.customerId;
                        // An open action runs only for a dependency in this form that points at
                        // this row and this column. The target field is linked in every case, but
                        // the action is skipped when the form comes from the history screen.
                        if (sfiField.isTheSameForm && sfiField.rowId == row.getRowId()
                                && sfiField.dependentFieldId == tableColumn) {
                          sfiField.dependentField = field;
                          if (!isFromHistoryScreen) {
                            SfiFunction function = SfiFunctionFactory.getFunction(tablefield, sfiField,
                                    sfiField.actionOnOpen, getContext());
                            if (function != null) {
                              try {
                                function.executeFunction(SfiFunctionParser
                                        .getArgString(sfiField.actionOnOpen));
                              } catch (Exception e) {
                                Bpower2Logs.Companion.e(TAG, "Parsing function exception " + e.getMessage());
                                e.printStackTrace();
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
                if (field.getDependantFieldsList() != null) {
                  Iterator<SfiDependency> iterator = field.getDependantFieldsList().iterator();
                  while (iterator.hasNext()) {
                    SfiDependency sfiField = iterator.next();
                    // Dependencies on other forms run their open action once here. Those with no
                    // after-open action are then removed through the iterator, which is the only
                    // way to drop them mid-loop without a ConcurrentModificationException.
                    if (!sfiField.isTheSameForm) {
                      sfiField.customerId = "" +
                              data.customerId;
                      SfiFunction function = SfiFunctionFactory.getFunction(field, sfiField,
                              sfiField.actionOnOpen, getContext());
                      try {
                        function.executeFunction(SfiFunctionParser.getArgString(sfiField.actionOnOpen));
                      } catch (Exception e) {
                        Bpower2Logs.Companion.e(TAG, "Parsing function exception " + e.getMessage());
                      }
                      if (!sfiField.isActionAfterOpenDefined()) {
                        iterator.remove();
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      checkFieldsEditable();
    }

    /**
     * With noEditAllowed set, finding any field still editable clears the flag. The search stops
     * at the first such field.
     */
    private void checkFieldsEditable() {
      if (noEditAllowed) {
        for (FormTab tab : formContent) {
          for (TabGroup group : tab.getGroups()) {
            for (GroupTable table : group.getGroupTables()) {
              boolean flag = false;
              for (TableRowContainer row : table.getTableRows()) {
                for (SimpleFormItem field : row.getRowFields()) {
                  if (field.isEditable()) {
                    flag = true;
                    break;
                  }
                }
                if (flag) {
                  break;
                }
              }
              if (flag) {
                noEditAllowed = false;
                return;
              }
            }
          }
        }
      }
    }
  }
}
