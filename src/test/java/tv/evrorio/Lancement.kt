/*
 * Opens the launch screen under Robolectric on a landscape television configuration with native
 * graphics, then lets the main looper run so the stubs' replies and any dialogs can arrive. It
 * then draws the activity window and every dialog still showing into PNG files and prints the
 * visible texts of each. Order matters: the stubs start first, touch mode is switched off before
 * the activity is built so focus is drawn, and window focus is granted before the looper runs.
 */
package tv.evrorio

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import tv.evrorio.stubs.Bouchons
import java.io.File

/**
 * Commande de démarrage (hors des tests ordinaires) : les bouchons, puis l'écran de lancement
 * ouvert comme le ferait le système sur une télé ; une image PNG de chaque fenêtre sous target/
 * et les textes qu'elles montrent.
 *   mvn -B test -Dtest=Lancement -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lancement {
    @Test
    fun lancer() {
        Bouchons.demarrer()
        // Une télé se mène à la télécommande : pas de mode tactile, le focus se voit.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Le système donne le focus de fenêtre à l'écran qui s'ouvre.
        val ecran = Robolectric.buildActivity(ComptesActivity::class.java).setup().windowFocusChanged(true).get()
        // Le fil principal se pose : les réponses des bouchons arrivent, les boîtes s'ouvrent.
        repeat(80) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }
        // Window 0 is always the activity; dialogs follow in ShadowDialog's order, keeping only
        // those still showing, so each file index matches its printed header.
        val fenetres = listOf(ecran.window.decorView) +
            ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }
        // Sizes are clamped to at least 1 because Bitmap.createBitmap rejects a zero dimension, so
        // a window never laid out gives a 1×1 image instead of throwing.
        fenetres.forEachIndexed { n, vue ->
            val image = Bitmap.createBitmap(vue.width.coerceAtLeast(1), vue.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            vue.draw(Canvas(image))
            // The path is relative to the working directory, and each run overwrites the previous
            // images.
            val fichier = File("target/ecran-$n.png")
            fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("── fenêtre $n (${fichier.path})")
            textes(vue).forEach { println("   $it") }
        }
    }

    /**
     * Depth-first walk that prunes whole hidden subtrees. An empty TextView falls back to its
     * hint, blank results are dropped and the focused view is tagged.
     */
    private fun textes(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull((v.text.ifEmpty { v.hint ?: "" }).toString().takeIf { it.isNotBlank() }
            ?.let { if (v.isFocused) "[focus] $it" else it })
        v is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }
}
