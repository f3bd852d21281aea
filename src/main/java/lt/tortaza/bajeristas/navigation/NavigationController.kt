/*
 * Turns a typed destination into an address through the asynchronous Geocoder listener, then
 * measures the straight-line distance to it from the last known GPS fix. Every step is published
 * through the one state flow, so the phase moves from RESOLVING_ADDRESS to CALCULATING_ROUTE to
 * NAVIGATING. Any failure resets the state to idle and then reports a user-facing message.
 */
package lt.tortaza.bajeristas.navigation

import android.content.Context
import android.location.*
import kotlinx.coroutines.flow.MutableStateFlow
import lt.tortaza.bajeristas.navigation.NavigationPhase.*

enum class NavigationPhase { IDLE, RESOLVING_ADDRESS, CALCULATING_ROUTE, NAVIGATING }

/**
 * The default values make NavigationState() the idle state that both failures and stopNavigation
 * return to.
 */
data class NavigationState(val phase: NavigationPhase = IDLE, val destination: String = "", val address: String? = null, val distanceMeters: Float = 0f)

class NavigationController(val geocoder: Geocoder) {
    val state = MutableStateFlow(NavigationState())

    fun startNavigation(context: Context, destination: String, onError: (String) -> Unit) {
        // Each failure path resets the state before it reports the message, so the callback runs
        // with the state already idle.
        fun fail(message: String) {
            stopNavigation()
            onError(message)
        }
        // Replaces the whole previous state, so an address and distance from an earlier run are
        // dropped.
        state.value = NavigationState(RESOLVING_ADDRESS, destination)
        // Asks for at most one match, and results arrive only through the listener callbacks.
        geocoder.getFromLocationName(destination, 1, object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address>) {
                // An empty result list counts as not found; `return fail(...)` compiles because
                // fail returns Unit.
                val to = addresses.firstOrNull() ?: return fail("Adresas nerastas: $destination")
                state.value = NavigationState(CALCULATING_ROUTE, destination, to.getAddressLine(0))
                // Uses only the cached GPS fix and requests no new one, so a device without a
                // prior fix fails here.
                val from = context.getSystemService(LocationManager::class.java)
                    ?.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: return fail("Nežinoma jūsų vieta")
                val there = Location("").apply { latitude = to.latitude; longitude = to.longitude }
                // copy keeps the destination and address from the previous step; distanceTo gives
                // metres in a straight line, not along roads.
                state.value = state.value.copy(phase = NAVIGATING, distanceMeters = from.distanceTo(there))
            }

            // A null message is shown as the text "null".
            override fun onError(errorMessage: String?) = fail("Geokodavimo klaida: $errorMessage")
        })
    }

    fun stopNavigation() {
        state.value = NavigationState()
    }
}
