/*
 * Opens ComptesActivity once and checks that the add button shows the form, which starts hidden.
 */
package tv.evrorio

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import tv.evrorio.stubs.Bouchons

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
    @Test
    fun lEcranDesAbonnementsSOuvreEtMontreSonFormulaire() {
        Bouchons.demarrer()
        val a = Robolectric.buildActivity(ComptesActivity::class.java).setup().get()
        // Running the main looper's pending work lets the screen settle before its views are read.
        shadowOf(Looper.getMainLooper()).idle()
        val ajouter = a.findViewById<Button>(R.id.b_ajouter)
        assertEquals("Ajouter un abonnement", ajouter.text.toString())
        // The form stays hidden until the add button is pressed.
        assertEquals(View.GONE, a.findViewById<View>(R.id.formulaire).visibility)
        ajouter.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.formulaire).visibility)
        assertTrue(a.findViewById<View>(R.id.c_serveur).isShown)
    }
}
