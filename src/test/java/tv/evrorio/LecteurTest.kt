/*
 * Drives the player activity with remote-control key events against the stub panel's streams and
 * checks the banner text, the Session rank, stored preferences and dialogs. Before each test the
 * stubs start and a fake H.264 decoder is registered in Robolectric's codec list. After each test
 * the activity is torn down, and the test waits until a player connection can be opened and closed
 * again. Each test first primes Session through ouvrir, then sends keys through dispatchKeyEvent
 * and moves the paused main-looper clock with avancer, or waits on real time with attendre.
 */
package tv.evrorio

import android.app.Dialog
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import tv.evrorio.Outils.attendre
import tv.evrorio.Outils.ctx
import tv.evrorio.stubs.Bouchons
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Le lecteur, ouvert comme la liste des directs ou le catalogue l'ouvrent, mené à la
 * télécommande sur les flux du panneau bouchon. Les décodeurs sont ceux d'un appareil qui lit
 * le H.264 ; le son MP2 n'a de décodeur que là où le choix des langues le demande.
 */
@RunWith(RobolectricTestRunner::class)
class LecteurTest {

    /**
     * Null until ouvrir builds the activity, so a, lecteur and bandeau all throw if a test reads
     * them first.
     */
    private var ecran: ActivityController<LecteurActivity>? = null
    private val a get() = ecran!!.get()
    /**
     * This can be null: a locked channel builds no player until the code is entered.
     */
    private val lecteur get() = a.findViewById<PlayerView>(R.id.lecteur).player
    /**
     * Re-read on every access, so each assertion sees the banner as it is at that moment.
     */
    private val bandeau get() = a.findViewById<TextView>(R.id.bandeau).text.toString()

