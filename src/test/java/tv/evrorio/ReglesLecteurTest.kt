/*
 * Asserts the rules the player decides on: zapping at the list ends, resume positions and
 * durations, the refusal verdict and when to check the subscription, the URL for each stream
 * format, the start guard delay, and ad-bumper intervals. Most calls take fixed inputs. Resume and
 * format state go through ctx, and the remembered format also depends on the account set by
 * Outils.compte.
 */
package tv.evrorio

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Outils.ctx
import java.net.MalformedURLException

/** Les règles sur lesquelles le lecteur décide : zapping, reprise, refus, format, garde, publicité. */
@RunWith(RobolectricTestRunner::class)
class ReglesLecteurTest {

    private fun direct(url: String) = Chaine(1, "Une", "G", url, null, null, null, 0.0)

    @Test
    fun leZappingSArreteAuxBoutsOuRepartDeLAutre() {
        // From 2, a step of 1 over 10 gives 3 and no message. Without wrap-around, stepping past
        // an end keeps 0 or 9 and names that end. With wrap-around, stepping back from 0 gives 9,
        // and a single channel stays at 0 with its own message.
        assertEquals(Navigation.Suivante(3, null), Navigation.suivante(2, 1, 10, false))
        assertEquals(Navigation.Suivante(0, "premiere_chaine"), Navigation.suivante(0, -1, 10, false))
        assertEquals(Navigation.Suivante(9, "derniere_chaine"), Navigation.suivante(9, 1, 10, false))
        assertEquals(Navigation.Suivante(0, "une_seule_chaine"), Navigation.suivante(0, 1, 1, true))
        assertEquals(Navigation.Suivante(9, null), Navigation.suivante(0, -1, 10, true))
    }

    @Test
    fun laRepriseOublieLesTitresVusJusquAuBoutEtDitLesDurees() {
        // 600000 of 3600000 ms gives a part of 1/6. A different first key reads position 0.
        Reprise.noter(ctx, "c", "Film", 600_000, 3_600_000)
        assertEquals(600_000L, Reprise.position(ctx, "c", "Film"))
        assertEquals(1f / 6, Reprise.part(ctx, "c", "Film"), 0.001f)
        assertEquals(0L, Reprise.position(ctx, "autre", "Film"))
        // 95 % vus : le titre est fini, il ne propose plus de reprise.
        Reprise.noter(ctx, "c", "Film", 3_420_000, 3_600_000)
        assertEquals(0L, Reprise.position(ctx, "c", "Film"))
        // Durée inconnue : la position compte, la part non.
        Reprise.noter(ctx, "c", "Direct", 5_000, C.TIME_UNSET)
        assertEquals(5_000L, Reprise.position(ctx, "c", "Direct"))
        assertEquals(0f, Reprise.part(ctx, "c", "Direct"))
        // 754000 ms is 754 s, shown as 12:34. 5400000 ms is over an hour, so it shows as 1:30:00.
        // A negative value shows 0:00.
        assertEquals("12:34", Reprise.duree(754_000))
        assertEquals("1:30:00", Reprise.duree(5_400_000))
        assertEquals("0:00", Reprise.duree(-5))
    }

