package tv.evrorio

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Reçoit un abonnement qu'un REVENDEUR nous envoie et l'ajoute comme compte.
 *
 * Consentement : l'abonnement entre sur PROPOSITION, jamais en silence,
 * et passe par le CODE PARENTAL s'il est posé.
 */
object EnvoiRevendeur {

	/** Propose l'envoi en attente, s'il y en a un ; <i>apresAjout</i> est
	 *  appelé une fois le compte ajouté. */
	fun proposer(a: Activity, apresAjout: () -> Unit) {
		// No pending transfer means no dialog.
		val envoi = Licence.envoiEnAttente(a) ?: return
		// No dialog is shown on an activity that is finishing.
		if (a.isFinishing) return
		val dialogue = AlertDialog.Builder(a)
			.setTitle("Un abonnement vous attend")
			.setMessage(
				"Votre revendeur" + (if (envoi.revendeur.isNotEmpty()) " « ${envoi.revendeur} »" else "") +
					" vous envoie un abonnement Wakanda IPTV (identifiant " +
					"${envoi.identifiant}).\n\nL'ajouter à cette télé ?"
			)
			.setPositiveButton("Ajouter") { _, _ ->
				val ajouter = { ajouter(a, envoi, apresAjout) }
				// The code is asked only when parental control is on and the activity is an
				// AppCompatActivity. Cancelling the code adds nothing and sends no answer.
				if (Parental.actif(a) && a is AppCompatActivity)
					DemandeCode.demander(
						a, "Ajouter un abonnement est protégé par le code parental.",
						ajouter, {}
					)
				else ajouter()
			}
			.setNegativeButton("Refuser") { _, _ -> repondre(a, envoi, false) }
			// Pas d'annulation : il faut choisir Ajouter ou Refuser.
			.setCancelable(false)
			.show()
		// Le foyer va d'emblée sur Ajouter.
		dialogue.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
	}

	/** Crée le compte Xtream, puis confirme l'envoi. */
	private fun ajouter(a: Activity, e: Licence.Envoi, apresAjout: () -> Unit) {
		Comptes.ajouter(a, Compte("evrorio-" + e.identifiant, "Wakanda IPTV", Genre.XTREAM, "https://service-tv.example", e.identifiant, e.motDePasse))
		// The account is added before the answer is sent, and apresAjout runs without waiting for
		// that answer.
		repondre(a, e, true)
		apresAjout()
	}

	/** Répond à l'envoi, ajouté ou refusé, hors du fil principal ; un échec
	 *  est seulement noté. */
	private fun repondre(a: Activity, e: Licence.Envoi, accepte: Boolean) {
		Thread {
			try {
				Licence.repondreEnvoi(a.applicationContext, e, accepte)
			} catch (x: Exception) {
				// Only the exception class name is recorded, and the answer is not retried here.
				Incidents.noter(a.applicationContext, "envoi_repondre", x.javaClass.simpleName)
			}
		}.start()
	}
}
