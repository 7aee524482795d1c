/*
 * Checks the server for a newer build and, when the user agrees, downloads the APK and hands it to
 * the system installer. chercher compares the announced code with the installed versionCode and
 * returns a Version only when it is higher. proposer shows the dialog whose positive button calls
 * installer, which runs telecharger on the IO dispatcher inside the activity's lifecycleScope and
 * then starts an ACTION_VIEW intent on a FileProvider URI. Download and installer failures end in
 * a log line or a toast.
 */
package tv.evrorio

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Mise à jour hors boutique : le serveur Evrorio annonce sa dernière version
 * (`/maj/derniere.json` : code, version, apk) ; l'APK est téléchargé dans le cache puis confié
 * à l'installateur du système.
 */
object MiseAJour {

    /** Autorité du FileProvider déclaré dans le manifeste (dossier `maj/` du cache). */
    private const val AUTORITE = "tv.evrorio.fichiers"

    /** Une version offerte : [code] (versionCode), [nom] (versionName), [apk] (adresse). */
    class Version(val code: Long, val nom: String, val apk: String)

    /**
     * Null when the package manager lookup throws; callers then fall back to BuildConfig values.
     */
    private fun paquet(ctx: Context): PackageInfo? =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0) } catch (_: Exception) { null }

    /** La version installée (versionName) que donne le gestionnaire de paquets. */
    fun versionInstallee(ctx: Context): String =
        paquet(ctx)?.versionName ?: BuildConfig.VERSION_NAME

    /**
     * La dernière version du serveur si elle est plus récente que celle installée, sinon null
     * (aussi en cas d'échec, et toujours pour une version de boutique).
     */
    fun chercher(ctx: Context): Version? {
        // A store build never looks for updates and never makes the request.
        if (BuildConfig.BOUTIQUE) return null
        return try {
            val j = JSONObject(Reseau.texte("${BuildConfig.EVRORIO_SERVEUR}/maj/derniere.json", 1, 10_000))
            // An empty version string falls back to the code as text, e.g. code 57 with no version
            // is shown as 57.
            val v = Version(j.getLong("code"), j.optString("version").ifEmpty { j.getLong("code").toString() },
                j.getString("apk"))
            // getLongVersionCode gives the installed versionCode as one Long, so it compares
            // directly with the announced code.
            val installe = paquet(ctx)?.let { PackageInfoCompat.getLongVersionCode(it) }
                ?: BuildConfig.VERSION_CODE.toLong()
            // An equal or older announced code gives null, so the dialog only appears for a
            // strictly newer build.
            v.takeIf { it.code > installe }
        } catch (e: Exception) {
            Log.w("evrorio-diag", "mise à jour : ${Reseau.motif(e)}")
            null
        }
    }

    /** Propose la version : « Installer » (qui a le focus) la télécharge et l'installe. */
    fun proposer(activite: AppCompatActivity, nouvelle: Version) {
        val d = AlertDialog.Builder(activite)
            .setTitle("Mise à jour disponible")
            .setMessage("La version ${nouvelle.nom} d'Evrorio est disponible " +
                "(version installée : ${versionInstallee(activite)}).")
            .setPositiveButton("Installer") { _, _ -> installer(activite, nouvelle) }
            .setNegativeButton("Plus tard", null)
            .show()
        // Called after show(), once the dialog's buttons exist; getButton is null-checked.
        d.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /** Télécharge l'APK hors du fil principal, puis ouvre l'installateur sur son URI de contenu. */
    private fun installer(a: AppCompatActivity, v: Version) {
        Toast.makeText(a, "Téléchargement de la version ${v.nom}…", Toast.LENGTH_SHORT).show()
        // lifecycleScope cancels the download if the activity is destroyed and resumes on the main
        // thread, where the toasts and startActivity run.
        a.lifecycleScope.launch {
            val fichier = try {
                withContext(Dispatchers.IO) { telecharger(a, v) }
            } catch (e: Exception) {
                Log.w("evrorio-diag", "mise à jour non téléchargée : ${Reseau.motif(e)}")
                Toast.makeText(a, "Téléchargement impossible : ${Reseau.motif(e)}", Toast.LENGTH_LONG).show()
                return@launch
            }
            // The cache file is private to the app, so it is shared through the FileProvider URI
            // with read permission granted by the intent flag.
            val uri = FileProvider.getUriForFile(a, AUTORITE, fichier)
            val intention = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                a.startActivity(intention)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(a, "Aucun installateur sur cet appareil.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** L'APK dans `cache/maj/`, écrit dans un .tmp puis renommé. */
    private fun telecharger(ctx: Context, v: Version): File {
        // The file is named after the version code, so each announced build gets its own file
        // name.
        val dossier = File(ctx.cacheDir, "maj").apply { mkdirs() }
        val fichier = File(dossier, "evrorio-${v.code}.apk")
        val tmp = File(dossier, "${fichier.name}.tmp")
        val con = URL(v.apk).openConnection() as HttpURLConnection
        con.connectTimeout = 20_000
        con.readTimeout = 30_000
        con.instanceFollowRedirects = true
        con.setRequestProperty("user-agent", Reseau.AGENT)
        try {
            val code = con.responseCode
            if (code !in 200..299) throw Reseau.Refus(code)
            // The body goes to the .tmp file first, so an interrupted download never leaves a
            // partial file under the final .apk name.
            con.inputStream.use { entree -> tmp.outputStream().use { entree.copyTo(it) } }
        } finally {
            con.disconnect()
        }
        // If the rename fails the .tmp is deleted and the IOException reaches installer, which
        // reports it by toast.
        if (!tmp.renameTo(fichier)) { tmp.delete(); throw IOException("renommage refusé") }
        return fichier
    }
}
