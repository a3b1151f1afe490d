/*
 * Property delegate that passes each newly assigned camera type to the FlexRTC camera-change
 * callback, if one is set.
 */
package kr.co.pelrora.flexrtc

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import kr.co.pelrora.flexrtc.model.CameraType

class CameraTypeObserver(initialValue: CameraType, private val rtc: FlexRTC) :
    ObservableProperty<CameraType>(initialValue) {
    /**
     * This runs after every assignment, even when the new value equals the old one.
     */
    override fun afterChange(property: KProperty<*>, oldValue: CameraType, newValue: CameraType) {
        rtc.onCameraChangeCallback?.invoke(newValue)
    }
}
