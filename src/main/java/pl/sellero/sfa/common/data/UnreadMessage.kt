/*
 * Names one unread message by current user, user id and message id.
 */
package pl.sellero.sfa.common.data

data class UnreadMessage(val currentUser: String, val userId: String, val messageId: String)
