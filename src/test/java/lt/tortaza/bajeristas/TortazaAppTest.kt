/*
 * Robolectric UI tests that drive the real activity through its Compose semantics tree and check
 * the displayed text. The tests stand in for the engine and the location services through shadows:
 * the TTS init listener, geocoder results and errors, and the last known GPS location.
 */
package lt.tortaza.bajeristas

import android.location.*
import android.speech.tts.TextToSpeech.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class TortazaAppTest {
    lateinit var r: ViewRootForTest
    // The callback is set before the activity starts so that the Compose root is captured when it
    // is created.
    val activity = ViewRootForTest.run { onViewCreatedCallback = { r = it }; Robolectric.setupActivity(MainActivity::class.java) }
    // A getter, so every access reads the newest TextToSpeech instance.
    val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    // Runs pending and delayed UI tasks first, so recomposition has happened before the nodes are
    // read.
    fun nodes() = ShadowLooper.runUiThreadTasksIncludingDelayedTasks().let { r.semanticsOwner.getAllSemanticsNodes(true) }
    // Matches substrings of all node configs joined into one string, so a partial text such as
    // "NAVIGATING" passes.
    fun shows(vararg texts: String) = assertTrue(texts.all { it in "${nodes().map { it.config }}" })
    // Clicks the first node whose config contains the text, so that text must not appear in an
    // earlier node.
    fun click(text: String) = nodes().first { text in "${it.config}" }.config[SemanticsActions.OnClick].action!!()

    @Test
    fun startScreenShowsEngineState() {
        // Failing the engine init must show the error while the status still reads not ready.
        tts.onInitListener.onInit(ERROR)
        shows("Kentas ruošiasi", "Kento balsas neveikia")
        tts.onInitListener.onInit(SUCCESS)
        shows("Kentas pasiruošęs")
    }

    @Test
    fun typedDestinationFailsOrNavigatesReroutesAndExits() {
        // Types into the only node that accepts SetText, which is the destination field.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("Kaunas"))
        click("Važiuojam")
        shows("Adresas nerastas: Kaunas")
        val geocoder = shadowOf(activity.navigationController.geocoder)
        geocoder.setErrorMessage("ryšys")
        click("Važiuojam")
        shows("Geokodavimo klaida: ryšys")
        geocoder.setErrorMessage(null)
        // Coordinates (0, 1) against a default Location at (0, 0) are one degree of longitude at
        // the equator, about 111.3 km.
        geocoder.setFromLocation(listOf(Address(null).apply { latitude = 0.0; longitude = 1.0; setAddressLine(0, "Pilies g. 1") }))
        click("Važiuojam")
        shows("Nežinoma jūsų vieta")
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", Location(""))
        click("Važiuojam")
        shows("NAVIGATING: Pilies g. 1", "111.3 km")
        click("Perskaičiuoti")
        shows("Perskaičiuoju maršrutą", "NAVIGATING")
        assertEquals("Perskaičiuoju maršrutą", tts.lastSpokenText)
        assertEquals("Kaunas", activity.navigationController.state.value.destination)
        click("Baigti")
        // Exiting is expected to stop speech and reset the controller to IDLE.
        assertTrue(tts.isStopped && activity.navigationController.state.value.phase.name == "IDLE")
        shows("Važiuojam")
    }
}
