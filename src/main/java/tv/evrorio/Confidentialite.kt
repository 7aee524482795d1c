package tv.evrorio

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Politique de confidentialité : ce qui reste sur l'appareil, et ce que nos serveurs reçoivent. */
object Confidentialite {

    /** Page d'information complète. */
    const val ADRESSE = "https://appli-tv.example/confidentialite"

    /**
     * Clicking the neutral button dismisses this dialog before ouvrir runs, so the fallback dialog
     * replaces it instead of stacking on top.
     */
    fun montrer(activite: Activity) {
        val message = "Votre abonnement (serveur, identifiant, mot de passe), vos favoris et " +
            "vos réglages restent dans cet appareil.\n\n" +
            "Nos serveurs reçoivent seulement : l'identifiant d'abonnement et celui de l'appareil " +
            "(pour vérifier l'abonnement et la licence), et les rapports de plantage (version, " +
            "écran, erreur — sans identifiant ni adresse de flux). Rien n'est vendu ni partagé " +
            "avec des tiers.\n\n" +
            "Politique complète et suppression de vos données :\n$ADRESSE"

        // Le focus est donné au bouton « Fermer » pour qu'il soit atteignable à la télécommande.
        val btn = AlertDialog.Builder(activite)
            .setTitle("Confidentialité")
            .setMessage(message)
            .setPositiveButton("Fermer", null)
            .setNeutralButton("Ouvrir la page") { _, _ -> ouvrir(activite) }
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
        // The safe call leaves focus unchanged if no positive button is returned.
        btn?.requestFocus()
    }

    /** Sans navigateur sur l'appareil, on affiche l'adresse au lieu de planter. */
    private fun ouvrir(activite: Activity) {
        // Only a missing handler for ACTION_VIEW is caught, and any other launch error still
        // propagates.
        try {
            activite.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ADRESSE)))
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(activite).setTitle("Pas de navigateur sur cet appareil")
                .setMessage("Ouvrez cette adresse sur votre téléphone :\n$ADRESSE")
                .setPositiveButton("Fermer", null).show()
        }
    }
}