    @Before
    fun avant() {
        Bouchons.demarrer()
        // MediaCodecUtil caches decoder lists per MIME type, so without this a list from an
        // earlier test could hide the codecs registered below.
        MediaCodecUtil.clearDecoderInfoCache()
        // Baseline, Main and High, each at level 5.1, so the stub streams pass the player's
        // capability checks.
        val niveaux = intArrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
            .map { p -> CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel51 } }
        // The copying callback puts each input buffer into the output buffer, so frames pass
        // through unchanged.
        decodeur("video/avc", niveaux.toTypedArray(), intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) { e, s -> s.put(e) }
    }

    @After
    fun apres() {
        // Skipped when the test already destroyed the activity, so the controller is never asked
        // to destroy it twice.
        ecran?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Aucune connexion d'un lecteur ne doit rester ouverte : le suivant l'attendrait au guichet.
        val guichet = CountDownLatch(1)
        // A daemon thread does the open and close, so a blocked open cannot keep the JVM alive.
        // The latch drops to zero only once both calls have returned.
        Thread { UneConnexion.nouveauLecteur().let { UneConnexion.avantOuverture(it); UneConnexion.apresFermeture(it) }; guichet.countDown() }
            .apply { isDaemon = true }.start()
        // The main thread polls the latch instead of awaiting it, so the wait stays bounded.
        attendre("les connexions fermées") { guichet.count == 0L }
    }

    /** Un décodeur tel que le système le déclare, qui recopie ce qu'on lui donne. */
    private fun decodeur(mime: String, niveaux: Array<CodecProfileLevel>, couleurs: IntArray?, traiter: (java.nio.ByteBuffer, java.nio.ByteBuffer) -> Unit) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val capacites = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).setProfileLevels(niveaux)
        // Only video codecs get colour formats, which is why only they get a 1920×1080 size. Audio
        // decoders pass null and keep the bare MIME format.
        couleurs?.let { capacites.setColorFormats(it); format.setInteger(MediaFormat.KEY_WIDTH, 1920); format.setInteger(MediaFormat.KEY_HEIGHT, 1080) }
        // The same "essai.<mime>" name must appear in the codec list and in the decoder shadow, or
        // the listed codec could not be created.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("essai.$mime").setIsEncoder(false).setCapabilities(capacites.build()).build())
        // Input and output buffers of 200 000 bytes each; traiter receives (input, output) for
        // every buffer queued.
        ShadowMediaCodec.addDecoder("essai.$mime", ShadowMediaCodec.CodecConfig(200_000, 200_000, traiter))
    }

    /** La liste et le rang passés au lecteur, puis l'Intent de la liste des directs ou du catalogue. */
    private fun ouvrir(liste: List<Chaine>, rang: Int, suite: Boolean = false): LecteurActivity {
        // The Intent carries no extras, so the list, rank and suite flag reach the activity only
        // through Session. It must therefore be prepared before setup.
        Session.preparer(liste, rang, suite)
        // setup runs create, start and resume, so the activity is live and has already started its
        // channel when this returns.
        ecran = Robolectric.buildActivity(LecteurActivity::class.java, Intent(ctx, LecteurActivity::class.java)).setup()
        return a
    }

    private fun directs(compte: Compte = Outils.compte()) = Xtream.chaines(compte)

    private fun touche(code: Int) {
        // A down with no repeat followed at once by an up counts as a short press.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** OK tenu : l'appui, sa répétition d'appui long, puis le relâché. */
    private fun appuiLongOk() {
        val bas = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0)
        a.dispatchKeyEvent(bas)
        // The repeat is stamped 600 ms after the down and flagged FLAG_LONG_PRESS, as the system
        // sends it for a held key. The up that follows reuses the same down time.
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(bas, 600, 1, KeyEvent.FLAG_LONG_PRESS))
        a.dispatchKeyEvent(KeyEvent.changeAction(bas, KeyEvent.ACTION_UP))
    }

    /**
     * This only moves the paused main looper's clock and runs the tasks that have come due; no
     * real time passes.
     */
    private fun avancer(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Attend en faisant courir l'horloge plus vite que [attendre] (fin d'un titre). */
    private fun avancerJusqua(quoi: String, cond: () -> Boolean) {
        // The deadline is 20 s of real time. Each round adds 500 ms of looper time and sleeps 10
        // ms so that background threads can catch up.
        val fin = System.currentTimeMillis() + 20_000
        while (!cond()) { assertTrue("attente trop longue : $quoi", System.currentTimeMillis() < fin); avancer(500); Thread.sleep(10) }
    }

    /**
     * Ready means both that a player exists and that its state is STATE_READY.
     */
    private fun pret() = attendre("l'image") { lecteur?.playbackState == Player.STATE_READY }

    private fun boite() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun choisir(libelle: String) {
        val l = boite().listView
        // Matching is by prefix, so "Anglais" finds "Anglais · MP2 — relance la chaîne". first
        // throws if no label matches.
        val i = (0 until l.count).first { l.adapter.getItem(it).toString().startsWith(libelle) }
        l.performItemClick(null, i, i.toLong()); Outils.tourner()
    }

    /**
     * Returns the first EditText found depth-first under v, or null if there is none.
     */
    private fun champ(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { champ(g.getChildAt(it)) } }

    private fun saisirCode(code: String) {
        // The looper turns first so that the code dialog is showing before it is read.
        Outils.tourner()
        val d = boite()
        champ(d.window!!.decorView)!!.setText(code)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Outils.tourner()
    }

    private fun message(d: Dialog) = d.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun unDirectSeLitSeRetientEtCompteSaPublicite() {
        val c = Outils.compte()
        // Rank 3 is the fourth channel; the banner counts from 1, hence "4/6".
        ouvrir(directs(c), 3)
        assertTrue(bandeau, bandeau.startsWith("Alpha Sport   ·   4/6   ·   "))
        pret()
        // Temps de démarrage, format qui marche et dernière chaîne notés.
        assertEquals(1, Demarrages.historique(ctx, c.id, "xl:102").size)
        assertEquals("m3u8", FormatsRetenus.lire(ctx, Session.liste[3]))
        assertEquals("xl:102", DerniereChaine.avant(ctx, c.id, "xl:101"))
        // Le bouchon publicitaire compté à rebours pendant qu'il passe, la fenêtre du direct ayant glissé.
        val coupure = a.findViewById<TextView>(R.id.coupure)
        // The wait requires the live window to have slid and no ad overlay to be visible, so the
        // countdown seen next comes from a later ad break.
        attendre("la fenêtre qui glisse") { !coupure.isShown && lecteur!!.currentTimeline.getWindow(0, Timeline.Window()).positionInFirstPeriodMs > 0 }
        attendre("le bouchon publicitaire", 25_000) { coupure.isShown }
        assertTrue(coupure.text.toString(), coupure.text.matches(Regex("Publicité · reprise dans [12] s")))
        // Ce qui passe à cet instant, lu dans la playlist du lecteur, est bien le bouchon.
        val position = lecteur!!.currentPosition * 1000
        val segment = (lecteur!!.currentManifest as HlsManifest).mediaPlaylist.segments.last { it.relativeStartTimeUs <= position }
        assertTrue(segment.url, segment.url.contains("ad_bumper"))
    }

    @Test
    fun lesFlechesZappentEtDisentLeBoutDeLaListe() {
        ouvrir(directs(), 0)
        // At rank 0, UP does not wrap around; it only shows the start-of-list message. MEDIA_NEXT
        // moves away from 0 and CHANNEL_DOWN moves back toward it.
        touche(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Première chaîne de la liste", bandeau)
        assertEquals(0, Session.rang)
        touche(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(1, Session.rang)
        assertTrue(bandeau, bandeau.startsWith("Ciné Premium   ·   2/6"))
        touche(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(0, Session.rang)
    }

    @Test
    fun unNumeroTapeMeneASaChaine() {
        ouvrir(directs(), 0)
        touche(KeyEvent.KEYCODE_9)
        // The trailing underscore marks an entry still waiting; after 1.5 s it is committed. Nine
        // is above the six channels, so the banner refuses it.
        assertEquals("9_", a.findViewById<TextView>(R.id.l_numero).text.toString())
        avancer(1500)
        assertEquals("Pas de chaîne n° 9 dans cette liste (6 chaînes).", bandeau)
        touche(KeyEvent.KEYCODE_NUMPAD_3)
        avancer(1500)
        // Typed numbers count from 1, so 3 lands on rank 2.
        assertEquals(2, Session.rang)
        assertTrue(bandeau, bandeau.startsWith("Alpha Deux   ·   3/6"))
    }

    @Test
    fun gaucheRevientALaChainePrecedente() {
        ouvrir(directs(), 0)
        touche(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Pas de chaîne précédente", bandeau)
        // DOWN moves to rank 1, which gives LEFT a previous channel to return to. LAST_CHANNEL
        // then swaps back to 1.
        touche(KeyEvent.KEYCODE_DPAD_DOWN)
        touche(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0, Session.rang)
        touche(KeyEvent.KEYCODE_LAST_CHANNEL)
        assertEquals(1, Session.rang)
    }

    @Test
    fun laDroiteOuvreLaListeDesChaines() {
        ouvrir(directs(), 0)
        val panneau = a.findViewById<View>(R.id.l_panneau)
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(panneau.isShown)
        assertEquals("6 chaînes", a.findViewById<TextView>(R.id.l_titre).text.toString())
        // Retour ferme la liste, pas le lecteur.
        touche(KeyEvent.KEYCODE_BACK)
        assertFalse(panneau.isShown)
        assertFalse(a.isFinishing)
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        // The 100 ms let the RecyclerView lay out; without a bound holder at position 2, the !!
        // below throws.
        avancer(100)
        a.findViewById<RecyclerView>(R.id.l_chaines).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertFalse(panneau.isShown)
        assertEquals(2, Session.rang)
        // The channel left, rank 0, becomes the previous one.
        assertEquals(0, Session.precedent)
    }

    @Test
    fun lEtoileEtLAppuiLongSurOkMarquentLeFavori() {
        val c = Outils.compte()
        ouvrir(directs(c), 0)
        touche(KeyEvent.KEYCODE_STAR)
        assertEquals("Alpha Une est dans vos favoris", bandeau)
        assertTrue(Favoris.estFavori(ctx, c, Session.liste[0]))
        // OK tenu : l'appui long bascule le favori, le relâcher n'ouvre rien.
        appuiLongOk()
        assertEquals("Alpha Une n'est plus dans vos favoris", bandeau)
        assertFalse(Favoris.estFavori(ctx, c, Session.liste[0]))
        // No dialog was ever shown, which proves the release after the long press did not open
        // options.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun unFilmRepartDeSaPlaceSeMeneALaTelecommandeEtLaNoteEnPartant() {
        // Touch mode is off, as on a remote-driven TV; otherwise focus and the on-screen controls
        // behave differently.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val c = Outils.compte()
        val films = Xtream.films(c)
        // A saved position of 150 000 ms out of 180 000 ms comes back as "Reprise à 2:30", since
        // 150 s is 2 min 30 s.
        Reprise.noter(ctx, c.id, "Le Fleuve lent", 150_000, 180_000)
        ouvrir(films, films.indexOfFirst { it.nom == "Le Fleuve lent" })
        attendre("la reprise") { bandeau == "Reprise à 2:30" }
        attendre("la lecture") { lecteur?.isPlaying == true }
        // The banner must be hidden first, so that the next OK is a first press that only shows
        // the hint.
        avancerJusqua("le bandeau caché") { !a.findViewById<View>(R.id.bandeau).isShown }
        // Les commandes du lecteur se montrent : les touches vont quand même à l'écran.
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(bandeau, bandeau.endsWith("OK : options"))
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Options", boite().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        boite().dismiss()
        touche(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Playback keeps moving, so the regex lets the seconds vary; the total is allowed to read
        // 2:xx or 3:xx.
        assertTrue(bandeau, bandeau.matches(Regex("2:4\\d  ››   /   [23]:\\d\\d")))
        touche(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(bandeau, bandeau.matches(Regex("‹‹  2:3\\d   /   [23]:\\d\\d")))
        appuiLongOk()
        assertEquals("Le Fleuve lent est dans vos favoris", bandeau)
        attendre("la lecture") { lecteur?.isPlaying == true }
        touche(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(bandeau, bandeau.startsWith("Pause   ·   2:3"))
        touche(KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
        ecran!!.pause()
        // The position is read after ecran.pause(), so it must already have been saved by then.
        // The 150–160 s window allows for the short play and the seeks forward and back.
        assertTrue(Reprise.position(ctx, c.id, "Le Fleuve lent") in 150_000L..160_000L)
    }

    @Test
    fun unEpisodeFiniPasseAuSuivantEtLeDernierFerme() {
        val episodes = Xtream.episodes(Outils.compte(), 301)
        // suite = true makes the end of an episode open the next one; after the last one, the
        // activity finishes.
        ouvrir(episodes, 2, suite = true)
        avancerJusqua("l'épisode suivant") { Session.rang == 3 }
        assertEquals("Au suivant   ·   Le départ", bandeau)
        avancerJusqua("la fin de la série") { a.isFinishing }
    }

    @Test
    fun unDirectIntrouvableEssaieLAutreFormatEtLeRetient() {
        val liste = directs()
        // Rank 4 answers HTTP 404 in its first format, so the player moves on to the other one,
        // and "ts" is then remembered for that channel.
        ouvrir(liste, 4)
        attendre("l'autre format") { bandeau.endsWith("flux introuvable dans ce format (HTTP 404) — autre format (1/2)…") }
        pret()
        assertEquals("ts", FormatsRetenus.lire(ctx, liste[4]))
    }

    @Test
    fun unRefusDuPanneauVerifieLAbonnementEtLaisseUnEtat() {
        // La liste gardée du temps où l'abonnement de Bruno courait.
        val liste = directs().map { it.copy(url = it.url.replace("/alice/soleil/", "/bruno/lune/")) }
        Outils.compte(utilisateur = "bruno", motDePasse = "lune")
        ouvrir(liste, 0)
        attendre("le verdict") { bandeau.endsWith("↑ ↓ pour zapper.") }
        assertTrue(bandeau, bandeau.matches(Regex("Alpha Une — abonnement inactif \\(Expired, fin le ../../20..\\)\\.  ↑ ↓ pour zapper\\.")))
    }

    @Test
    fun uneChaineRefuseeEnTsRevientAuHlsEtDitLeMotifDuServeur() {
        val liste = directs()
        // The multilingual flag sends this channel to TS first. The refusal there brings it back
        // to HLS, clears the flag and shows the server's reason.
        Reglages.poserMultilingue(ctx, liste[1].url, true)
        ouvrir(liste, 1)
        attendre("le verdict") { bandeau.endsWith("↑ ↓ pour zapper.") }
        assertEquals("Ciné Premium — chaine hors de votre offre.  ↑ ↓ pour zapper.", bandeau)
        assertFalse(Reglages.multilingue(ctx, liste[1].url))
    }

    @Test
    fun sansImageLeGardienReessaieEspaceLesEssaisPuisAbandonne() {
        // Un serveur qui accepte la connexion et ne répond jamais.
        val muet = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        val prises = ArrayList<Socket>()
        // Accepted sockets are kept so that they stay open. Closing muet makes accept throw,
        // runCatching ends the loop and join returns.
        val accueil = Thread { runCatching { while (true) prises += muet.accept() } }.apply { isDaemon = true; start() }
        try {
            val c = Outils.compte()
            // Trois démarrages rapides : la garde tombe au plancher de 8 s.
            repeat(3) { Demarrages.noter(ctx, c.id, "xl:7", 1000) }
            ouvrir(listOf(Chaine(7, "Muette", "Essai", "http://127.0.0.1:${muet.localPort}/live/alice/soleil/7.m3u8", null, null, null, 0.0)), 0)
            // 8 050 ms is just past the 8 s guard.
            avancer(8050)
            assertEquals("aucune image reçue en 8 s — autre format (1/2)…", bandeau)
            // Le nouvel essai attend 1,2 s, le suivant 4,8 s.
            avancer(1100)
            assertFalse(bandeau.contains('\n'))
            // 1 100 + 8 100 = 9 200 ms covers the 1.2 s pause plus another 8 s guard.
            avancer(8100)
            assertEquals("aucune image reçue en 8 s — nouvel essai (2/2)…", bandeau)
            // 12 800 = 4 800 + 8 000: the second pause and the last guard, after which the player
            // gives up.
            avancer(12_800)
            assertEquals("Muette — aucune image reçue en 8 s.  ↑ ↓ pour zapper.", bandeau)
        } finally {
            muet.close(); accueil.join(); prises.forEach { it.close() }
        }
    }

    @Test
    fun lesOptionsRelancentEnTsPourUneLangueQueLeHlsNeMontrePas() {
        // This MP2 decoder has no profiles and no colours, and it consumes all input without
        // producing output. It is enough for the track to be selectable.
        decodeur("audio/mpeg-L2", arrayOf(), null) { e, _ -> e.position(e.limit()) }
        val liste = directs()
        ouvrir(liste, 0)
        pret()
        avancer(4000)
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(bandeau, bandeau.startsWith("Alpha Une   ·   1/6") && bandeau.endsWith("\nOK : options"))
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        choisir("Audio : Français")
        // The list grows to two entries once the stream's table has been read; the second one
        // needs a relaunch in TS.
        attendre("la table du flux") { boite().listView.count == 2 }
        assertEquals("Anglais · MP2 — relance la chaîne", boite().listView.adapter.getItem(1).toString())
        choisir("Anglais")
        // After the relaunch, both languages are audio groups and English is the one playing; the
        // channel also keeps the multilingual flag.
        attendre("les deux langues") { lecteur?.currentTracks?.groups?.count { it.type == C.TRACK_TYPE_AUDIO } == 2 }
        val joue = lecteur!!.currentTracks.groups.first { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
        assertEquals("en", joue.getTrackFormat(0).language)
        assertTrue(Reglages.multilingue(ctx, liste[0].url))
    }

    @Test
    fun lesOptionsReglentImageSousTitresInfosVerrouEtVeille() {
        // The parental code is set to "1234", which is needed both to lock a channel and to
        // confirm it.
        Parental.activer(ctx, "1234")
        ouvrir(directs(), 0)
        pret()
        touche(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(bandeau, bandeau.startsWith("Pause   ·   "))
        // MENU opens the options directly, unlike OK, which first shows the banner hint.
        touche(KeyEvent.KEYCODE_MENU); choisir("Format d'image"); choisir("Zoom")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.findViewById<PlayerView>(R.id.lecteur).resizeMode)
        assertEquals("Format d'image : zoom", bandeau)
        touche(KeyEvent.KEYCODE_MENU); choisir("Sous-titres"); choisir("Désactivés")
        assertEquals("off", Reglages.sousTitres(ctx))
        touche(KeyEvent.KEYCODE_MENU); choisir("Infos techniques")
        assertTrue(message(boite()).endsWith("Serveur : 127.0.0.1\nFormat : m3u8\nRang : 1 / 6"))
        boite().dismiss()
        touche(KeyEvent.KEYCODE_MENU); choisir("Verrouiller cette chaîne"); saisirCode("1234")
        assertEquals("Verrouillé : Alpha Une. Le code sera demandé à chaque lecture.", bandeau)
        assertTrue(Parental.verrouilleeALaMain(ctx, "xl:101"))
        touche(KeyEvent.KEYCODE_MENU); choisir("Mise en veille"); choisir("Dans 30 min")
        // At 29 min into the 30-min sleep timer, the one-minute warning is showing.
        avancer(29 * 60_000L)
        assertEquals("Mise en veille dans 1 minute — OK pour prolonger.", bandeau)
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Mise en veille repoussée de 30 min.", bandeau)
        // The postponement counts 30 min from the OK press, at 29 min, so the deadline becomes 59
        // min. The activity is still open at 58 min and has finished at 59.
        avancer(29 * 60_000L)
        assertFalse(a.isFinishing)
        avancer(60_000L)
        assertTrue(a.isFinishing)
    }

    @Test
    fun uneChaineVerrouilleeDemandeLeCodeAvantDeJouer() {
        Parental.activer(ctx, "1234")
        ouvrir(directs(), 5)
        // While the code is pending, no player exists at all.
        assertNull(lecteur)
        assertEquals("« Nuit Rouge » est verrouillée.", message(boite()))
        saisirCode("0000")
        assertEquals("Code faux — encore 4 essai(s).\n\n« Nuit Rouge » est verrouillée.", message(boite()))
        saisirCode("1234")
        assertTrue(lecteur != null)
        assertTrue(bandeau, bandeau.startsWith("Nuit Rouge   ·   6/6"))
        // Revenue par un zap : la garde de la chaîne quittée ne rouvre pas une seconde demande par-dessus.
        touche(KeyEvent.KEYCODE_DPAD_UP); touche(KeyEvent.KEYCODE_DPAD_DOWN)
        val demandes = ShadowDialog.getShownDialogs().size
        assertEquals("« Nuit Rouge » est verrouillée.", message(boite()))
        // 25 s lets any pending guard from the channel left fire; the dialog count must not
        // change.
        avancer(25_000)
        assertEquals(demandes, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun sansChaineLeLecteurLeDitEtFermeMemeSiOnAppuieSurOkOuMenu() {
        // With an empty list, OK and MENU are ignored, and the player finishes itself after 1.5 s.
        ouvrir(emptyList(), 0)
        touche(KeyEvent.KEYCODE_DPAD_CENTER)
        touche(KeyEvent.KEYCODE_MENU)
        assertEquals("Aucune chaîne à ouvrir.", bandeau)
        avancer(1500)
        assertTrue(a.isFinishing)
    }

    @Test
    fun unEssaiFiniOuvreLEcranDeLicence() {
        // commit writes synchronously, so the trial end, one minute in the past, is stored before
        // the activity reads it.
        ctx.getSharedPreferences("licence", 0).edit().putLong("fin_essai", System.currentTimeMillis() - 60_000).commit()
        ouvrir(directs(), 0)
        val suite = shadowOf(a).nextStartedActivity
        assertEquals(LicenceActivity::class.java.name, suite.component!!.className)
        assertTrue(suite.getBooleanExtra("essai_fini", false))
        assertTrue(a.isFinishing)
    }
}
