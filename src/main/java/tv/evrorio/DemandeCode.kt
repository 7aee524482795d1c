/*
 * Shows the parental-code dialogs: one asks for the existing 4-digit code, one sets a new code
 * typed twice, and one takes a 6-digit recovery code from the reseller. Each dialog wraps a masked
 * numeric field and sets its positive button's handler in the show listener, so a bad entry can
 * keep the dialog open. Parental holds the checks and the lockout state, and Licence checks
 * recovery codes. The flows chain into each other: a wrong answer reopens the same dialog with a
 * message, and a lockout found at any step goes back to demander's wait screen.
 */
package tv.evrorio

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Toutes les demandes de code parental.
 *
 * demander()         — demande le code parental ; un code faux ou un blocage
 *                      redemande le code.
 *
 * creer()            — pose un nouveau code (saisi deux fois) et active le
 *                      contrôle parental.
 *
 * secours()          — code de secours de 6 chiffres donné par le revendeur.
 */
object DemandeCode {

    /** Champ "code" : `chiffres` chiffres, masqués. */
    private fun champ(a: Activity, chiffres: Int): EditText {
        val f = EditText(a)
        f.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // The length filter only caps typing, so shorter entries still get through; the callers
        // check the length themselves, or leave it to Parental.
        f.filters = arrayOf(InputFilter.LengthFilter(chiffres))
        f.hint = "•".repeat(chiffres)
        f.textSize = 28f
        f.isSingleLine = true
        // The transformation method masks the digits as dots on screen, on top of the password
        // input type.
        f.transformationMethod = PasswordTransformationMethod.getInstance()
        f.imeOptions = EditorInfo.IME_ACTION_DONE
        return f
    }

    /** Entrée clavier => presse le bouton Valider. */
    private fun validerParLeClavier(e: EditText, d: AlertDialog) {
        // With a hardware key event, only ACTION_DOWN counts, so one key press clicks once rather
        // than on both down and up; with no event, only the soft keyboard's Done counts. Clicking
        // the positive button sends the keyboard path through the same handler as a touch, and
        // returning true consumes every editor action.
        e.setOnEditorActionListener { _, action, event ->
            val ok = if (event != null) event.action == KeyEvent.ACTION_DOWN
                     else action == EditorInfo.IME_ACTION_DONE
            if (ok) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            true
        }
    }

    /** Le champ dans un cadre avec marge. */
    private fun cadre(a: Activity, f: EditText): LinearLayout {
        val col = LinearLayout(a)
        // The margin is 24 dp turned into pixels: at density 2.0 that gives 48 px on the sides and
        // 24 px on top.
        val p = (24 * a.resources.displayMetrics.density).toInt()
        col.setPadding(p, p / 2, p, 0)
        col.addView(f, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return col
    }

    private fun minutes(ms: Long): String {
        // Rounds up to whole minutes: 61_000 ms gives (61_000 + 59_999) / 60_000 = 2, so "2
        // minutes"; any value of one minute or less, 0 included, reads "1 minute".
        val m = (ms + 59_999) / 60_000
        return if (m <= 1) "1 minute" else "$m minutes"
    }

    /** Demande le code, puis appelle ok ou annule. */
    fun demander(
        a: AppCompatActivity,
        pourquoi: String,
        ok: () -> Unit,
        annule: () -> Unit,
        message: String? = null
    ) {
        // The lockout is checked before any field is shown; while it runs, the user only gets the
        // wait message, the recovery route or closing.
        val attente = Parental.attenteMs(a)
        if (attente > 0L) {
            AlertDialog.Builder(a)
                .setTitle("Contrôle parental")
                .setMessage("Trop d'essais. Réessayez dans ${minutes(attente)}.")
                .setNeutralButton("Code oublié ?") { _, _ -> secours(a, ok, annule) }
                .setNegativeButton("Fermer") { _, _ -> annule() }
                .setOnCancelListener { annule() }
                .show()
            return
        }
        val f = champ(a, 4)
        // The cancel listener calls annule, and the explicit dismiss() calls below do not trigger
        // it, so ok and annule are never both called for one dialog.
        val d = AlertDialog.Builder(a)
            .setTitle("Code parental")
            .setMessage((message?.let { "$it\n\n" } ?: "") + pourquoi)
            .setView(cadre(a, f))
            .setPositiveButton("Valider", null)
            .setNeutralButton("Code oublié ?") { _, _ -> secours(a, ok, annule) }
            .setNegativeButton("Annuler") { _, _ -> annule() }
            .setOnCancelListener { annule() }
            .create()
        d.setOnShowListener {
            f.requestFocus()
            validerParLeClavier(f, d)
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val saisi = f.text.toString()
                // FAUX opens a fresh dialog that shows the remaining tries, and BLOQUE calls
                // demander again so that it lands on the wait screen; any other verdict leaves
                // this dialog open with nothing done.
                when (Parental.verifier(a, saisi)) {
                    Parental.Verdict.BON -> {
                        d.dismiss()
                        Log.i("evrorio-diag", "parental : code bon ($pourquoi)")
                        ok()
                    }
                    Parental.Verdict.FAUX -> {
                        d.dismiss()
                        Log.i("evrorio-diag", "parental : code faux")
                        demander(a, pourquoi, ok, annule,
                            "Code faux — encore ${Parental.essaisRestants(a)} essai(s).")
                    }
                    Parental.Verdict.BLOQUE -> {
                        d.dismiss()
                        Log.i("evrorio-diag", "parental : bloqué")
                        demander(a, pourquoi, ok, annule)  // affichera le blocage
                    }
                    else -> {}
                }
            }
        }
        d.show()
    }

