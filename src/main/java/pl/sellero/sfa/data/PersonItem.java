/*
 * Plain holder for one KLIENT_OSOBA_DANE row to be saved, with its key columns.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;

import java.util.List;

public class PersonItem {

	public String nameTable;
	public String nameFieldFromKod;
	public List<String> otherPrimaryKeyField;
	public ContentValues rowValues;
	public boolean isMainTable;

}
