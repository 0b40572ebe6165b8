package pl.sellero.sfa.presentation.receivedmessages

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.system.MultiFormSaveTask
import pl.sellero.sfa.utils.sql.Bpower2Logs

class ReceivedMessagesViewModel(private val sfaRuntime: SFARuntime) {

    private val messagesSubject = PublishSubject.create<Any>()

    var messages: Observable<State>

    init {
        Bpower2Logs.i(this.javaClass.simpleName, "Init viewModel")
        // Each getReceivedMessages() call reloads on the io scheduler, and switchMap drops an
        // earlier result not yet delivered. Subscribers see Loading first.
        messages = messagesSubject.observeOn(Schedulers.io())
            .switchMap { Observable.just(loadMessages()) }
            .observeOn(AndroidSchedulers.mainThread())
            .startWith(State.Loading)
    }

    private fun loadMessages() : State {
        Bpower2Logs.i(this.javaClass.simpleName, "Load messages")
        val messages = arrayListOf<Array<String?>>()
        var unreadMessages = 0
        val sql =
            "select SMS_TEMAT, REP_IMIE, REP_NAZWISKO, SMS_DATA, SMS_ID, SMSCZ_DATA from SMS join REP on " +
                    "SMS.SMS_ID_AUTOR = REP.REP_ID join SMS_REP on SMS_REP.SMSR_ID_SMS = SMS.SMS_ID left join " +
                    "SMS_CZYTANY on SMSCZ_ID_SMS = SMS.SMS_ID and SMSCZ_ID_REP = SMS_REP.SMSR_ID_REP " +
                    "where SMS_REP.SMSR_ID_REP = " + MultiFormSaveTask.userId + " order by SMS_DATA desc"
        val cursor = sfaRuntime.sfaDb.readableDatabase.rawQuery(sql, null)
        // With no rows this still yields Success with an empty list and zero unread.
        if (cursor.count > 0) {
            while (cursor.moveToNext()) run {
                // Slots: 0 subject, 1 author first and last name, 2 first 16 characters of
                // SMS_DATA, 3 SMS_ID, 4 read date from the left join.
                val message: Array<String?>
                message = arrayOfNulls(5)
                message[0] = cursor.getString(0)
                message[1] = cursor.getString(1) + " " + cursor.getString(2)
                message[2] = cursor.getString(3).substring(0, 16)
                message[3] = cursor.getString(4)
                message[4] = cursor.getString(5)
                // a message without a read date is unread
                if (message[4] == null)
                    unreadMessages++
                messages.add(message)
            }
        }
        cursor.close()
        return State.Success(messages, unreadMessages)
    }

    fun getReceivedMessages() {
        // The emitted value is ignored; only the signal triggers a reload.
        messagesSubject.onNext(Any())
    }
}
