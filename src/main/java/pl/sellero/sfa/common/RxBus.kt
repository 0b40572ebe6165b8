/*
 * App-wide event bus: publish logs each event and sends it to one shared subject, and listen
 * filters it by event class.
 */
package pl.sellero.sfa.common

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import pl.sellero.sfa.utils.sql.Bpower2Logs

object RxBus {
    /**
     * A PublishSubject replays nothing, so a listener gets only events published after it
     * subscribes.
     */
    private val subject = PublishSubject.create<Any>()

    fun publish(event: BusEvent) {
        Bpower2Logs.i(javaClass.simpleName, "Sent new event: $event")
        subject.onNext(event)
    }

    fun <T: BusEvent> listen(clazz: Class<T>): Observable<T> = subject.ofType(clazz)
}
