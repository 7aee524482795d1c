/*
 * Drives the licence screen against the stubs: pairing shows a six-character code, a QR image and
 * the TV identifier, with a retry after an offline start, plus a refused SMS code and the "Plus
 * tard" button. Each test builds its own controller through the lazy property and runs setup
 * itself. After each test, the screen is paused and stopped so its pairing loop stops posting
 * work.
 */
package tv.evrorio

import tv.evrorio.Outils.horsLigne

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*
import tv.evrorio.Outils.attendre
import tv.evrorio.stubs.*
import java.io.IOException
import java.net.*
import java.util.concurrent.TimeUnit

/** L'écran de licence : appairage, code reçu par SMS, « Plus tard ». */
@RunWith(RobolectricTestRunner::class)
class LicenceActivityTest {

    @Before
    fun bouchons() = Bouchons.demarrer()

    private fun LicenceActivity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    /** Arrêté après chaque test : sa boucle d'appairage ne déborde pas. */
    private val ecran by lazy { Robolectric.buildActivity(LicenceActivity::class.java) }
    private val a get() = ecran.get()

    @After
    fun arreter() { ecran.pause().stop() }

    @Test
    fun lAppairageMontreCodeQrEtIdentifiant_reessaieHorsLigne_remplaceUnCodePerdu() {
        // A one-second code life makes the displayed code expire within the test; finally restores
        // 600 so that other tests get long-lived codes.
        ServeurLicence.vieSecondes = 1
        try {
            horsLigne {
                // setup runs inside horsLigne, so the first pairing attempt fails and shows the
                // network message.
                ecran.setup()
                attendre("le message hors ligne") { a.texte(R.id.etat) == a.getString(R.string.licence_reseau) }
            }
            // Nouvel essai cinq secondes plus tard, le réseau revenu.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            attendre("le code") { a.texte(R.id.code).length == 6 }
            val premier = a.texte(R.id.code)
            assertEquals("Code valable encore 1 min", a.texte(R.id.etat))
            // The identifier is six two-digit uppercase hex groups separated by colons.
            assertTrue(a.texte(R.id.identifiant).matches(Regex("Identifiant de cette télé : ([0-9A-F]{2}:){5}[0-9A-F]{2}")))
            assertNotNull(a.findViewById<ImageView>(R.id.qr).drawable)
            // Le code perdu est remplacé par un autre.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            attendre("un nouveau code") { a.texte(R.id.code).length == 6 && a.texte(R.id.code) != premier }
        } finally {
            ServeurLicence.vieSecondes = 600
        }
    }

    @Test
    fun unCodeSmsRefuseSAffiche_plusTardFerme() {
        ecran.setup()
        attendre("le code") { a.texte(R.id.code).length == 6 }
        a.findViewById<View>(R.id.b_code_sms).performClick()
        attendre("la saisie") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The stub rejects this code, and the refusal shows under the SMS entry without closing
        // the screen.
        champ(d.window!!.decorView)!!.setText("AB12CD")
        d.getButton(BUTTON_POSITIVE).performClick()
        attendre("la réponse") { a.texte(R.id.etat_code) == "Ce code n'est pas valable." }
        a.findViewById<View>(R.id.b_plus_tard).performClick()
        assertTrue(a.isFinishing)
    }

    /**
     * Returns the first EditText found depth-first, or null when the dialog has none.
     */
    private fun champ(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { champ(g.getChildAt(it)) } }

}
