/*
 * Two Compose screens that take all their text from parameters and send every button press out
 * through callbacks.
 */
package lt.tortaza.bajeristas.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.*
import androidx.compose.runtime.*
import lt.tortaza.bajeristas.MainViewModel
import lt.tortaza.bajeristas.navigation.*

@Composable
fun StartScreen(
    viewModel: MainViewModel, errorMessage: String?, engineReady: Boolean, isDestListening: Boolean,
    onStartVoiceInput: ((String) -> Unit) -> Unit, onDestinationEntered: (String) -> Unit
) = Column {
    // remember keeps the typed text across recompositions but not across a configuration change.
    var destination by remember { mutableStateOf("") }
    Text(if (engineReady) "Kentas pasiruošęs" else "Kentas ruošiasi")
    Text(errorMessage.orEmpty())
    TextField(destination, { destination = it }, label = { Text("Kur važiuojam?") })
    // Sends the text as typed, even when it is empty.
    Button({ onDestinationEntered(destination) }) { Text("Važiuojam") }
}

@Composable
fun NavigationScreen(
    viewModel: MainViewModel, state: NavigationState, controller: NavigationController,
    onExit: () -> Unit, onReroute: (String) -> Unit, aiStatus: String
) = Column {
    // Shows the enum name as it is, for example "NAVIGATING: Pilies g. 1".
    Text("${state.phase}: ${state.address.orEmpty()}")
    // Metres become kilometres with one decimal, so 111319 m shows "111.3 km"; the default locale
    // may make the separator a comma.
    Text("%.1f km".format(state.distanceMeters / 1000))
    Text(aiStatus)
    // Reroute reuses the destination stored in the state, not the text field.
    Button({ onReroute(state.destination) }) { Text("Perskaičiuoti") }
    Button(onExit) { Text("Baigti") }
}
