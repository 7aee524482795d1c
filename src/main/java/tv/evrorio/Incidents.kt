package tv.evrorio

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.util.Locale

/**
 * Filet d'erreurs anonyme : signale les incidents au serveur, pour un court envoi
 * réseau par incident et rien à l'écran.
 */
object Incidents {
    /**
     * Trimming the slash keeps the joined "/incident.json" path from doubling it.
     */
    private val SERVEUR = "https://incidents.example".trimEnd('/')

    /** Écran en cours, joint à chaque incident. */
    @Volatile
    var ecran: String = "demarrage"

    /**
     * Guarded by its own lock in noter, since the crash net and the exit-reading thread can both
     * call it.
     */
    private val vus = HashSet<String>()

    private fun version(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: PackageManager.NameNotFoundException) {
        ""
    }

    /** Signale un incident, une seule fois par session. */
    fun noter(ctx: Context, quoi: String, detail: String = "") {
        // Dédoublonnage en mémoire seulement : les doublons cherchés sont ceux d'une
        // session.
        // Clé réduite aux lettres minuscules, 60 au plus.
        val cle = quoi.lowercase(Locale.ROOT).filter { it in 'a'..'z' }.take(60)
        // An empty key (a quoi with no letters) is dropped. A key already seen is also dropped, so
        // "erreur 1" and "erreur 2" both reduce to "erreur" and only the first is sent.
        synchronized(vus) {
            if (cle.isEmpty() || !vus.add(cle)) return
        }
        val charge = JSONObject().apply {
            put("plateforme", "android")
            put("version", version(ctx))
            put("quoi", quoi)
            // An empty detail falls back to quoi, capped at 500 characters.
            put("detail", detail.ifEmpty { quoi }.take(500))
            put("ecran", ecran)
        }
        // Sent off the caller's thread with every failure swallowed, so reporting never throws
        // into the caller.
        Thread {
            try {
                Reseau.poste("$SERVEUR/incident.json", charge.toString(), 1)
            } catch (_: Exception) {
            }
        }.start()
    }

    /** Attrape ce qui n'est pas attrapé : sans cela, une fermeture brutale n'est pas signalée. */
    fun poserFilet(ctx: Context) {
        // Kept so it still runs afterwards and the process ends as it would without the net.
        val precedent = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { fil, erreur ->
            // Isolé : une erreur DANS le filet ne doit pas cacher l'erreur d'origine,
            // ni bloquer la suite (redonner la main au gestionnaire par défaut).
            try {
                // Le premier cadre de la pile qui soit à nous : c'est lui qu'il faut
                // corriger.
                val cadre = erreur.stackTrace.firstOrNull { it.className.startsWith("tv.evrorio") }
                val quoi = "fermeture brutale " + erreur.javaClass.simpleName
                val detail = buildString {
                    append(erreur.javaClass.name)
                    erreur.message?.let { append(" : ").append(it.take(200)) }
                    cadre?.let {
                        append("  (").append(it.className.substringAfterLast('.'))
                        append('.').append(it.methodName).append(':').append(it.lineNumber)
                        append(')')
                    }
                }
                // Bypasses noter's deduplication, so every fatal error is sent, and waited on
                // briefly before the process dies.
                envoyerMaintenant(ctx, quoi, detail)
            } catch (_: Throwable) {
            }
            // Runs even when reporting failed; null if no handler was set before.
            precedent?.uncaughtException(fil, erreur)
        }
    }

