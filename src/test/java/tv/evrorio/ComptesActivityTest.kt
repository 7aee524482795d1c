/*
 * Drives ComptesActivity through Robolectric from end to end. It covers adding Xtream and M3U
 * subscriptions, switching or removing them behind the parental code, activation by code, offers
 * from the licence server, the daily update offer, and the startup purge of restored accounts with
 * incident reporting. Each test builds the screen with ecran and acts on views by id through
 * saisir, clic and texte. Because results arrive asynchronously, each test waits with attendre on
 * a polled condition. Dialogs are found by walking their view tree, and dialogue must be given the
 * previous dialog so that a chain of dialogs in one flow moves forward instead of returning the
 * same one again.
 */
package tv.evrorio

import tv.evrorio.Outils.horsLigne

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Dialog
import android.content.DialogInterface.*
import android.content.Intent
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.*
import tv.evrorio.Outils.attendre
import tv.evrorio.Outils.ctx
import tv.evrorio.stubs.*
import java.io.File
import java.io.IOException
import java.net.*
import java.util.concurrent.TimeUnit

/** L'écran des abonnements, ses dialogues du code parental et l'accueil qu'il ouvre. */
@RunWith(RobolectricTestRunner::class)
class ComptesActivityTest {

    /**
     * Whole days since the epoch in UTC, computed by integer division by 86,400,000 ms per day;
     * for example, 1,700,000,000,000 ms gives 19,675.
     */
    private val jour get() = System.currentTimeMillis() / 86_400_000L

    /**
     * Runs before every test, so every test starts after Bouchons.demarrer.
     */
    @Before
    fun bouchons() = Bouchons.demarrer()

    /** L'écran tel que le lanceur l'ouvre ; la mise à jour du jour est déjà proposée, sauf [maj]. */
    private fun ecran(maj: Boolean = false): ComptesActivity {
        // commit writes synchronously, so the stamp is already stored when the activity reads it
        // during creation.
        if (!maj) ctx.getSharedPreferences("maj", 0).edit().putLong("propose_le", jour).commit()
        // setup takes the activity through create, start and resume and makes it visible, so the
        // views exist and are attached before any click.
        return Robolectric.buildActivity(ComptesActivity::class.java).setup().get()
    }

