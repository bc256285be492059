/*
 * Wraps one notifyEventUnsubscribed call with fixed arguments so it can run later.
 */
package com.ralroza.qplay.sdk

internal class UnsubscriptionNotifier(
    private val service: QPlayService,
    private val type: String,
    private val sid: String,
    private val subscriberCount: Int
) : () -> Unit {
    override fun invoke() {
        service.notifyEventUnsubscribed(type, sid, subscriberCount)
    }
}