    /** Crée (ou remplace) le code : le contrôle parental s'active aussitôt. */
    fun creer(a: AppCompatActivity, fini: (Boolean) -> Unit, message: String? = null) {
        val f1 = champ(a, 4)
        val d1 = AlertDialog.Builder(a)
            .setTitle("Nouveau code parental")
            .setMessage((message?.let { "$it\n\n" } ?: "") +
                "Choisissez 4 chiffres. Ils seront demandés pour les chaînes verrouillées, les Paramètres et le changement d'abonnement.")
            .setView(cadre(a, f1))
            .setPositiveButton("Suivant", null)
            .setNegativeButton("Annuler") { _, _ -> fini(false) }
            .setOnCancelListener { fini(false) }
            .create()
        d1.setOnShowListener {
            f1.requestFocus()
            validerParLeClavier(f1, d1)
            d1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val c1 = f1.text.toString()
                // An invalid first entry shows the error on the field and keeps the dialog open;
                // only a valid code moves on to the second dialog.
                if (!Parental.estCodeValide(c1)) { f1.error = "4 chiffres"; return@setOnClickListener }
                d1.dismiss()
                val f2 = champ(a, 4)
                val d2 = AlertDialog.Builder(a)
                    .setTitle("Retapez le code")
                    .setView(cadre(a, f2))
                    .setPositiveButton("Valider", null)
                    .setNegativeButton("Annuler") { _, _ -> fini(false) }
                    .setOnCancelListener { fini(false) }
                    .create()
                d2.setOnShowListener {
                    f2.requestFocus()
                    validerParLeClavier(f2, d2)
                    d2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        d2.dismiss()
                        // The second entry is not validated on its own, because it must equal c1,
                        // which already passed. On a mismatch the whole creer flow starts over, so
                        // both entries are typed again.
                        if (f2.text.toString() == c1) {
                            // Parental is only changed here, after both entries match; cancelling
                            // at either step only calls fini(false).
                            Parental.activer(a, c1)   // contrôle actif, effet immédiat
                            Log.i("evrorio-diag", "parental : code posé, contrôle actif")
                            fini(true)
                        } else {
                            creer(a, fini, "Les deux codes ne sont pas les mêmes. Recommencez.")
                        }
                    }
                }
                d2.show()
            }
        }
        d1.show()
    }

    // ── Code de secours, via le revendeur ────────────────────────────────
    // Le code est vérifié par Licence.secoursParental hors du thread UI ;
    // un refus qui ne vient pas d'une panne réseau compte comme un échec.

    fun secours(a: AppCompatActivity, ok: () -> Unit, annule: () -> Unit,
                message: String? = null) {
        // An empty identifier is replaced by a notice, so the dialog never shows a blank line
        // where the reseller needs the identifier.
        val mac = Licence.mac(a).ifEmpty { "pas encore connu — la télé doit être connectée à Internet" }
        val f = champ(a, 6)
        val d = AlertDialog.Builder(a)
            .setTitle("Code parental oublié")
            .setMessage((message?.let { "$it\n\n" } ?: "") +
                "Appelez votre revendeur et donnez-lui l'identifiant de cette télé :\n\n" +
                "$mac\n\n" +
                "Il vous donnera un code de secours de 6 chiffres (valable aujourd'hui).")
            .setView(cadre(a, f))
            .setPositiveButton("Valider", null)
            .setNegativeButton("Annuler") { _, _ -> annule() }
            .setOnCancelListener { annule() }
            .create()
        d.setOnShowListener {
            f.requestFocus()
            validerParLeClavier(f, d)
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { bouton ->
                val saisi = f.text.toString()
                // Only the length is checked here; the number input type keeps the field to
                // digits.
                if (saisi.length != 6) { f.error = "6 chiffres"; return@setOnClickListener }
                // The lockout is checked again before the network request, so a locked-out user
                // cannot keep trying recovery codes during the wait.
                if (Parental.attenteMs(a) > 0L) {
                    d.dismiss(); demander(a, "", ok, annule); return@setOnClickListener
                }
                // The button is disabled so that a second tap cannot start a second check. It is
                // never re-enabled, because this dialog is then either dismissed or replaced by a
                // fresh one.
                bouton.isEnabled = false
                a.lifecycleScope.launch {
                    // Licence.secoursParental runs on the IO dispatcher, and the rest of the
                    // coroutine goes back to lifecycleScope's main thread to touch the dialogs;
                    // the work is cancelled if the activity is destroyed.
                    val v = withContext(Dispatchers.IO) { Licence.secoursParental(a, saisi) }
                    // Back during the check has already called annule: the answer is dropped.
                    if (!d.isShowing) return@launch
                    d.dismiss()
                    if (v.bon) {
                        Log.i("evrorio-diag", "parental : code de secours accepté")
                        // An accepted recovery code only leads into creer. Setting the new code
                        // ends in ok, and cancelling it ends in annule.
                        creer(a, { cree -> if (cree) ok() else annule() },
                            "Code de secours accepté. Choisissez un nouveau code.")
                    } else {
                        Log.i("evrorio-diag", "parental : code de secours refusé — ${v.message}")
                        if (!v.reseau) Parental.echec(a)   // un essai grillé ; pas de réseau, pas d'essai
                        // If this failure started a lockout, the wait screen is shown; otherwise
                        // the recovery dialog reopens with the server's message above it.
                        if (Parental.attenteMs(a) > 0L) demander(a, "", ok, annule)
                        else secours(a, ok, annule, v.message)
                    }
                }
            }
        }
        d.show()
    }
}
