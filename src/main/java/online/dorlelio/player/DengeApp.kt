/*
 * Sets up the app-wide Coil ImageLoader: because the Application implements ImageLoaderFactory,
 * Coil builds its default loader through newImageLoader, which registers exactly one GIF decoder
 * chosen by API level.
 */
package online.dorlelio.player

import android.app.Application
import android.os.Build
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

class DengeApp : Application(), ImageLoaderFactory {
    // Animasyonlu GIF desteği: Android 9+ ImageDecoder, altında GifDecoder.
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this).components {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
        else add(GifDecoder.Factory())
    }.build()
}
