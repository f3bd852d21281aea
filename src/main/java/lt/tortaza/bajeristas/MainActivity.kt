/*
 * Picks one of two screens and wires their callbacks to a navigation controller and a view model.
 * TortazaApp keeps a local showNav flag. The flag is raised when a destination is entered or when
 * the controller's phase becomes RESOLVING_ADDRESS, CALCULATING_ROUTE or NAVIGATING. It is lowered
 * by the exit callback, by a start-navigation error, or by the view model's exitToStartScreen
 * flag. MainActivity requests fine location permission, then hosts TortazaApp with a lazily built
 * controller and an activity-scoped view model.
 */
package lt.tortaza.bajeristas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import lt.tortaza.bajeristas.navigation.NavigationController
import lt.tortaza.bajeristas.navigation.NavigationPhase
import lt.tortaza.bajeristas.ui.NavigationScreen
import lt.tortaza.bajeristas.ui.StartScreen

// ============================================================
// НАЧАЛЬНЫЙ ЭКРАН — голосовой ввод адреса + запуск навигации
// ============================================================

@Composable
fun TortazaApp(
    navigationController: NavigationController,
    viewModel: MainViewModel
) {
    val context = LocalContext.current
    // Each phase change re-runs the LaunchedEffect keyed on navState.phase below.
    val navState by navigationController.state.collectAsStateWithLifecycle()
    val engineReady by viewModel.engineReady.collectAsStateWithLifecycle()
    val engineError by viewModel.engineError.collectAsStateWithLifecycle()
    val aiStatus by viewModel.aiStatus.collectAsStateWithLifecycle()
    val isDestListening by viewModel.isDestinationListening.collectAsStateWithLifecycle()
    val exitToStart by viewModel.exitToStartScreen.collectAsStateWithLifecycle()

    // Starts false on every new composition, including after activity recreation. The phase effect
    // then raises it if the controller's phase is already an active one.
    var showNav by remember { mutableStateOf(false) }
    // Takes precedence over engineError and is kept after exit, so the start screen can show why
    // navigation failed.
    var startError by remember { mutableStateOf<String?>(null) }

    // Выход в стартовый экран, если выставлен флаг exitToStartScreen
    LaunchedEffect(exitToStart) {
        if (exitToStart) {
            showNav = false
            // Resetting the flag lets a later true value change the effect key again. Without the
            // reset, the flow would stay true and further exit requests would not re-trigger this
            // effect.
            viewModel.consumeExitToStartScreen()
        }
    }

    // Автоматически переключаемся на NavScreen ТОЛЬКО по фазе навигации.
    // IDLE не возвращает на старт — экран навигации остаётся видимым.
    LaunchedEffect(navState.phase) {
        when (navState.phase) {
            NavigationPhase.RESOLVING_ADDRESS,
            NavigationPhase.CALCULATING_ROUTE,
            NavigationPhase.NAVIGATING -> showNav = true
            // IDLE leaves showNav untouched, so the navigation screen stays until onExit, the exit
            // flag or a start error closes it.
            NavigationPhase.IDLE -> {
                if (showNav) Log.i("KentasFlow", "NAV_SCREEN_KEPT_VISIBLE")
            }
        }
    }

    if (!showNav) {
        StartScreen(
            viewModel,
            errorMessage = startError ?: engineError,
            engineReady = engineReady,
            isDestListening = isDestListening,
            // remember стабилизирует ссылку на лямбду между рекомпозициями
            onStartVoiceInput = remember(viewModel) { { cb: (String) -> Unit ->
                viewModel.startDestinationVoiceInput(cb)
            } },
            onDestinationEntered = remember(viewModel, navigationController, context) { { dest: String ->
                // ── Завершить DEST-voice сессию ──
                viewModel.stopDestinationVoiceInput()

                Log.i("KentasFlow", "NAVIGATION_VOICE_MODE_STARTED")

                // Set before startNavigation so the navigation screen appears at once rather than
                // waiting for a phase change.
                showNav = true
                startError = null

                // On failure the callback hides the navigation screen and stores the message,
                // which reaches StartScreen through errorMessage.
                navigationController.startNavigation(context, dest) { error ->
                    showNav = false
                    startError = error
                }
            } }
        )
    } else {
        NavigationScreen(
            viewModel,
            state = navState,
            controller = navigationController,
            onExit = remember(navigationController, viewModel) { {
                Log.i("KentasFlow", "NAV_SCREEN_EXIT_REQUESTED")
                // ── Полный голосовой cleanup ────────────
                Log.i("KentasFlow", "NAVIGATION_EXIT_VOICE_CLEANUP")
                navigationController.stopNavigation()
                viewModel.stopNavigationVoice()
                viewModel.stopKentasSpeech()
                showNav = false
                // startError НЕ сбрасываем → пользователь увидит причину ошибки на старт-экране
            } },
            onReroute = remember(viewModel, navigationController, context) { { dest: String ->
                viewModel.announceReroute()
                // A reroute failure is only logged: showNav stays true and startError is
                // untouched, so the navigation screen remains.
                navigationController.startNavigation(context, dest) { err ->
                    Log.e("KentasFlow", "REROUTE_ERROR: $err")
                }
            } },
            aiStatus
        )
    }
}

class MainActivity : ComponentActivity() {
    /**
     * The Geocoder needs this activity as its Context, so creation is deferred until first access
     * during composition in onCreate.
     */
    val navigationController by lazy { NavigationController(Geocoder(this)) }
    val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request does not wait for the user's answer, so setContent runs before permission is
        // known.
        requestPermissions(arrayOf(ACCESS_FINE_LOCATION), 0)
        setContent { TortazaApp(navigationController, viewModel) }
    }
}
