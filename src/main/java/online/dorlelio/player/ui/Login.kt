/*
 * Draws a centred login form over a vertical gradient and passes the typed user name and password
 * to the view model's login. The field text lives in local Compose state, while the busy flag and
 * the error message are read from the view model. Both the password field's Done key and the
 * button call one submit lambda, which skips login while busy.
 */
package online.dorlelio.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import online.dorlelio.player.AppViewModel

@Composable
fun LoginScreen(vm: AppViewModel) {
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    val focusUser = remember { FocusRequester() }
    // Runs once when the screen enters composition; the short delay and runCatching keep a focus
    // request made too early from throwing.
    LaunchedEffect(Unit) { delay(100); runCatching { focusUser.requestFocus() } }

    // The lambda is built once per view model, but it reads user and pass through their state
    // delegates, so it always sends the latest typed text.
    val submit = remember(vm) { { if (!vm.busy) vm.login(user, pass) } }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Pal.glow, Pal.bg))), contentAlignment = Alignment.Center) {
        Column(Modifier.width(440.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BrandLogo(false,
                Modifier.width(260.dp).heightIn(max = 140.dp))
            Text("Denge Player", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Hesabınla giriş yap", color = Pal.muted, fontSize = 17.sp)
            Spacer(Modifier.height(6.dp))
            DField(user, { user = it }, "Kullanıcı adı", modifier = Modifier.focusRequester(focusUser))
            DField(pass, { pass = it }, "Şifre", password = true, imeAction = ImeAction.Done, onDone = submit)
            // The message is shown only while vm.error is non-null.
            vm.error?.let { Text(it, color = Pal.live, fontSize = 15.sp, textAlign = TextAlign.Center) }
            // The button stays tappable while busy, but submit ignores those taps.
            GoldButton(if (vm.busy) "Giriş yapılıyor…" else "Giriş Yap", Modifier.fillMaxWidth()) { submit() }
        }
    }
}