    /**
     * Les sorties PRÉCÉDENTES du processus, lues dans l'historique du système
     * (API 30 et plus).
     *
     * Une fermeture par manque de mémoire ou une mort native ne passe pas par le filet
     * d'erreurs ; le système, lui, les consigne.
     *
     * Un horodatage enregistré refuse le doublon d'une session sur l'autre. Les blocages
     * (ANR) demandent la trace, lue à part.
     */
    fun signalerSortiesPrecedentes(ctx: Context) {
        // getHistoricalProcessExitReasons only exists from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        Thread {
            try {
                val gestionnaire = ctx.getSystemService(ActivityManager::class.java) ?: return@Thread
                val repere = ctx.getSharedPreferences("incidents", Context.MODE_PRIVATE)
                // 0 on first run, so every returned exit counts as new.
                val vuJusquici = repere.getLong("sortie_vue", 0L)
                // A null package means this app, pid 0 means every process, and at most 10 recent
                // exits are returned.
                val nouvelles = gestionnaire.getHistoricalProcessExitReasons(null, 0, 10)
                    .filter { it.timestamp > vuJusquici }
                    .sortedBy { it.timestamp }
                    // Le bilan dit ce qui a été lu, raisons comprises.
                    .also { liste ->
                        Log.i(
                            "evrorio-diag",
                            "sorties lues : ${liste.size} ${liste.joinToString(",") { it.reason.toString() }}",
                        )
                    }
                // Seules certaines raisons de sortie sont signalées ; les autres sont
                // écartées.
                for (sortie in nouvelles) {
                    val quoi = when (sortie.reason) {
                        ApplicationExitInfo.REASON_ANR -> "blocage anr"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "manque de memoire"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "fermeture native"
                        else -> null
                    } ?: continue
                    // Un blocage se juge sur les cadres qui bloquaient le fil principal
                    // au moment du gel : la trace est lue pour les retrouver.
                    val piles = if (sortie.reason == ApplicationExitInfo.REASON_ANR) {
                        // A missing or unreadable trace still reports the exit, just without a
                        // frame.
                        try {
                            sortie.traceInputStream?.bufferedReader()?.use { it.readText() }
                        } catch (_: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                    val cadre = piles?.let { cadreEvrorio(it) }
                    // The frame gives each frozen method its own deduplication key, e.g. "blocage
                    // anr Lecteur.ouvrir" becomes "blocageanrlecteurouvrir".
                    val quoiComplet = quoi + (cadre?.let { " $it" }.orEmpty())
                    val detail = listOfNotNull(
                        quoi, sortie.description,
                        cadre?.let { "à $it" },
                        "pss=${sortie.pss / 1024} Mo",
                    ).joinToString(" · ")
                    noter(ctx, quoiComplet, detail)
                    Log.i("evrorio-diag", "sortie précédente : $quoiComplet")
                }
                // Le repère n'avance qu'après le traitement de tout le lot.
                nouvelles.maxOfOrNull { it.timestamp }?.let {
                    repere.edit().putLong("sortie_vue", it).apply()
                }
            } catch (e: Exception) {
                // The mark is left unmoved here, so the same exits are read again on the next
                // launch.
                Log.i("evrorio-diag", "sorties précédentes illisibles : ${e.javaClass.simpleName}")
            }
        }.start()
    }

    /**
     * Le cadre qui bloquait le fil principal, s'il s'agit de code à nous.
     *
     * Cherche, dans le bloc du fil « main », le premier cadre de tv.evrorio et le rend
     * sous la forme classe.méthode.
     */
    fun cadreEvrorio(pile: String): String? {
        // MULTILINE : un ^ ordinaire n'existe qu'au début du lot entier.
        val debut = Regex("(?m)^\"main\" ").find(pile)?.range?.first ?: return null
        val apres = pile.substring(debut)
        val fin = apres.indexOf("\n\n")
        // The main thread's block ends at the first blank line, or runs to the end of the text if
        // there is none.
        val bloc = if (fin > 0) apres.substring(0, fin) else apres
        // Example: "at tv.evrorio.Lecteur$1.run(" gives "Lecteur.run". The method group also accepts
        // "<init>".
        val trouve = Regex("at tv\\.evrorio\\.([A-Za-z0-9_$]+)\\.([A-Za-z0-9_$<>]+)\\(")
            .find(bloc) ?: return null
        return trouve.groupValues[1].substringBefore('$') +
            "." + trouve.groupValues[2].substringBefore('$')
    }

    /** Envoie l'incident tout de suite, en attendant au plus deux secondes. */
    private fun envoyerMaintenant(ctx: Context, quoi: String, detail: String) {
        val charge = JSONObject().apply {
            put("plateforme", "android")
            put("version", version(ctx))
            put("quoi", quoi)
            put("detail", detail.take(500))
            put("ecran", ecran)
        }
        val fil = Thread {
            try {
                Reseau.poste("$SERVEUR/incident.json", charge.toString(), 1, 4000)
            } catch (_: Exception) {
            }
        }
        fil.start()
        // Pas plus de deux secondes : rendre la main au gestionnaire par défaut ne doit
        // pas attendre indéfiniment un serveur en panne.
        try {
            // The send may still be in flight after the wait; the handler goes on regardless.
            fil.join(2000)
        } catch (_: InterruptedException) {
        }
    }
}
