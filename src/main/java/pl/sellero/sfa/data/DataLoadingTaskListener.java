/*
 * Callback with one no-argument method signalling that data has loaded.
 */
package pl.sellero.sfa.data;

public interface DataLoadingTaskListener {
	public void onDataLoaded();
}