    @Test
    fun leVerdictSuitLeServeurPuisLAbonnementPuisLaCause() {
        // In these cases a server motive wins, even with an active subscription; it is trimmed and
        // loses its final period. The subscription state comes next. After that comes the HTTP
        // code, with a format wording for 404 when the net flag is set, or else the cause. Only
        // server motives, subscription problems, a bad address and a definitive decoder failure
        // are definitive.
        fun v(cause: MotifRefus.Cause, code: Int = 0, motif: String = "", ab: MotifRefus.Abonnement? = null, net: Boolean = false, codec: String = "") =
            MotifRefus.verdict(cause, code, motif, ab, net, codec).let { it.motif to it.definitif }
        val actif = MotifRefus.Abonnement.Actif(4_102_444_800)
        assertEquals("chaine hors offre" to true, v(MotifRefus.Cause.HTTP, 403, " chaine hors offre. ", actif))
        assertEquals("identifiants refusés par le serveur" to true, v(MotifRefus.Cause.HTTP, 401, ab = MotifRefus.Abonnement.IdentifiantsRefuses))
        assertEquals("abonnement inactif (Banned)" to true, v(MotifRefus.Cause.HTTP, 403, ab = MotifRefus.Abonnement.Inactif("Banned", 0)))
        assertTrue(v(MotifRefus.Cause.HTTP, 403, ab = MotifRefus.Abonnement.Actif(1_000_000_000)).first.startsWith("abonnement échu depuis le "))
        assertEquals("accès refusé par le serveur (HTTP 403)" to false, v(MotifRefus.Cause.HTTP, 403, ab = actif))
        assertEquals("flux introuvable dans ce format (HTTP 404)" to false, v(MotifRefus.Cause.HTTP, 404, net = true))
        assertEquals("flux introuvable (HTTP 404)" to false, v(MotifRefus.Cause.HTTP, 404))
        assertEquals("le serveur est en difficulté (HTTP 503)" to false, v(MotifRefus.Cause.HTTP, 503))
        assertEquals("refus du serveur (HTTP 418)" to false, v(MotifRefus.Cause.HTTP, 418))
        assertEquals("adresse invalide" to true, v(MotifRefus.Cause.ADRESSE))
        assertEquals("cet appareil ne sait pas décoder le son MP2 de cette chaîne" to true,
            v(MotifRefus.Cause.DECODEUR_DEFINITIF, codec = "le son MP2 de cette chaîne"))
        assertEquals("décodage momentanément impossible pour ce flux" to false, v(MotifRefus.Cause.DECODEUR_REJOUABLE))
        assertEquals("serveur injoignable" to false, v(MotifRefus.Cause.RESEAU))
        assertEquals("flux illisible" to false, v(MotifRefus.Cause.ILLISIBLE))
        assertEquals("erreur de lecture" to false, v(MotifRefus.Cause.AUTRE))
    }

