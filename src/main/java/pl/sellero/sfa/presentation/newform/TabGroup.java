package pl.sellero.sfa.presentation.newform;

import java.util.Vector;

/**
 * One group inside a form tab, holding its tables in insertion order.
 */
class TabGroup {
	private int tabId;
	private int groupId;
	private String title;
	private boolean isOpen;
	private final boolean allowStateChange;
	private Vector<NewFormFragment.GroupTable> tables;

	public TabGroup(int tabId, int groupId, String title, boolean isOpen, boolean allowStateChange) {
		this.groupId = groupId;
		this.title = title;
		this.isOpen = isOpen;
		this.tabId = tabId;
		this.allowStateChange = allowStateChange;
		tables = new Vector<>();
	}

	public int getGroupId() {
		return groupId;
	}

	public int getTabId() {
		return tabId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void addTable(NewFormFragment.GroupTable groupTable) {
		tables.add(groupTable);
	}

	/**
	 * Returns the live list, so changes a caller makes affect this group.
	 */
	public Vector<NewFormFragment.GroupTable> getGroupTables() {
		return tables;
	}

	/**
	 * Returns null when no table has the id; with duplicate ids the last match wins, since the
	 * loop never breaks.
	 */
	public NewFormFragment.GroupTable getTable(int tableId) {
		NewFormFragment.GroupTable result = null;
		if (tables != null) {
			for (NewFormFragment.GroupTable table : tables) {
				if (table.getTableId() == tableId) {
					result = table;
				}
			}
		}
		return result;
	}

	public boolean isAllowStateChange() {
		return allowStateChange;
	}
}
