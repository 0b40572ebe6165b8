/*
 * Minimal base whose onCleared does nothing; since the function is not open, subclasses cannot
 * override it.
 */
package pl.sellero.sfa.presentation.base

abstract class BaseViewModel {

    fun onCleared() {}
}
