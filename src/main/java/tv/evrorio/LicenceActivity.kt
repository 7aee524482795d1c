package tv.evrorio

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * L'écran de licence. Apparaît quand il n'y a pas d'abonnement (ou quand
 * l'essai s'est terminé).
 *
 * Il montre un code et un QR code. La logique de réseau ne se trouve pas
 * ici, elle se trouve dans Licence — nous ne faisons que la peindre.
 */
class LicenceActivity : EcranTv() {

    private var boucle: Job? = null

    // La session affichée, ou null quand aucun code n'est montré.
    private var session: Licence.Session? = null

    private lateinit var qr: ImageView
    private lateinit var etat: TextView
    private lateinit var code: TextView
    private lateinit var cadreQr: View
    private lateinit var etape1: TextView
    private lateinit var etape2: TextView
    private lateinit var bCode: Button

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        Incidents.ecran = "licence"
        setContentView(R.layout.activite_licence)
        qr = findViewById(R.id.qr)
        code = findViewById(R.id.code)
        etat = findViewById(R.id.etat)
        etape2 = findViewById(R.id.etape2)
        etape1 = findViewById(R.id.etape1)
        // Les premières instructions dépendent de l'orientation de l'écran.
        val enPortrait = resources.displayMetrics.run { widthPixels < heightPixels }
        val entierQr = getString(
            if (enPortrait) R.string.licence_etape_qr_tel else R.string.licence_etape_qr
        )
        etape1.text =
            if (intent.getBooleanExtra("essai_fini", false)) {
                getString(R.string.licence_essai_fini_motif) + "\n\n" + entierQr
            } else {
                entierQr
            }
        cadreQr = findViewById(R.id.cadre_qr)

        // L'adresse du site, affichée sans scheme.
        val chezCode = "https://activation.example"
        val chezCodeNu = chezCode.removePrefix("https://").removePrefix("http://")
        etape2.text = getString(R.string.licence_etape_code, "$chezCodeNu/compte")

        // Téléphone tenu debout : le QR passe au-dessus du texte au lieu d'être
        // à droite.
        if (resources.displayMetrics.run { widthPixels < heightPixels }) {
            findViewById<LinearLayout>(R.id.bloc).orientation = LinearLayout.VERTICAL
            // Debout, le texte prend toute la largeur.
            val textes = findViewById<LinearLayout>(R.id.textes)
            textes.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Converts 24 dp to pixels. At density 2.0 this gives 48 px.
            val marge = (24 * resources.displayMetrics.density).toInt()
            textes.setPadding(0, marge, 0, 0)
        }
        findViewById<Button>(R.id.b_plus_tard).setOnClickListener { finish() }

        bCode = findViewById(R.id.b_code_sms)
        bCode.setOnClickListener { demanderCode() }

