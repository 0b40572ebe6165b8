/*
 * Singleton that holds the current SalesConditionsFragment and SalesVansellingScreen so other code
 * can reach them and forward calls to them. Both must be registered before submitForm,
 * submitParent or setOrderNumToTitle run, or those calls dereference null. clean resets the
 * singleton, and the next getInstance returns an empty one.
 */
package pl.sellero.sfa.data;

import pl.sellero.sfa.fragments.SalesConditionsFragment;
import pl.sellero.sfa.screens.SalesVansellingScreen;

public class SalesVansellingScreenSaver {
	
	private static SalesVansellingScreenSaver instance;
	private SalesConditionsFragment saleSaveActivity = null;
	private SalesVansellingScreen parentActivity = null;

	private SalesVansellingScreenSaver(){

	}
	
	public static SalesVansellingScreenSaver getInstance(){

		if(instance == null){
			instance = new SalesVansellingScreenSaver();
		}
		
		return instance;
	}
	
	public void clean(){
		instance = null;
	}
	
	public void registerConditionActivity(SalesConditionsFragment activity){
		saleSaveActivity = activity;
	}
	
	public void registerParetnActivity(SalesVansellingScreen activity){
		parentActivity = activity;
	}
	
	public SalesVansellingScreen getParent(){
		return parentActivity;
	}
	
	public SalesConditionsFragment getConditionsScreen(){
		return saleSaveActivity;
	}
	
	public void submitForm(){
		saleSaveActivity.prepareFormValues();
	}
	
	public void submitParent(){
		parentActivity.returnResult();
	}

    /**
     * Appends the number after a space, so the title "Sale" with "123" becomes "Sale 123"; each
     * further call appends again.
     */
    public void setOrderNumToTitle(String orderNum){
        parentActivity.setTitle(parentActivity.getTitle() + " " + orderNum);
    }
}
