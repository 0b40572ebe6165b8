/*
 * Screen state: loading, error, or loaded message rows with an unread count.
 */
package pl.sellero.sfa.presentation.receivedmessages

sealed class State {
    object Loading: State()
    data class Success(val messages: List<Array<String?>>, val unread: Int): State()
    object Error: State()
}