        sansCode(getString(R.string.licence_preparation))
    }

    override fun onStart() {
        super.onStart()
        // The loop runs only between onStart and onStop. Every start calls ouvrirSession first, so
        // coming back to the screen shows a fresh code.
        boucle = lifecycleScope.launch { attendre() }
    }

    override fun onStop() {
        boucle?.cancel()
        super.onStop()
    }

    /**
     * Tourne jusqu'à l'activation. Un code expiré ou perdu est remplacé par
     * un nouveau.
     */
    private suspend fun attendre() {
        while (true) {
            // Opening a session is retried every 5 s with no limit. A non-network error shows its
            // own message, or the network text when it has none.
            val s = try {
                withContext(Dispatchers.IO) { Licence.ouvrirSession(this@LicenceActivity) }
            } catch (e: Exception) {
                // Pas de réseau ou appel refusé : on réessaie dans 5 s.
                sansCode(if (Reseau.estIncidentReseau(e)) getString(R.string.licence_reseau) else e.message ?: getString(R.string.licence_reseau))
                delay(5000)
                continue
            }
            peindre(s)

            // Polls every 3 s while the code is still valid. When the time runs out, the inner
            // loop ends and a new session is opened.
            while (s.resteMs() > 0) {
                delay(3_000)
                val etatCourant = try {
                    withContext(Dispatchers.IO) { Licence.interroger(this@LicenceActivity, s) }
                } catch (e: Exception) {
                    etat.text = getString(R.string.licence_reseau)
                    // A failed poll keeps the same code. The 3 s delay at the top of the loop
                    // still applies, and expiry is still checked before the next try.
                    continue
                }
                when (etatCourant) {
                    is Licence.Etat.Attente -> etat.text =
                        getString(R.string.licence_valable, minutes(s))
                    is Licence.Etat.Activee -> {
                        reussi(etatCourant.message)
                        return
                    }
                    // Le message du serveur est affiché.
                    is Licence.Etat.Perdue -> {
                        sansCode(etatCourant.message)
                        break
                    }
                }
            }
            // Session expirée ou perdue : un nouveau code est demandé.
            sansCode(getString(R.string.licence_nouveau_code))
        }
    }

    /**
     * Mode « sans code » : le code, le QR et les instructions sont cachés,
     * seul le message reste affiché.
     */
    private fun sansCode(message: String) {
        // Clearing the session makes demanderCode return at once, so the code dialog cannot open
        // while no code is shown.
        session = null
        bCode.visibility = View.GONE
        findViewById<TextView>(R.id.etat_code).visibility = View.GONE
        cadreQr.visibility = View.GONE
        qr.setImageDrawable(null)
        etape1.visibility = View.GONE
        etape2.visibility = View.GONE
        code.text = ""
        etat.text = message
        // The colour and size set here differ from those in peindre, so each mode has its own
        // look.
        etat.setTextColor(getColor(R.color.texte))
        etat.textSize = 19f
    }

    private fun peindre(s: Licence.Session) {
        session = s
        bCode.visibility = View.VISIBLE
        etape1.visibility = View.VISIBLE
        etat.setTextColor(getColor(R.color.texte_pale))
        etat.textSize = 15f
        cadreQr.visibility = View.VISIBLE
        etape2.visibility = View.VISIBLE
        code.text = s.code
        // L'identifiant de la télé.
        findViewById<TextView>(R.id.identifiant).run {
            text = getString(R.string.licence_identifiant, s.identifiantTv)
            visibility = View.VISIBLE
        }
        // Le QR est aussi un lien ; sans application pour l'ouvrir, l'adresse
        // s'affiche à la place.
        val taille = (260 * resources.displayMetrics.density).toInt()
        qr.setImageBitmap(dessinerQr(s.qr, taille))
        cadreQr.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.qr)))
            } catch (_: ActivityNotFoundException) {
                // This text stays only until the next waiting poll rewrites etat, at most 3 s
                // later.
                etat.text = s.qr
            }
        }
        etat.text = getString(R.string.licence_valable, minutes(s))
    }

    /**
     * Demande le code reçu sur le site et l'envoie.
     */
    private fun demanderCode() {
        // The session is captured when the dialog opens. A code typed after the screen has
        // switched to a new session is still sent with this one.
        val s = session ?: return
        val saisie = EditText(this).apply {
            hint = getString(R.string.licence_code_indice)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            filters = arrayOf(InputFilter.LengthFilter(12))
            imeOptions = EditorInfo.IME_ACTION_DONE
            textSize = 26f
            typeface = Typeface.MONOSPACE
        }
        val boite = AlertDialog.Builder(this)
            .setTitle(R.string.licence_code_titre)
            .setView(saisie)
            .setPositiveButton(R.string.licence_code_valider) { _, _ ->
                envoyerCode(s, saisie.text.toString())
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
        // Entrée ou « Terminé » au clavier valide aussi.
        saisie.setOnEditorActionListener { _, action, evenement ->
            val entree = action == EditorInfo.IME_NULL &&
                evenement != null &&
                evenement.keyCode == KeyEvent.KEYCODE_ENTER &&
                evenement.action == KeyEvent.ACTION_DOWN
            // A hardware Enter key arrives as IME_NULL with a key event. Only ACTION_DOWN is
            // counted, so one press sends the code once and not again on key up.
            if (action == EditorInfo.IME_ACTION_DONE || entree) {
                boite.dismiss()
                envoyerCode(s, saisie.text.toString())
                true
            } else false
        }
        saisie.requestFocus()
    }

    private fun envoyerCode(s: Licence.Session, code: String) {
        val retour = findViewById<TextView>(R.id.etat_code)
        retour.visibility = View.VISIBLE
        retour.text = getString(R.string.licence_code_envoi)
        lifecycleScope.launch {
            val erreur = try {
                withContext(Dispatchers.IO) { Licence.entrerCode(s, code) }
            } catch (e: Exception) {
                if (Reseau.estIncidentReseau(e)) getString(R.string.licence_reseau) else e.message ?: getString(R.string.licence_reseau)
            }
            // Pas de refus : le code est accepté.
            retour.text = erreur ?: getString(R.string.licence_code_accepte)
        }
    }

    /**
     * Rounds the remaining time up to whole minutes, so any part of a minute counts as one. For
     * example, 60_001 ms gives 2, 1 ms gives 1, and zero or negative time gives 0.
     */
    private fun minutes(s: Licence.Session): Int =
        ((s.resteMs().coerceAtLeast(0) + 59_999) / 60_000).toInt()

    // Activation réussie : le code s'efface, puis l'écran se ferme après 4 s.
    private suspend fun reussi(message: String) {
        findViewById<TextView>(R.id.titre).text = message
        etape1.text = ""
        etape2.text = ""
        code.text = "✓"
        etat.text = ""
        qr.setImageDrawable(null)
        cadreQr.visibility = View.GONE
        bCode.visibility = View.GONE
        findViewById<Button>(R.id.b_plus_tard).setText(R.string.continuer)

        delay(4_000)
        // The user may have closed the screen during the 4 s wait. In that case finish is not
        // called a second time.
        if (!isFinishing) finish()
    }

    /**
     * Dessine le QR code en bitmap, en noir pur sur blanc pur.
     */
    private fun dessinerQr(contenu: String, taille: Int): Bitmap {
        val matrice = QRCodeWriter().encode(
            contenu, BarcodeFormat.QR_CODE, taille, taille,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        )
        // The matrix is read row by row. With a width of 260, index 261 is x = 1, y = 1. Sizes
        // come from the matrix, not from taille.
        val pixels = IntArray(matrice.width * matrice.height) { i ->
            if (matrice[i % matrice.width, i / matrice.width]) Color.BLACK else Color.WHITE
        }
        // RGB_565 has no alpha channel, which is enough for pure black and white.
        return Bitmap.createBitmap(pixels, matrice.width, matrice.height, Bitmap.Config.RGB_565)
    }
}
