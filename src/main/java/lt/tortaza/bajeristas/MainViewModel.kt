package lt.tortaza.bajeristas

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val engineReady = MutableStateFlow(false)
    val engineError = MutableStateFlow<String?>(null)
    val aiStatus = MutableStateFlow("")
    val isDestinationListening = MutableStateFlow(false)
    val exitToStartScreen = MutableStateFlow(false)
    private val tts = TextToSpeech(app) {
        if (it == TextToSpeech.SUCCESS) engineReady.value = true else engineError.value = "Kento balsas neveikia"
    }

    fun consumeExitToStartScreen() {
        exitToStartScreen.value = false
    }

    // Voice input (destination by voice, navigation voice) did not fit this project's size limit:
    // the start screen offers no voice button and nothing listens, so there is nothing to stop.
    fun startDestinationVoiceInput(cb: (String) -> Unit): Unit = TODO("voice input is not built")

    fun stopDestinationVoiceInput() {}

    fun stopNavigationVoice() {}

    fun stopKentasSpeech() = tts.stop()

    fun announceReroute() {
        aiStatus.value = "Perskaičiuoju maršrutą"
        tts.speak(aiStatus.value, TextToSpeech.QUEUE_FLUSH, null, null)
    }
}
