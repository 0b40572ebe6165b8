/*
 * Provides transformers for compose() that subscribe on the IO scheduler and deliver results on
 * the Android main thread. They cover Single, Observable and Completable sources. JvmName lets
 * Java call them as RxUtils methods.
 */
@file:JvmName("RxUtils")

package pl.sellero.sfa.common.utils

import io.reactivex.CompletableTransformer
import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun <T> applySingleSchedulers(): SingleTransformer<T, T> = SingleTransformer { single ->
    single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun <T> applyObservableSchedulers(): ObservableTransformer<T, T> = ObservableTransformer { observable ->
    observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun applyCompletableSchedulers(): CompletableTransformer = CompletableTransformer { completable ->
    completable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