    @Test
    fun seulUnRefusHttpSansMotifFaitVerifierLAbonnement() {
        val http = MotifRefus.Cause.HTTP
        // The result is true here only for HTTP without a server motive: a 403 with the first flag
        // set, or a 404 with both flags set.
        assertTrue(MotifRefus.verificationUtile(http, 403, true, false, ""))
        assertTrue(MotifRefus.verificationUtile(http, 404, true, true, ""))
        assertFalse(MotifRefus.verificationUtile(http, 404, true, false, ""))
        assertFalse(MotifRefus.verificationUtile(http, 401, false, false, ""))
        assertFalse(MotifRefus.verificationUtile(http, 403, true, false, "hors offre"))
        assertFalse(MotifRefus.verificationUtile(MotifRefus.Cause.RESEAU, 0, true, false, ""))
        val e = PlaybackException("essai", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        // A trimmed http URL passes. Another scheme, an empty host or plain text fails, and so
        // does any URL when a MalformedURLException lies two causes down the error.
        assertFalse(MotifRefus.adresseInvalide(e, " http://h.example/1.m3u8 "))
        assertTrue(MotifRefus.adresseInvalide(e, "ftp://h.example/1.ts"))
        assertTrue(MotifRefus.adresseInvalide(e, "http:///1.ts"))
        assertTrue(MotifRefus.adresseInvalide(e, "pas une adresse"))
        val refusee = PlaybackException("essai", RuntimeException(MalformedURLException("no protocol")), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        assertTrue(MotifRefus.adresseInvalide(refusee, "http://h.example/1.m3u8"))
        assertEquals("h.example", MotifRefus.hote("http://h.example:8080/live/1.ts"))
        assertEquals("", MotifRefus.hote("::"))
    }

    @Test
    fun lAdresseSuitLeFormatVouluEtBasculeEnSecours() {
        Outils.compte()
        // false asks for the wanted format and true for the fallback. The fallback swaps .m3u8 and
        // .ts and keeps the query.
        val d = direct("http://h.example/live/u/p/1.m3u8?t=x")
        assertEquals("http://h.example/live/u/p/1.m3u8?t=x", Lecture.adresse(ctx, d, false))
        assertEquals("http://h.example/live/u/p/1.ts?t=x", Lecture.adresse(ctx, d, true))
        assertEquals("http://h.example/live/u/p/1.ts?t=x", Lecture.enTs(d))
        // Automatique : le format retenu pour la chaîne prime sur l'extension.
        FormatsRetenus.garder(ctx, d, "http://h.example/live/u/p/1.ts")
        assertEquals("http://h.example/live/u/p/1.ts?t=x", Lecture.adresse(ctx, d, false))
        assertEquals("http://h.example/live/u/p/1.m3u8?t=x", Lecture.adresse(ctx, d, true))
        // Un format réglé prime sur le format retenu.
        Reglages.poserFormat(ctx, Reglages.HLS)
        assertEquals("http://h.example/live/u/p/1.m3u8?t=x", Lecture.adresse(ctx, d, false))
        Reglages.poserFormat(ctx, Reglages.TS)
        assertEquals("http://h.example/live/u/p/1.m3u8?t=x", Lecture.adresse(ctx, d, true))
        // Ni un film, ni une adresse sans .ts / .m3u8 ne changent.
        val film = direct("http://h.example/movie/u/p/2.ts").copy(nature = Nature.FILM)
        assertEquals(film.url, Lecture.adresse(ctx, film, true))
        assertEquals("http://h.example/live/u/p/3", Lecture.adresse(ctx, direct("http://h.example/live/u/p/3"), true))
        assertEquals("http://h.example/4.mp4", Lecture.adresse(ctx, direct("http://h.example/4.mp4"), true))
    }

    @Test
    fun leFormatRetenuEstParCompteEtVeutUneExtensionConnue() {
        // Only a known extension is stored, and "ts" is read even with dots in the query. The
        // entry belongs to the current account, so chloe's account reads null.
        val d = direct("http://h.example/live/u/p/1.m3u8")
        assertNull(FormatsRetenus.lire(ctx, d))
        Outils.compte()
        FormatsRetenus.garder(ctx, d, "http://h.example/live/u/p/1")
        assertNull(FormatsRetenus.lire(ctx, d))
        FormatsRetenus.garder(ctx, d, "http://h.example/live/u/p/1.ts?jeton=a.b")
        assertEquals("ts", FormatsRetenus.lire(ctx, d))
        Outils.compte(utilisateur = "chloe", motDePasse = "etoile")
        assertNull(FormatsRetenus.lire(ctx, d))
    }

    @Test
    fun laGardeSeRegleSurLesCinqDerniersDemarrages() {
        // Two samples give 20000 ms, and a 6000 ms peak gives 12000. Five 1 ms samples give 8000,
        // with the sixth value, 30000, leaving it there. A 20000 ms peak gives 28000. noter keeps
        // the five newest, newest first.
        assertEquals(20_000L, Demarrage.delai(listOf(1_000, 2_000)))
        assertEquals(12_000L, Demarrage.delai(listOf(4_000, 6_000, 5_000)))
        assertEquals(8_000L, Demarrage.delai(listOf(1, 1, 1, 1, 1, 30_000)))
        assertEquals(28_000L, Demarrage.delai(listOf(20_000, 1, 1)))
        (1L..6L).forEach { Demarrages.noter(ctx, "c", "xl:1", it * 1_000) }
        assertEquals(listOf(6_000L, 5_000L, 4_000L, 3_000L, 2_000L), Demarrages.historique(ctx, "c", "xl:1"))
        assertEquals(12_000L, Demarrages.delai(ctx, "c", "xl:1"))
        assertEquals(Demarrage.DEFAUT, Demarrages.delai(ctx, "autre", "xl:1"))
    }

    @Test
    fun lesBouchonsSeReperentEtLeursIntervallesSeFusionnent() {
        // A bumper is recognised from the segment URL alone, and null is never a bumper.
        assertTrue(Publicite.estBouchon("http://h/hls/u/p/102/AD_BUMPER_5.ts"))
        assertTrue(Publicite.estBouchon("http://h/bumper_animation.ts"))
        assertFalse(Publicite.estBouchon("http://h/hls/u/p/102/5.ts"))
        assertFalse(Publicite.estBouchon(null))
        val r = Publicite.Reperees()
        // Each note is a start and a length in ms. [10000,15000] and [15800,17800] merge across
        // the 800 ms gap, leaving 5800 ms at 12000 and 0 at 17800. Later, [18200,19200] overlaps
        // [19000,21000], which leaves 2500 ms at 18500, and [2000,3000] leaves 500 ms at 2500.
        // After 64 more notes the interval from 10000 has been dropped.
        r.noter(10_000, 5_000); r.noter(15_800, 2_000)
        assertEquals(5_800L, r.resteA(12_000))
        assertEquals(0L, r.resteA(17_800))
        r.noter(20_000, 0)
        assertEquals(0L, r.resteA(20_000))
        r.noter(19_000, 2_000)
        assertEquals(0L, r.resteA(18_500))
        // Noté avant le dernier (recul dans le temps) : il l'allonge par devant s'il le touche, sinon reste à part.
        r.noter(18_200, 1_000)
        assertEquals(2_500L, r.resteA(18_500))
        r.noter(2_000, 1_000)
        assertEquals(500L, r.resteA(2_500))
        repeat(64) { r.noter(100_000L + it * 10_000, 1_000) }
        assertEquals(0L, r.resteA(12_000))
        assertEquals(500L, r.resteA(100_500))
        r.vider()
        assertEquals(0L, r.resteA(100_500))
    }
}
