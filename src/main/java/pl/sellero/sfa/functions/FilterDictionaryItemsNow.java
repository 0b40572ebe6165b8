/*
 * Restricts the dictionary values of the dependent field whenever the current item's value
 * changes. It reads the arguments saved by FilterDictionaryItems. If the current value is in the
 * trigger list, it runs a nested condition function and uses that function's result to pick one of
 * two filter lists. Otherwise it restores the full value list. Filtering always works on a copy of
 * getSloValuesAll. The entry "0" is always kept, and the spinner is refreshed after every change.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.BreakExecutionException;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class FilterDictionaryItemsNow extends SfiFunction {

	public FilterDictionaryItemsNow(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String context) throws SfiFunctionParsingException, DependancyException {
		String argString = "";
		
		// A non-editable dependent field is left untouched, and the function returns zero.
		if(!getDependency().dependentField.isEditable()){
			//ignor action
		} else {		
			String dependencyArgString = getDependency().argString;
			String[] argStrings = SfiFunctionParser.getArgs(dependencyArgString);
			argString = argStrings[0];
			// The trigger list may be bracketed: "[A, B]" becomes "A, B". The last character is
			// dropped, on the assumption that it is "]".
			if(argString.startsWith("[")) {
				argString = argString.substring(1, argString.length()-1);
			}
	
			// For the list "A, B", splitting and trimming gives {A, B}. "ALL" matches only in
			// upper case here, while filterDictionary compares "ALL" ignoring case.
			Set<String> sloValuesSet = new HashSet<String>();
			String[] sloValues = argString.split(",");
			for(String sloValue : sloValues) {
				sloValue = sloValue.trim();
				sloValuesSet.add(sloValue);
			}
			
			if(sloValuesSet.contains("ALL") || sloValuesSet.contains(currentItem.getValue())) {
				// argStrings[1] names the condition function. If the factory returns null, nothing
				// is filtered and the method returns zero.
				SfiFunction function = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), argStrings[1]);
				if(function != null) {
					BigDecimal result = function.executeFunction(SfiFunctionParser.getArgString(argStrings[1]));
					// The index is 2 + (1 - result). A result of 1 picks argStrings[2], and 0
					// picks argStrings[3]. Any other result points outside that pair.
					filterDictionary(argStrings[2+(1-result.intValue())].trim());
					// A positive result stops further processing by throwing
					// BreakExecutionException, after the filter has been applied.
					if(result.intValue() > 0)
						throw new BreakExecutionException();
				}
			} else {
				// When the current value is not a trigger, the full list is restored, which undoes
				// any earlier filtering.
				getDependency().dependentField.setSloValues(getDependency().dependentField.getSloValuesAll());
				getDependency().dependentField.refreshSpinnerView();
			}
		}	
		return BigDecimal.valueOf(0);
	}
	
	/**
	 * Applies one filter list. "ALL", compared ignoring case, restores every value. Otherwise it
	 * keeps only the entries whose first element is in the filter set.
	 */
	private void filterDictionary(String argString) {
		if(argString.startsWith("[")) {
			argString = argString.substring(1, argString.length()-1);
		}

		if(argString.equalsIgnoreCase("ALL")) {
			getDependency().dependentField.setSloValues(getDependency().dependentField.getSloValuesAll());
			getDependency().dependentField.refreshSpinnerView();
		} else {
			Set<String> sloValuesSet = getFilterSet(argString);
			// The full list is copied into a new Vector, so the removals below do not change the
			// list returned by getSloValuesAll.
			Vector<String[]> sloValuesAll = new Vector<String[]>(getDependency().dependentField.getSloValuesAll());
			
			for(Iterator<String[]> iter = sloValuesAll.iterator(); iter.hasNext();) {
				String[] sloValue = iter.next();
				// Entries are matched on element 0 only. For the filter "5, 7", the entries with
				// codes 0, 5 and 7 survive.
				if(!sloValuesSet.contains(sloValue[0])) {
					iter.remove();
				}
			}
			
			getDependency().dependentField.setSloValues(sloValuesAll);
			getDependency().dependentField.refreshSpinnerView();
		}
	}
	
	/**
	 * Splits the list on commas and trims each entry, so "5, 7" gives {5, 7}, and then adds "0".
	 */
	private Set<String> getFilterSet(String argString) {
		String[] sloValues = argString.split(",");
		Set<String> sloValuesSet = new HashSet<String>();
		for(String sloValue : sloValues) {
			sloValue = sloValue.trim();
			sloValuesSet.add(sloValue);
		}
		
		// "0" is added so that the entry coded 0 is never filtered out.
		sloValuesSet.add("0");
		return sloValuesSet;
	}

}
