/*
 * Reads limits through CheckValueLimitsNow for the current item's value and checks the dependent
 * field against them. It then gives the dependent field a parentDefinedAction of
 * checkParentValueLimit() that points back to this item, so later edits to that field can be
 * rechecked against this parent. The synchronous and Rx versions perform the same steps. The async
 * one defers all work until subscription and reads the limits on the schedulers supplied by
 * RxUtils.
 */
package pl.sellero.sfa.functions;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.math.BigDecimal;

import pl.sellero.sfa.common.utils.RxUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckDependentValueLimitsNow extends SfiFunction{

	public CheckDependentValueLimitsNow(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException, DependancyException {
		
		// A null, empty or "0" value skips the limit check, but the back link below is still
		// installed.
		if (getCurrentItem().getValue() != null && getCurrentItem().getValue().length() > 0 && !getCurrentItem().getValue().equals("0")) {	
			
			BigDecimal[] ddsData = CheckValueLimitsNow.readRepoData(dependency.dependentFormId, 
					dependency.customerId, "" + getCurrentItem().getFieldNum(), getCurrentItem().getValue());
	
			CheckValueLimitsNow.checkValueLimit(dependency.dependentField, ddsData, dependency.argString);
			
		}

		// The new dependency copies the form, customer and arguments and names this item as the
		// dependent field, so parent and child roles swap for the back link.
		SfiDependency item = new SfiDependency();
		item.dependentFormId = dependency.dependentFormId;
		item.argString = dependency.argString;
		item.customerId = dependency.customerId;
		item.dependentFieldId = getCurrentItem().getFieldNum();
		item.actionOnValueChanged = "checkParentValueLimit()";
		item.dependentField = getCurrentItem();
		dependency.dependentField.parentDefinedAction = item;

		return BigDecimal.valueOf(0);
	}
	
	@Override
	public Completable executeFunctionAsync(String functionArgsString) {
		return Completable.defer(() -> {
			// A null, empty or "0" value skips reading and checking the limits. The parent link is still set.
			String value = getCurrentItem().getValue();
			boolean checkLimits = value != null && value.length() > 0 && !value.equals("0");
			// When the check is skipped, an empty array flows on so the chain still reaches the
			// link step. It is never passed to checkValueLimit.
			return (checkLimits ? getLimits() : Single.just(new BigDecimal[0]))
				.compose(RxUtils.applySingleSchedulers())
				.flatMapCompletable(ddsData -> {
						if (checkLimits) {
							CheckValueLimitsNow.checkValueLimit(dependency.dependentField, ddsData, dependency.argString);
						}
							SfiDependency item = new SfiDependency();
							item.dependentFormId = dependency.dependentFormId;
							item.argString = dependency.argString;
							item.customerId = dependency.customerId;
							item.dependentFieldId = getCurrentItem().getFieldNum();
							item.actionOnValueChanged = "checkParentValueLimit()";
							item.dependentField = getCurrentItem();
							dependency.dependentField.parentDefinedAction = item;
							return Completable.complete();
					});
		});
	}

	private Single<BigDecimal[]> getLimits() {
		// readRepoData runs inside fromCallable, so it executes on the scheduler set by
		// applySingleSchedulers and its errors reach the Completable.
		return Single.fromCallable(() -> CheckValueLimitsNow.readRepoData(dependency.dependentFormId, dependency.customerId, "" + getCurrentItem().getFieldNum(), getCurrentItem().getValue()));
	}
}
