/*
 * Holds one shared request to open a form: the form id, a launch flag and a list of visit item
 * ids. Code that sets these values and code that later reads them share the single instance from
 * getInstance. A new instance starts with an empty id, the flag off and an empty list.
 */
package pl.sellero.sfa.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding data about the form to be launched.
 */
public class FormLauncher {
	
	private static final String EMPTY_VALUE = "";
	private static final boolean DEFAULT_BOOLEAN_VALUE = false;
	
	/**
	 * Created lazily by getInstance, and shared by every caller that uses it.
	 */
	private static FormLauncher instance;
	
	private String formIdToLaunch;
	private boolean launchForm;
	private List<String> visitItemIdList;
	
	public FormLauncher() {
		this.formIdToLaunch = EMPTY_VALUE;
		this.launchForm = false;
		this.visitItemIdList = new ArrayList<String>();
	}

	public void setFormIdToLaunch(String formIdToLaunch) {
		this.formIdToLaunch = formIdToLaunch;
	}

	public void setLaunchForm(boolean launchForm) {
		this.launchForm = launchForm;
	}
	
	/**
	 * The list is stored as given, so later changes the caller makes to it are seen here.
	 */
	public void setVisitItemIdList(List<String> visitItemIdList) {
		this.visitItemIdList = visitItemIdList;
	}

	public String getFormIdToLaunch() {
		return this.formIdToLaunch;
	}

	public boolean isLaunchForm() {
		return this.launchForm;
	}

	public List<String> getVisitItemIdList() {
		return this.visitItemIdList;
	}
	
	/**
	 * Creates the instance on first use and returns the same one after that. The public
	 * constructor can still make separate instances.
	 */
	public static FormLauncher getInstance() {
		if (instance == null)
			instance = new FormLauncher();
		return instance;
	}

	/**
	 * Resets only the id and the flag. The visit item id list keeps its current contents.
	 */
	public void clear() {
		this.formIdToLaunch = EMPTY_VALUE;
		this.launchForm = DEFAULT_BOOLEAN_VALUE;
	}
}
