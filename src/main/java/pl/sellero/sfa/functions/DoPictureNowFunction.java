/*
 * Runs the deferred picture action set up by DoPictureFunction. It checks the dependent field's
 * current file path: if the path is empty, it starts the photo activity; otherwise it lets the
 * current item continue its action. It always returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class DoPictureNowFunction extends SfiFunction {

    public DoPictureNowFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    /*
     * (non-Javadoc)
     * @see
     * pl.sellero.sfa.functions.SfiFunction#executeFunction(java.lang.String)
     */
    @Override
    public BigDecimal executeFunction(String context) throws SfiFunctionParsingException {

    	// An empty path means no file is stored yet. The current item is set as the dependency
    	// action listener before the photo activity starts, so the listener is in place when the
    	// activity begins.
    	if(getDependency().dependentField.getCurrentFilePath().length() == 0){
    		getDependency().dependentField.setDependancyActionListener(currentItem);
    		getDependency().dependentField.startPhotoActivity();
    	}else{
    		// A file already exists, so no new photo is taken and the current item simply
    		// continues.
    		currentItem.continueAction();
    	}
    	return BigDecimal.valueOf(0);
    }

}
