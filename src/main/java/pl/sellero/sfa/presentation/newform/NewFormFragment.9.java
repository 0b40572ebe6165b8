package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomersListUtils;
import pl.sellero.sfa.data.PdfReportPojo;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableColumnContainer;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.fragments.NewFormGrid;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.interfaces.FormDataAccess;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;

/**
 * Fragment that presents a form.
 */
public class NewFormFragment extends BaseSupportFragment implements
		DialogFactoryListener, NewFormDataTask.FormDataTaskListener {

	private NewFormData data;

	// Container for NewFormTabs : main data structure of form
	private Vector<FormTab> formContent;

	private List<NewFormGrid> formGridsList;

	Hashtable<String, Hashtable> uiData = null;
	private Hashtable<String, Hashtable> formsData;

	private Activity parentActivity = null;

	private int fsWynikId;

	// Last focused field id inside tab grid
	private int[] focusedFieldIds = null;
	// Last scanned field id
	private int[] scannedFieldIds = null;

	private int clientWithAssetsId = 0;

	private String substituteClientToSaveId = null;

	private boolean isOpenedByCoach;

	public class NewFormAccesss implements FormDataAccess {

		private boolean ignoreSumTooHigh = false;

		public boolean isIgnoreSumTooHigh() {
			return ignoreSumTooHigh;
		}

		public void setIgnoreSumTooHigh(boolean ignore) {
			this.ignoreSumTooHigh = ignore;
		}

		public void showGrid(boolean show) {
			if (getLifecycleActivity() instanceof MonitoringHeaderScreen) {
				((MonitoringHeaderScreen) getLifecycleActivity())
						.showMonitoringGrid(show);
			}
		}

		public boolean savedDataExists() {
			// && binds tighter than ||, so either a non-empty uiData or a non-empty formsData
			// counts as saved data.
			return uiData != null && uiData.size() > 0 || formsData != null
					&& formsData.size() > 0;
		}

		public boolean isOpenedByCoach() {
			return isOpenedByCoach;
		}

		@Override
		public int getCustomerId() {
			return data.customerId;
		}

		@Override
		public SimpleFormItem getFormFieldById(int fieldId) {
			SimpleFormItem processedField = null;

			// The search does not stop at the first hit, so the last item with this field number
			// is returned. The result is null when none matches.
			for (FormTab tab : formContent) {

				for (TabGroup group : tab.getGroups()) {

					for (GroupTable groupTable : group.getGroupTables()) {

						for (TableRowContainer rowContainer : groupTable
								.getTableRows()) {

							for (SimpleFormItem rowItem : rowContainer
									.getRowFields()) {

								if (rowItem.getFieldNum() == fieldId) {
									processedField = rowItem;
								}
							}
						}
					}
				}
			}

			return processedField;
		}

		@Override
		public SimpleFormItem getFormTableField(int rowId, int columnId) {
			SimpleFormItem processedField = null;

			for (FormTab tab : formContent) {

				for (TabGroup group : tab.getGroups()) {

					for (GroupTable groupTable : group.getGroupTables()) {

						for (TableRowContainer rowContainer : groupTable
								.getTableRows()) {

							// Row fields are assumed to line up index by index with
							// getTableColumns(). A row with more fields than columns would fail
							// here. If several cells match, the last one wins.
							if (rowContainer.getRowId() == rowId) {
								for (int colIx = 0; colIx < rowContainer
										.getRowFields().size(); colIx++) {

									if (groupTable.getTableColumns()
											.get(colIx).getColumnId() == columnId) {
										processedField = rowContainer
												.getRowFields().get(colIx);
									}
								}
							}
						}
					}
				}
			}
			return processedField;
		}

		@Override
		public void registerObserver(SimpleFormItem display,
				int viewableDependencyId) {
			SimpleFormItem viewableComposite = getFormFieldById(viewableDependencyId);
			if (viewableComposite != null) {
				viewableComposite.registerObserver(display);
			}
		}

		@Override
		public void registerObserverInTable(SimpleFormItem display, int rowId,
				int colId) {
			SimpleFormItem viewableComposite = getFormTableField(rowId, colId);
			if (viewableComposite != null) {
				viewableComposite.registerObserver(display);
			}
		}

		/**
		 * Unlike getFormFieldById, this returns every item with the number, for example one per
		 * expanded row. The list is empty when nothing matches.
		 */
		public List<SimpleFormItem> getFieldsById(int fieldId) {

			List<SimpleFormItem> processedFields = new ArrayList<SimpleFormItem>();

			for (FormTab tab : formContent) {

				for (TabGroup group : tab.getGroups()) {

					for (GroupTable groupTable : group.getGroupTables()) {

						for (TableRowContainer rowContainer : groupTable
								.getTableRows()) {

							for (SimpleFormItem rowItem : rowContainer
									.getRowFields()) {

								if (rowItem.getFieldNum() == fieldId) {
									processedFields.add(rowItem);
								}
							}
						}
					}
				}
			}

			return processedFields;
		}

		public int getClientWithAssetId() {
			// 0 means no separate asset client has been set, so the form's own customer is used.
			if (clientWithAssetsId != 0) {
				return clientWithAssetsId;
			} else {
				return data.customerId;
			}
		}

		public void resetSubstituteClientId() {
			substituteClientToSaveId = null;
			getSubstituteClientField();
			getSubstituteClientField().setValue("");
		}

		public void onNoCustomerContract() {
			handleNoCustomerContract();
		}

		public void hideEmptyRowsInTable(int[] fieldIds) {
			for (NewFormGrid formGrid : formGridsList) {
				formGrid.hideEmptyRows(fieldIds);
			}

		}

		public void savePdf(PdfReportPojo pdfReportData) {
			NewFormFragment.this.savePdf(pdfReportData);
		}

		public void deleteTempFormData() {
			NewFormFragment.this.deleteTempFormData();
		}
	}

	public class GridListener {

		public void onGridFieldFocused(int[] fieldIds) {
			focusedFieldIds = fieldIds;

		}

		public void onScanBtnPressed(int[] fieldIds) {
			// The ids are stored before the scanner starts so the scan result can be written back
			// to this field.
			scannedFieldIds = fieldIds;
			startScanAppForField();
		}
	}

	interface ActionAfterFormSave {
		void doAction();

		void onCancel();
	}

	private class ActionAfterCoachingFormSave implements ActionAfterFormSave {

		private int status;

		public ActionAfterCoachingFormSave(int vidst) {
			this.status = vidst;
		}

		@Override
		public void doAction() {
			// Only these two status values trigger a follow-up dialog. Any other status does
			// nothing.
			if (this.status == 11301) {
				showAcceptCoachingDialog();
			} else if (status == 11303) {
				showConfirmCoachingDlg();
			}
		}

		@Override
		public void onCancel() {

			for (FormTab tab : formContent) {
				Vector<TabGroup> groupVector = tab.getGroups();

				for (TabGroup group : groupVector) {
					for (GroupTable table : group.getGroupTables()) {
						for (TableRowContainer row : table.getTableRows()) {
							for (SimpleFormItem field : row.getRowFields()) {
								// Every field goes back to its reset value and its view is
								// refreshed before the mandatory check, so the check sees the
								// reset values.
								field.resetValue();
								FormUtils.updateFormView(field);
							}
						}
					}
				}
			}

			BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - onCancel");

			// When isDataChanged reports -3, the user is sent to the mandatory field instead of
			// the coaching follow-up action.
			if (isDataChanged(false, true) == -3) {
				setFocusOnMandatoryField();
				showInfoMandatoryDialog(false);
			} else {
				doAction();
			}
		}
	}

	public class GroupTable {
		public static final int TYPE_TABLE = 0;
		public static final int TYPE_SIMPLE = 1;

		private int tableId;
		private String tableName;

		private Vector<TableRowContainer> tableRows;
		private Vector<TableColumnContainer> tableColumns;

		private SimpleFormItem contentField;

		private int type;

		public GroupTable(int id, String tableName, int type) {

			this.tableId = id;
			this.type = type;
			this.tableName = tableName;

			tableRows = new Vector<TableRowContainer>();
			tableColumns = new Vector<TableColumnContainer>();
		}

		public void addTableRow(TableRowContainer row) {
			tableRows.add(row);
		}

		public Vector<TableRowContainer> getTableRows() {
			return tableRows;
		}

		public void addTableColumn(TableColumnContainer col) {
			tableColumns.add(col);
		}

		public Vector<TableColumnContainer> getTableColumns() {
			return tableColumns;
		}

		public int getType() {
			return type;
		}

		public int getTableId() {
			return tableId;
		}

		public String getTableName() {
			return tableName;
		}

		public void setContentField(SimpleFormItem contentField) {
			this.contentField = contentField;
		}

		public void buildGroupTable(
				Map<Integer, Map<Integer, List<SimpleFormItem>>> multipleValueSfiDependencies) {

			// A simple table uses only its first row. That row always gets id 1 and column 0 for
			// the dependency lookup, and any other rows are ignored.
			if (type == TYPE_SIMPLE) {
				TableRowContainer row = tableRows.get(0);
				row.setRowId(1);

				SimpleFormItem headerItem = row.getRowHeaderFormItem();

				int colRound = 2;

				List<SfiDependency> dependencies = readDependentFieldsData(
						multipleValueSfiDependencies, headerItem,
						row.getRowId(), 0, colRound);

				List<SfiDependency> readBusinessDependancy = readBusinessDependancy(headerItem
						.getBusinessId());
				dependencies.addAll(readBusinessDependancy);

				if (dependencies.size() > 0) {
					headerItem.setDependantFieldsList(dependencies);
				}
				headerItem.setVisitId(data.formReferenceId);
				row.addRowField(headerItem);

				// Items of type 28 leave the row title unset.
				if (row.getRowHeaderFormItem().getType() != 28)
					row.setTitle(row.getRowHeaderFormItem().getLabel());
			} else if (type == TYPE_TABLE) {

				int i, j;

				for (i = 0; i < this.tableColumns.size(); i++) {

					TableColumnContainer column = tableColumns.get(i);
					int headerType = column.getColumnHeaderFormItem().getType();

					// A column is expanded into one column per dictionary value only when its
					// header type is 1 or 99 and its getUtuEnumRoz() is 0. Any nonzero value keeps
					// it a single column. Rows below group the test differently.
					if (headerType != 1 && headerType != 99
							|| column.getUtuEnumRoz() != 0) {
						column.setColumnId(column.getColumnHeaderFormItem()
								.getFieldNum());
						column.setTitle(column.getColumnHeaderFormItem()
								.getLabel());

						List<SfiDependency> dependencies = readDependentFieldsData(
								multipleValueSfiDependencies,
								column.getColumnHeaderFormItem(), 0,
								column.getColumnId(), 4);

						List<SfiDependency> readBusinessDependancy = readBusinessDependancy(column
								.getColumnHeaderFormItem().getBusinessId());
						dependencies.addAll(readBusinessDependancy);
						column.getColumnHeaderFormItem()
								.setDependantFieldsList(dependencies);

					} else {
						// Expand the column into one column per dictionary value
						Vector<String[]> sloItems = column
								.getColumnHeaderFormItem().getSloValues();
						// The first dictionary entry reuses the existing column: element 0 is
						// parsed as the id and element 1 is the title. An empty value list or a
						// non-numeric id throws here.
						column.setColumnId(Integer
								.parseInt((sloItems.get(0))[0]));
						column.setTitle((sloItems.get(0))[1]);

						boolean bLast = false;
						if (i == this.tableColumns.size() - 1) {
							bLast = true;
						}

						for (j = 1; j < sloItems.size(); j++) {
							TableColumnContainer currColumn = new TableColumnContainer(
									column.getUtuEnumRoz(),
									column.getColumnHeaderFormItem());
							currColumn.setColumnId(Integer
									.parseInt((sloItems.get(j))[0]));
							currColumn.setTitle((sloItems.get(j))[1]);

							if (bLast == true) {
								tableColumns.add(currColumn);
							} else {
								// New columns go right after the one being expanded, so the
								// original order holds. A column at the end is appended instead.
								tableColumns.add(i + j, currColumn);
							}
							List<SfiDependency> dependencies = readDependentFieldsData(
									multipleValueSfiDependencies,
									currColumn.getColumnHeaderFormItem(),
									0,
									currColumn.getColumnId(), 4);

							List<SfiDependency> readBusinessDependancy = readBusinessDependancy(currColumn
									.getColumnHeaderFormItem()
									.getBusinessId());
							dependencies.addAll(readBusinessDependancy);
							currColumn.getColumnHeaderFormItem()
									.setDependantFieldsList(dependencies);

						}
						if (bLast == true) {
							// The expanded column was the last one, so only inserted columns
							// follow and none of them may be expanded again.
							break;
						} else {
							// This skips past the columns just inserted. With 3 values at index 1,
							// the two new columns sit at 2 and 3, i becomes 1+3-1=3, and the
							// loop's i++ moves to the next original column, now at index 4.
							i = i + j - 1;
						}
					}
				}

				for (i = 0; i < this.tableRows.size(); i++) {
					int headerType = this.tableRows.get(i).getRowHeaderFormItem()
							.getType();

					// A row is expanded when its header type is 1, whatever its getUtuEnumRoz(),
					// or when the type is 99 and getUtuEnumRoz() is 0. Other rows keep their own
					// field number as row id.
					if (headerType != 1 && (headerType != 99
							|| this.tableRows.get(i).getUtuEnumRoz() != 0)) {
						tableRows.get(i).setRowId(
								tableRows.get(i).getRowHeaderFormItem()
										.getFieldNum());
						tableRows.get(i).setTitle(
								tableRows.get(i).getRowHeaderFormItem()
										.getLabel());

						List<SfiDependency> dependencies = readDependentFieldsData(
								multipleValueSfiDependencies,
								this.tableRows.get(i)
										.getRowHeaderFormItem(), tableRows
										.get(i).getRowId(), 0, 4);

						List<SfiDependency> readBusinessDependancy = readBusinessDependancy(this.tableRows
								.get(i).getRowHeaderFormItem()
								.getBusinessId());
						dependencies.addAll(readBusinessDependancy);
						tableRows.get(i).getRowHeaderFormItem()
								.setDependantFieldsList(dependencies);

					} else {
						// Expand the row into one row per dictionary value
						Vector<String[]> sloItems = this.tableRows.get(i)
								.getRowHeaderFormItem().getSloValues();
						tableRows
								.get(i)
								.setRowId(
										Integer.parseInt((sloItems.get(0))[0]));
						tableRows.get(i).setTitle((sloItems.get(0))[1]);

						boolean bLast = false;
						if (i == this.tableRows.size() - 1) {
							bLast = true;
						}

						for (j = 1; j < sloItems.size(); j++) {
							TableRowContainer currColumn = new TableRowContainer(
									this.tableRows.get(i).getUtuEnumRoz(),
									this.tableRows.get(i)
											.getRowHeaderFormItem());
							currColumn.setRowId(Integer
									.parseInt((sloItems.get(j))[0]));
							currColumn.setTitle((sloItems.get(j))[1]);
							if (bLast == true) {
								tableRows.add(currColumn);
							} else {
								tableRows.add(i + j, currColumn);
							}

							List<SfiDependency> dependencies = readDependentFieldsData(
									multipleValueSfiDependencies,
									currColumn.getRowHeaderFormItem(),
									currColumn.getRowId(), 0, 4);

							List<SfiDependency> readBusinessDependancy = readBusinessDependancy(currColumn
									.getRowHeaderFormItem().getBusinessId());
							dependencies.addAll(readBusinessDependancy);
							currColumn.getRowHeaderFormItem()
									.setDependantFieldsList(dependencies);
						}
						if (bLast == true) {
							break;
						} else {
							// Same skip as for columns: inserted rows are passed over so that only
							// original rows are examined.
							i = i + j - 1;
						}
					}
				}

				// i is row index, j is column index !!!
				for (i = 0; i < this.tableRows.size(); i++) {
					TableRowContainer currRow = this.tableRows.get(i);

					for (j = 0; j < this.tableColumns.size(); j++) {
						TableColumnContainer currColumn = this.tableColumns
								.get(j);
						SimpleFormItem field = null;

						// A shared contentField overrides both headers. Otherwise a row with
						// getUtuEnumRoz() 1 supplies the cell from its row header, and a row with
						// 0 takes the column header. Any other combination leaves the cell empty
						// and skips it.
						if (contentField != null) {
							field = new SimpleFormItem(contentField);
						} else if (currRow.getUtuEnumRoz() == 1
								&& currColumn.getUtuEnumRoz() == 1) {
							field = new SimpleFormItem(
									currRow.getRowHeaderFormItem());
						} else if (currRow.getUtuEnumRoz() == 1
								&& currColumn.getUtuEnumRoz() == 0) {
							field = new SimpleFormItem(
									currRow.getRowHeaderFormItem());
						} else if (currRow.getUtuEnumRoz() == 0
								&& currColumn.getUtuEnumRoz() == 0) {
							field = new SimpleFormItem(
									currColumn.getColumnHeaderFormItem());
						} else if (currRow.getUtuEnumRoz() == 0
								&& currColumn.getUtuEnumRoz() == 1) {
							field = new SimpleFormItem(
									currColumn.getColumnHeaderFormItem());
						}

						if (field == null)
							continue;

						int colRound = 2;

						List<SfiDependency> dependencies = readDependentFieldsData(
								multipleValueSfiDependencies, field,
								currRow.getRowId(), currColumn.getColumnId(),
								colRound);

						// Cell dependencies are added to a list the item already carries. A new
						// list is set only when there is none.
						if (dependencies.size() > 0) {
							List<SfiDependency> dependantFieldsList = field
									.getDependantFieldsList();
							if (dependantFieldsList != null) {
								setDependancyMapForTableField(
										multipleValueSfiDependencies, field);
								dependantFieldsList.addAll(dependencies);
							} else {
								field.setDependantFieldsList(dependencies);
							}
						}

						// Cells are added in column order, so getFormTableField can match a cell
						// to its column by index.
						field.setColId(currColumn.getColumnId());
						field.setRowId(currRow.getRowId());
						field.setVisitId(data.formReferenceId);
						currRow.addRowField(field);
					}
				}
			}
		}
	}

	private class FormTab {
		private int id;

		private Vector<TabGroup> groups;
		private String name;
		private Hashtable<String, Vector<SimpleFormItem>> dependencyChildren;
		private Hashtable<String, Vector<SimpleFormItem>> visibilityChildren;

		public FormTab(int id, String name) {
			this.id = id;
			this.name = name;
			groups = new Vector<TabGroup>();
			dependencyChildren = new Hashtable<String, Vector<SimpleFormItem>>();
			visibilityChildren = new Hashtable<String, Vector<SimpleFormItem>>();
		}

		public int getTabId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void addGroup(TabGroup group) {
			groups.add(group);
		}

		public Vector<TabGroup> getGroups() {
			return groups;
		}

		public TabGroup getGroup(int groupId) {
			TabGroup group = null;

			if (groups != null) {
				// The last group with a matching id wins. The result is null when there is none.
				for (TabGroup g : groups) {
					if (g.getGroupId() == groupId) {
						group = g;
					}
				}
			}

			return group;
		}

		public void addDependencyRelation(String combinedId, SimpleFormItem rFd) {
			// The child list for a key is created on first use. The same item may be added more
			// than once.
			if (dependencyChildren.get(combinedId) == null) {
				dependencyChildren.put(combinedId,
						new Vector<SimpleFormItem>());
			}

			dependencyChildren.get(combinedId).add(rFd);
		}

		public Hashtable<String, Vector<SimpleFormItem>> getDependencyChildren() {
			return dependencyChildren;
		}

		public Hashtable<String, Vector<SimpleFormItem>> getVisibilityChildren() {
			return visibilityChildren;
		}

		public void addVisibilityRelation(String combinedId, SimpleFormItem rFd) {
			if (visibilityChildren.get(combinedId) == null) {
				visibilityChildren.put(combinedId,
						new Vector<SimpleFormItem>());
			}

			visibilityChildren.get(combinedId).add(rFd);
		}
	}

	private class MoreColumnsIndicator {

		private int numberOfColumns = 0;
		private ImageView indicator = null;

		public MoreColumnsIndicator(int num, ImageView indicator) {
			this.numberOfColumns = num;
			this.indicator = indicator;
		}

		public int getNumberOfColumns() {
			return numberOfColumns;
		}

		public ImageView getIndicator() {
			return indicator;
		}
	}

	/********* Inner Classes ******/

	private class ConfirmationBtnListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.new_form_accept_button:
				DialogFactory
						.getYesNoAlertDialog(
								parentActivity,
								getString(R.string.contract_confirmation_question),
								1, new DialogFactoryListener() {

									@Override
									public void dialogButtonPressed(int id,
											int pressedButton) {
										if (pressedButton == -1) {

											// The contract is confirmed and journaled only after
											// the positive button and a confirmed customer. The
											// parent is then closed.
											if (isCustomerConfirmed()) {
												confirmContract();
												saveDeactivationJournal(
														fsWynikId, 11053);
												finishParent(true);
											} else {
												DialogFactory
														.getAlertDialog(
																parentActivity,
																getString(R.string.accept_contract_on_not_confimed_customer_error))
														.show();
											}

										}
									}
								}).show();
				break;
			case R.id.new_form_cancel_button:
				DialogFactory
						.getYesNoAlertDialog(
								parentActivity,
								getString(R.string.contract_cancelation_question),
								1, new DialogFactoryListener() {

									@Override
									public void dialogButtonPressed(int id,
											int pressedButton) {

										// The customer check runs before the button check. An
										// unconfirmed customer gets the error whichever button was
										// pressed.
										if (isCustomerConfirmed()) {
											if (pressedButton == -1) {
												saveDeactivationJournal(
														fsWynikId, 11054);
												finishParent(true);
											}
										} else {
											DialogFactory
													.getAlertDialog(
															parentActivity,
															getString(R.string.accept_contract_on_not_confimed_customer_error))
													.show();
										}
									}
								}).show();
				break;
			}
		}

		private boolean isCustomerConfirmed() {

			// The registry names the customer field holding the verification status and falls back
			// to a default field number.
			String klientNieZweryfikowany = SysRegistryUtils.getInstance()
					.getStringRegistryValue(
							"customer_card_new_customer_status_field_no",
							"100588");

			Cursor c = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select KLS_SLO from KLI_SLO where KLS_ID_KLIENT=? and KLS_NR=?",
							new String[] {
									data.customerId + "",
									klientNieZweryfikowany });

			// A customer without a status row is treated as status "0", which must still appear in
			// the valid list to pass.
			String klStatusValue = "0";

			if (c.moveToFirst()) {
				klStatusValue = c.getString(0);
			}

			c.close();

			c = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select SLO_ID from slownik where SLO_NUM1 = 0 and SLO_ID_KATEG = 256",
							null);

			List<String> validCustomerStatuses = new ArrayList<String>();

			while (c.moveToNext()) {
				validCustomerStatuses.add(c.getString(0));
			}

			c.close();

			// Confirmed only when the status matches a dictionary entry from the query above. An
			// empty result always gives false.
			for (String validStatus : validCustomerStatuses) {
				if (validStatus.equals(klStatusValue)) {
					return true;
				}
			}

			return false;

		}

		private void confirmContract() {
			String klientAktualizacjaZweryfikowany = SysRegistryUtils
					.getInstance()
					.getStringRegistryValue(
							"customer_card_agreement_signed_field_no",
							"");

			// An empty registry value means no field is configured, so nothing is updated.
			if (klientAktualizacjaZweryfikowany.length() > 0) {
				CustomersListUtils.updateClientNumericField(
						data.customerId + "", klientAktualizacjaZweryfikowany,
						"1");
			}

		}
	}

}
