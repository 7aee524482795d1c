package tv.evrorio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

/** Invitation à devenir revendeur, par e-mail. */
object Revendeur {
    const val CONTACT = "contact@revendeur.example"

    fun montrer(a: Activity) {
        // SENDTO with a mailto address targets mail apps only.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$CONTACT"))
            .putExtra(Intent.EXTRA_SUBJECT, "Devenir revendeur Evrorio IPTV")
        // Le bouton « Écrire » n'apparaît que si une appli sait ouvrir le mail.
        val ecrire = mail.resolveActivity(a.packageManager) != null
        // Le focus va au bouton qui agit s'il existe, sinon à « Fermer ».
        val dlg = AlertDialog.Builder(a)
            .setTitle("Devenir revendeur Evrorio IPTV")
            .setMessage(
                "Vous voulez vendre l'application Evrorio IPTV et activer les télés " +
                "de vos clients ?\n\nÉcrivez à $CONTACT"
            )
            .setNegativeButton("Fermer", null)
        if (ecrire) {
            dlg.setPositiveButton("Écrire") { _, _ -> a.startActivity(mail) }
        }
        // Buttons exist only after show(). The positive button is focused only when ecrire holds,
        // whatever getButton returns.
        val d = dlg.show()
        (d.getButton(AlertDialog.BUTTON_POSITIVE)?.takeIf { ecrire } ?: d.getButton(AlertDialog.BUTTON_NEGATIVE))
            ?.requestFocus()
    }
}
