/*
 * Base for the form-item functions: each subclass gets the form item it acts on and a shared
 * SfiDependency, through the constructor or the setters, and implements executeFunction, which
 * takes the raw argument string and returns a BigDecimal. The asynchronous variant wraps that same
 * synchronous call, so subclasses that only override executeFunction behave the same either way.
 * Subclasses read and write the two protected fields directly.
 */
package pl.sellero.sfa.functions;

import io.reactivex.Completable;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public abstract class SfiFunction {

    public static final BigDecimal RESULT_FINE = BigDecimal.valueOf(101);
    public static final BigDecimal RESULT_FAIL = BigDecimal.valueOf(100);

    protected SimpleFormItem currentItem = null;
    protected SfiDependency dependency = null;

    public SfiFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        this.currentItem = currentItem;
        this.dependency = dependency;
    }

    public abstract BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException;

    public Completable executeFunctionAsync(String argString) {
        // The BigDecimal result is dropped, and a thrown parsing or dependency exception reaches
        // the subscriber as an error; nothing runs until the Completable is subscribed.
        return Completable.fromCallable(() -> executeFunction(argString));
    }

    protected void logInfo() {
        Bpower2Logs.Companion.i("SfiFunction", this.getClass().getSimpleName() + " working ");
    }

    public void setCurrentItem(SimpleFormItem currentItem) {
        this.currentItem = currentItem;
    }

    public SimpleFormItem getCurrentItem() {
        return currentItem;
    }

    public void setDependency(SfiDependency dependency) {
        this.dependency = dependency;
    }

    public SfiDependency getDependency() {
        return dependency;
    }
}
