/*
 * Property delegate for the FlexRTC connection state. Each assignment is reported to the
 * status-change callback, and reaching CONNECTED also fires the success callback.
 */
package kr.co.pelrora.flexrtc

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import kr.co.pelrora.flexrtc.model.ConnectionState

class ConnectionStateObserver(
    initialValue: ConnectionState,
    private val rtc: FlexRTC
) : ObservableProperty<ConnectionState>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: ConnectionState,
        newValue: ConnectionState
    ) {
        // The status callback runs first, so listeners see CONNECTED before success fires.
        // Assigning CONNECTED again fires success again.
        rtc.onStatusChangeCallback?.invoke(newValue)

        when (newValue) {
            ConnectionState.CONNECTED -> {
                rtc.onSuccessCallback?.invoke()
            }

            else -> {

            }
        }
    }
}
