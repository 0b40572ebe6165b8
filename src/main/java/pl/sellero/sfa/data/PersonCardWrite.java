/*
 * Collects one TableDataContainer for each addDataForTables call and hands the whole list to
 * DatabaseUtils in a single call. That call is an update for an existing person id or an insert
 * using KLIENT_OSOBA_TABLE_RANGE_ID, and its numeric result is only logged.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class PersonCardWrite {
	private TableDataContainer tableData;
	/**
	 * Containers kept in call order, and DatabaseUtils receives them in that order.
	 */
	List<TableDataContainer> listTDC = new ArrayList<TableDataContainer>();
	private void addTableDataContainer() {
		listTDC.add(tableData);
	}
	public void UpdateData(int kodIdKos){
		DatabaseUtils dbUtils = DatabaseUtils.getInstance();
		int resultUpdate = dbUtils.updateMultipleTablesWithRange(listTDC,kodIdKos);
		Bpower2Logs.Companion.i("update ppowodzenia", String.valueOf(resultUpdate));
	}
	public void InsertData(){
		DatabaseUtils dbUtils = DatabaseUtils.getInstance();
		int result = dbUtils.insertToMultipleTablesWithRange(listTDC,KLIENT_OSOBA_TABLE_RANGE_ID);
		Bpower2Logs.Companion.i("Insert powodzenia", String.valueOf(result));
	}
	/**
	 * Range id passed to insertToMultipleTablesWithRange when new person rows are inserted.
	 */
	public static final String KLIENT_OSOBA_TABLE_RANGE_ID = "160";
	public void addDataForTables(String nameTable,String nameFieldFromKod,List<String> otherFieldsFromKod,ContentValues rowValues,boolean isMainTable){
		tableData = new TableDataContainer();
		tableData.mainTableFieldId = nameFieldFromKod;
		tableData.tableName = nameTable;
		tableData.isMainTable = isMainTable;
		tableData.otherPrimaryKeyField = otherFieldsFromKod;
		tableData.rowValues = rowValues;
		tableData.isMainTable = isMainTable;
		addTableDataContainer();
		
	}
}
