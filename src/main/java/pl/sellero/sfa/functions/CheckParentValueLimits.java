/*
 * Checks the current item against limits that are read for a different, dependent field. The
 * limits are looked up with the dependent form and field ids and filtered by the dependent field's
 * value as the product parameter; the colouring and hint logic of
 * CheckValueLimitsNow.checkValueLimit is then applied using dependency.argString. executeFunction
 * reads and applies the limits synchronously, while executeFunctionAsync defers the read until
 * subscription.
 */
package pl.sellero.sfa.functions;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.math.BigDecimal;

import pl.sellero.sfa.common.utils.RxUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckParentValueLimits extends SfiFunction {

    public CheckParentValueLimits(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionArgument) throws SfiFunctionParsingException, DependancyException {
        // The field id is turned into a string for the query, and the dependent field's value
        // becomes the RWG_PARAM1 filter, so a null value drops that filter.
        BigDecimal[] limits = CheckValueLimitsNow.readRepoData(dependency.dependentFormId, dependency.customerId, dependency.dependentFieldId + "", dependency.dependentField.getValue());
        CheckValueLimitsNow.checkValueLimit(currentItem, limits, dependency.argString);
        return new BigDecimal(0L);
    }

    @Override
    public Completable executeFunctionAsync(String functionArgument) {
        // Schedulers for the read and for the view update come from RxUtils.applySingleSchedulers.
        return getLimits()
                .compose(RxUtils.applySingleSchedulers())
                .flatMapCompletable(limits -> {
                    // Errors inside checkValueLimit are logged there, so the Completable still
                    // completes.
                    CheckValueLimitsNow.checkValueLimit(currentItem, limits, dependency.argString);
                    return Completable.complete();
                });
    }

    /**
     * fromCallable postpones the database query until the Single is subscribed.
     */
    private Single<BigDecimal[]> getLimits() {
        return Single.fromCallable(
                () -> CheckValueLimitsNow.readRepoData(dependency.dependentFormId, dependency.customerId, dependency.dependentFieldId + "", dependency.dependentField.getValue())
        );
    }

}
