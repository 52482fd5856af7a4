package online.dorlelio.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Panelden gelen logolar; Compose durumu olarak tutulur, boş = ayarlanmamış.
object Branding {
    /**
     * Assigning a new value recomposes every composable reading this logo.
     */
    var logoMain by mutableStateOf("") // ana logo
    var logoSmall by mutableStateOf("") // küçük logo
}