    /**
     * These helpers look views up by id on every call. performClick runs the listener
     * synchronously on the test thread, and texte turns the CharSequence into a String so
     * assertEquals can compare it with string literals.
     */
    private fun ComptesActivity.saisir(id: Int, texte: String) = findViewById<EditText>(id).setText(texte)
    private fun ComptesActivity.clic(id: Int) = findViewById<View>(id).performClick()
    private fun ComptesActivity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * nextStartedActivity removes the intent it returns, so each launch can be read only once. For
     * example, a component named tv.evrorio.PrincipaleActivity is returned as PrincipaleActivity.
     */
    private fun ouvert(a: ComptesActivity): String {
        attendre("un écran ouvert") { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.component!!.className.substringAfterLast('.')
    }

    /**
     * findViewHolderForAdapterPosition gives null until the list has bound row i, so the helper
     * waits for the row before returning its view.
     */
    private fun case(a: ComptesActivity, i: Int): View {
        val l = a.findViewById<RecyclerView>(R.id.liste_comptes)
        attendre("la case $i") { l.findViewHolderForAdapterPosition(i) != null }
        return l.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The flow below is: an empty address is refused, a wrong password is refused, the right
     * password saves the account and opens the home screen, and then each home tile is checked.
     */
    @Test
    fun unAbonnementXtreamSeVerifieSEnregistreEtOuvreLAccueilEtSesTuiles() {
        val a = ecran()
        a.clic(R.id.b_ajouter)
        a.clic(R.id.b_enregistrer)
        // This refusal comes without any server round trip, so it is asserted at once, with no
        // wait.
        assertEquals("L'adresse du serveur est nécessaire.", a.texte(R.id.message))
        // Sans schéma, avec un port : http.
        val sansSchema = Bouchons.adresseHttp.removePrefix("http://")
        // removePrefix strips only the leading scheme and leaves the host and port as typed.
        a.saisir(R.id.c_serveur, sansSchema)
        a.saisir(R.id.c_utilisateur, "alice")
        a.saisir(R.id.c_motdepasse, "lune")
        a.clic(R.id.b_enregistrer)
        // The password check goes through the server, so the refusal message is polled for.
        attendre("le refus") { a.texte(R.id.message) == "Identifiants refusés." }
        a.saisir(R.id.c_motdepasse, "soleil")
        a.clic(R.id.b_enregistrer)
        assertEquals("PrincipaleActivity", ouvert(a))
        // The stored serveur has the http scheme added back, while nom keeps the address exactly
        // as it was typed.
        assertEquals(Bouchons.adresseHttp to sansSchema, Comptes.actif(ctx)!!.let { it.serveur to it.nom })
        // A successful save hides the form.
        assertEquals(View.GONE, a.findViewById<View>(R.id.formulaire).visibility)

        // Les tuiles de l'accueil ; chacune ouvre son écran ou son dialogue.
        val p = Robolectric.buildActivity(PrincipaleActivity::class.java).setup().get()
        // The first tile is read only once its subtitle counts the six live channels of the
        // account.
        attendre("les chaînes") { tuiles(p).first().first == "Chaînes : 6 en direct" }
        // Each click either starts an activity or shows a dialog. An activity is described by its
        // class name and its "quoi" or "rubrique" extra, or an empty string if it has neither. A
        // dialog is described by the first line of its visible text.
        val ouverts = tuiles(p).map { (t, v) ->
            v.performClick()
            "$t → " + (shadowOf(p).nextStartedActivity?.let {
                it.component!!.className.substringAfterLast('.') + " " + (it.getStringExtra("quoi") ?: it.getStringExtra("rubrique") ?: "")
            } ?: dialogue().texte.lines().first())
        }
        assertEquals(listOf("Chaînes : 6 en direct → DirectActivity ", "Films : à la demande → CatalogueActivity films",
            "Séries : titres → CatalogueActivity series", "Favoris : 0 marquées → DirectActivity favoris",
            "Paramètres : flux, affichage → ReglagesActivity ", "Compte : $sansSchema → ComptesActivity ",
            "Activation : licence inactive → LicenceActivity ", "Revendeur : devenir revendeur → Devenir revendeur Evrorio IPTV"), ouverts)
    }

    @Test
    fun uneListeM3uSeLitEtSEnregistre_uneListeVideEstRefusee() {
        val a = ecran()
        a.clic(R.id.b_ajouter)
        a.clic(R.id.b_m3u)
        // This playlist has no entries, so saving is refused with the message checked below.
        a.saisir(R.id.c_serveur, "${Bouchons.adresseHttp}/vide.m3u")
        a.clic(R.id.b_enregistrer)
        attendre("le refus") { a.texte(R.id.message) == "Cette playlist ne contient aucune entrée." }
        // Sans schéma, un port puis un chemin : http.
        a.saisir(R.id.c_serveur, "${Bouchons.adresseHttp.removePrefix("http://")}/get.php?username=alice&password=soleil&type=m3u_plus")
        a.clic(R.id.b_enregistrer)
        assertEquals("PrincipaleActivity", ouvert(a))
        // The saved account becomes the active one.
        val c = Comptes.actif(ctx)!!
        assertTrue(c.serveur, c.serveur.startsWith(Bouchons.adresseHttp))
        // 6 directs, 4 films et 9 épisodes.
        assertEquals(Genre.M3U to 19, c.genre to Source.entreesM3u(c))
    }

    @Test
    fun passerSurUnAutreAbonnementOuLeRetirerDemandeLeCodeParental() {
        // Comptes.ajouter makes each added account active, so after these two lines a1-deux is
        // active, while a1-un stays first in the list.
        Comptes.ajouter(ctx, Compte("a1-un", "Premier", Genre.XTREAM, Bouchons.adresseHttp, "alice", "soleil"))
        Comptes.ajouter(ctx, Compte("a1-deux", "Second", Genre.XTREAM, Bouchons.adresseHttp, "chloe", "etoile"))
        Parental.activer(ctx, "1234")
        val a = ecran()
        // Row 0 is the first account added, not the active one.
        assertEquals("Premier", case(a, 0).findViewById<TextView>(R.id.nom).text.toString())
        // Rester sur l'abonnement actif ne demande rien.
        case(a, 1).performClick()
        // Row 1 holds the active account, so tapping it opens the home screen without asking for
        // the code.
        assertEquals("PrincipaleActivity", ouvert(a))
        case(a, 0).performClick()
        // Tapping a different account raises the parental code dialog instead.
        var d = dialogue()
        assertTrue(d.texte.contains("Changer d'abonnement est protégé par le code parental."))
        d.saisir("1234")
        // The active account changes only once the right code has been entered.
        assertEquals("a1-un", Comptes.actif(ctx)!!.id)
        assertEquals("PrincipaleActivity", ouvert(a))
        // Retirer.
        case(a, 1).findViewById<Button>(R.id.b_retirer).performClick()
        // Passing d makes the wait skip the earlier dialog, which may still be the latest one for
        // a moment.
        d = dialogue(d)
        d.saisir("1234")
        assertEquals(listOf("a1-un"), Comptes.tous(ctx).map { it.id })
        // The list on screen is refreshed as well as the stored accounts.
        assertEquals(1, a.findViewById<RecyclerView>(R.id.liste_comptes).adapter!!.itemCount)
    }

    @Test
    fun lActivationParCodeAjouteLAbonnementLieParLePanneau_unCodeExpireLeDit() {
        val a = ecran()
        a.clic(R.id.b_activer)
        // The activation code is exactly six digits.
        attendre("le code") { a.texte(R.id.a_code).matches(Regex("\\d{6}")) }
        assertEquals("Valable encore 15 min", a.texte(R.id.a_minuteur))
        // lier links the displayed code to a username and password and returns true when the link
        // succeeds.
        assertTrue(PanneauActivation.lier(a.texte(R.id.a_code), "wak5", "mdp5"))
        // This moves the main looper 5 s forward in virtual time, so the work the screen has
        // scheduled there runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals("PrincipaleActivity", ouvert(a))
        assertEquals("Abonnement reçu ! Ouverture…", a.texte(R.id.a_etat))
        // The account id is "evrorio-" followed by the username.
        assertEquals(listOf("evrorio-wak5", "wak5", "mdp5"), Comptes.actif(ctx)!!.let { listOf(it.id, it.utilisateur, it.motDePasse) })
        // A lifetime of zero makes the next code expire at once. The finally block restores 900 s,
        // which matches the 15 min shown above, because this value is shared by every test.
        PanneauActivation.vieSecondes = 0
        try {
            a.clic(R.id.b_activer)
            attendre("l'expiration") { a.texte(R.id.a_etat) == "Code expiré. Appuyez de nouveau sur « Activer par code »." }
        } finally {
            PanneauActivation.vieSecondes = 900
        }
    }

    @Test
    fun lInvitationRevendeurSAffiche_sansMessageriePasDeBoutonEcrire() {
        val a = ecran()
        a.clic(R.id.b_revendeur)
        val d = dialogue()
        // The reseller invitation shows the Revendeur.CONTACT address.
        assertTrue(d.texte.contains("Écrivez à ${Revendeur.CONTACT}"))
        // With no app to write with, the write button is hidden, not just disabled.
        assertEquals(View.GONE, d.bouton(BUTTON_POSITIVE).visibility)
    }

    @Test
    fun laConfidentialiteOuvreSaPage_sansNavigateurElleMontreLAdresse() {
        val a = ecran()
        a.clic(R.id.b_confidentialite)
        var d = dialogue()
        // The neutral button opens the privacy page.
        d.bouton(BUTTON_NEUTRAL).performClick()
        Outils.tourner()
        // The first try opens the page as a view intent on Confidentialite.ADRESSE.
        assertEquals(Confidentialite.ADRESSE, shadowOf(a).nextStartedActivity.dataString)
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
        // nothing resolves, which acts like a device with no browser.
        shadowOf(a.application).checkActivities(true)
        a.clic(R.id.b_confidentialite)
        d = dialogue(d)
        d.bouton(BUTTON_NEUTRAL).performClick()
        // The fallback is a third dialog, which shows the address as text instead.
        val repli = dialogue(d).texte
        assertTrue("Pas de navigateur" in repli && "Ouvrez cette adresse sur votre téléphone :\n${Confidentialite.ADRESSE}" in repli)
    }

    @Test
    fun lEssaiMontreLIdentifiantTv_lOffreDuRevendeurSAccepteAvecLeCodeOuSeRefuse() {
        Parental.activer(ctx, "1234")
        // envoyer queues an offer from a reseller named in the last argument. Its return value is
        // the key under which ServeurLicence.reponses later records whether the offer was
        // accepted.
        val accepte = ServeurLicence.envoyer("wak8", "mdp8", "Lune")
        val a = ecran()
        // The pending offer is shown at startup without any tap.
        var d = dialogue()
        // The MAC is six two-digit uppercase hex groups separated by colons, such as
        // 0A:1B:2C:3D:4E:5F.
        assertTrue(a.texte(R.id.t_mac).matches(Regex("ID de cette télé \\(MAC\\) : ([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertTrue(d.texte.contains("Votre revendeur « Lune » vous envoie un abonnement Wakanda IPTV (identifiant wak8)."))
        d.bouton(BUTTON_POSITIVE).performClick()
        // Because the parental code is active, accepting asks for the code before the account is
        // added.
        d = dialogue(d)
        d.saisir("1234")
        // reponses holds true only after the acceptance has reached the server.
        attendre("la réponse") { ServeurLicence.reponses[accepte] == true }
        assertEquals("evrorio-wak8" to "mdp8", Comptes.actif(ctx)!!.let { it.id to it.motDePasse })
        assertEquals("PrincipaleActivity", ouvert(a))

        // The second offer carries no reseller name.
        val refuse = ServeurLicence.envoyer("wak8b", "mdp")
        // A fresh screen picks up the new offer; passing d keeps the wait from returning the old
        // dialog.
        ecran()
        d = dialogue(d)
        // Declining asks for no code and is reported as false.
        d.bouton(BUTTON_NEGATIVE).performClick()
        attendre("le refus") { ServeurLicence.reponses[refuse] == false }
        // A declined offer adds no account.
        assertEquals(listOf("evrorio-wak8"), Comptes.tous(ctx).map { it.id })
    }

    @Test
    fun uneMiseAJourSeProposeUneFoisParJourEtSeTelecharge() {
        val a = ecran(maj = true)
        val d = dialogue()
        assertTrue(d.texte.contains("La version 0.3.56 d'Evrorio est disponible (version installée : 0.3.55)."))
        // Showing the offer stamps today's day, which is what stops it from being offered twice in
        // one day.
        assertEquals(jour, ctx.getSharedPreferences("maj", 0).getLong("propose_le", 0))
        d.bouton(BUTTON_POSITIVE).performClick()
        // The download is asynchronous, so the test waits for the installer intent.
        attendre("l'installateur") { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", i.action to i.type)
        // The downloaded file is stored under maj in the cache directory and must be
        // byte-identical to the file served.
        assertTrue(File("stubs/donnees/evrorio.apk").readBytes().contentEquals(File(ctx.cacheDir, "maj/evrorio-56.apk").readBytes()))
    }

    @Test
    fun auDemarrageLesComptesRestauresSontPurgesEtLesIncidentsSignales() {
        // The restored account names a different device, so it counts as coming from elsewhere.
        // The local account has no device, so it is kept.
        val restaure = Compte("r1", "Restauré", Genre.XTREAM, "https://loin.example", "u", "p", "autre-appareil")
        val local = Compte("l1", "Local", Genre.M3U, "https://pres.example/liste.m3u")
        // Writing to the preferences directly skips Comptes, so the purge must happen when the
        // screen starts. "actif" points at the account that will be purged.
        ctx.getSharedPreferences("comptes", 0).edit().putString("actif", "r1")
            .putString("liste", JSONArray().put(restaure.versJson()).put(local.versJson()).toString()).commit()
        // The trace's first frame names the blocked method, and that Class.method appears in the
        // incident's "quoi" below.
        val trace = "\"main\" prio=5 tid=1 Blocked\n  at tv.evrorio.LecteurActivity.ouvrir(Lecteur.kt:12)\n\n"
        // This adds an ANR record to the process exit history that ActivityManager reports.
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(System.currentTimeMillis()).setTraceInputStream(trace.byteInputStream()).build())
        val avant = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is cleared so that the !! below proves the screen installs its own
        // handler. The finally block puts back the previous one.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            ecran()
            assertEquals(listOf("l1"), Comptes.tous(ctx).map { it.id })
            // "actif" is removed because it pointed at the purged account.
            assertEquals(null, ctx.getSharedPreferences("comptes", 0).getString("actif", null))
            // detail returns the "detail" of the first received incident whose "quoi" matches, or
            // null. It searches a copy of recus taken with toList.
            fun detail(quoi: String) = ServeurIncidents.recus.toList().firstOrNull { it.optString("quoi") == quoi }?.optString("detail")
            attendre("les incidents") { detail("compte restaure d'un autre appareil") != null && detail("blocage anr LecteurActivity.ouvrir") != null }
            // The summary gives the number of discarded accounts, a count per genre, and their
            // hosts.
            assertEquals("1 ecarte(s) : xtream=1 m3u=0 hotes=loin.example", detail("compte restaure d'un autre appareil"))
            // Le filet : une erreur non attrapée part aussitôt.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("panne d'essai"))
            attendre("la fermeture brutale") { detail("fermeture brutale IllegalStateException")?.contains("panne d'essai") == true }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(avant)
        }
    }

    // ——— H : les dialogues du code parental ———

    @Test
    fun leBonCodeOuvre_lesCodesFauxSeDecomptentPuisBloquent() {
        // With a parental code set, opening the add form asks for the code, while closing it does
        // not.
        Parental.activer(ctx, "1234")
        val a = ecran()
        val formulaire = a.findViewById<View>(R.id.formulaire)
        a.clic(R.id.b_ajouter)
        var d = dialogue()
        d.saisir("1234")
        assertEquals(View.VISIBLE, formulaire.visibility)
        a.clic(R.id.b_ajouter)   // refermer ne demande rien
        a.clic(R.id.b_ajouter)
        d = dialogue(d)
        // Five wrong tries are allowed: the first four report 4, 3, 2 and then 1 remaining, and
        // the fifth locks entry for one minute.
        for (reste in 4 downTo 1) {
            d.saisir("0000")
            d = dialogue(d)
            assertTrue(d.texte.contains("Code faux — encore $reste essai(s)."))
        }
        d.saisir("0000")
        d = dialogue(d)
        assertTrue(d.texte.contains("Trop d'essais. Réessayez dans 1 minute."))
        // The form stays closed after the lockout.
        assertEquals(View.GONE, formulaire.visibility)
    }

    @Test
    fun unNouveauCodeSeTapeDeuxFois_unEcartFaitRecommencer() {
        val a = ecran()
        var cree: Boolean? = null
        // The callback receives the outcome, and cree stays null until it is called.
        DemandeCode.creer(a, { cree = it })
        var d = dialogue()
        d.saisir("12")
        // A two-digit entry gets a field error and keeps the same dialog, so the next entry reuses
        // d.
        assertEquals("4 chiffres", d.champ.error)
        d.saisir("1234")
        // A valid first entry opens a second dialog that asks for the code again.
        d = dialogue(d)
        assertTrue(d.texte.contains("Retapez le code"))
        d.saisir("9999")
        d = dialogue(d)
        // If the two entries differ, the process starts over from the first entry.
        assertTrue(d.texte.contains("Les deux codes ne sont pas les mêmes. Recommencez."))
        d.saisir("4321")
        d = dialogue(d)
        d.saisir("4321")
        assertEquals(true, cree)
        // The new code replaces the old one, and verifier accepts it as BON.
        assertEquals(Parental.Verdict.BON, Parental.verifier(ctx, "4321"))
    }

    @Test
    fun unCodeDeSecoursRefuseCompteUnEssai_unePanneReseauNon() {
        Parental.activer(ctx, "1234")
        val a = ecran()
        // The dialog text embeds the MAC, so the test waits until it is known.
        attendre("l'identifiant TV") { Licence.mac(ctx).isNotEmpty() }
        a.clic(R.id.b_ajouter)
        var d = dialogue()
        // The neutral button switches to the backup code, which is checked by the server and needs
        // six digits.
        d.bouton(BUTTON_NEUTRAL).performClick()
        d = dialogue(d)
        assertTrue(d.texte.contains("donnez-lui l'identifiant de cette télé :\n\n${Licence.mac(ctx)}"))
        d.saisir("12")
        assertEquals("6 chiffres", d.champ.error)
        d.saisir("123456")
        d = dialogue(d)
        assertTrue(d.texte.contains("Code de secours refusé."))
        // A refused backup code uses up one of the five tries.
        assertEquals(4, Parental.essaisRestants(ctx))
        // horsLigne runs the block with the network cut. A failure to connect leaves the count at
        // 4.
        d = horsLigne { d.saisir("654321"); dialogue(d) }
        assertTrue(d.texte.contains("Pas de connexion au serveur : il faut Internet pour ce code de secours."))
        assertEquals(4, Parental.essaisRestants(ctx))
        // Retour pendant la vérification : la réponse qui arrive ensuite n'ouvre ni ne compte plus rien.
        ServeurLicence.retardMs = 1500
        try {
            d.saisir("123456")
            d.cancel()
            val fin = System.currentTimeMillis() + 3000
            attendre("la réponse tardive") { System.currentTimeMillis() > fin }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertEquals(4, Parental.essaisRestants(ctx))
        } finally { ServeurLicence.retardMs = 0 }
    }

    // ——— Dialogues, tuiles, réseau coupé ———

    private fun dialogue(avant: Dialog? = null): Dialog {
        // The test compares dialogs by identity, so a dialog that is still showing but equals
        // avant is skipped.
        attendre("un dialogue") { ShadowDialog.getLatestDialog()?.let { it !== avant && it.isShowing } == true }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * This collects visible text depth first, one line per TextView, and skips hidden subtrees.
     * EditText is tested before TextView because it is a subclass; button labels are included
     * because buttons are TextViews too.
     */
    private fun textes(v: View): String = when {
        v.visibility != View.VISIBLE || v is EditText -> ""
        v is TextView -> "${v.text}\n"
        v is ViewGroup -> (0 until v.childCount).joinToString("") { textes(v.getChildAt(it)) }
        else -> ""
    }

    private val Dialog.texte get() = textes(window!!.decorView)

    /**
     * This accepts both the AppCompat and the framework AlertDialog, and any other kind of dialog
     * throws ClassCastException.
     */
    private fun Dialog.bouton(b: Int): Button = (this as? AlertDialog)?.getButton(b) ?: (this as android.app.AlertDialog).getButton(b)

    /**
     * This returns the first EditText in depth-first order, whether or not it is visible.
     */
    private fun champ(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { champ(g.getChildAt(it)) } }

    private val Dialog.champ get() = champ(window!!.decorView)!!

    /**
     * The code is set first, because pressing the positive button is what makes the dialog read
     * and check the field.
     */
    private fun Dialog.saisir(code: String) {
        champ.setText(code)
        bouton(BUTTON_POSITIVE).performClick()
    }

    /** Les tuiles de l'accueil, « nom : sous-titre », liées par l'adaptateur de la grille. */
    @Suppress("UNCHECKED_CAST")
    private fun tuiles(p: PrincipaleActivity): List<Pair<String, View>> {
        // The home screen's tiles are the items of this RecyclerView's adapter.
        val g = p.findViewById<RecyclerView>(R.id.liste_chaines)
        val ad = g.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh view holder is created and bound for each position, so every tile is produced
        // even if it is off screen. The clicks in the test rely on each listener being set during
        // create or bind.
        return (0 until ad.itemCount).map { i ->
            val v = ad.createViewHolder(g, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
            "${v.findViewById<TextView>(R.id.nom).text} : ${v.findViewById<TextView>(R.id.sous).text}" to v
        }
    }

}
