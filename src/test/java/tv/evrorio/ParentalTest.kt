/*
 * Tests the parental code rules. The first test checks that the stored hash is a salted SHA-256
 * digest and that the plain code is never stored. The second walks repeated lockouts on a fixed
 * clock passed in by the test, so no real time passes.
 */
package tv.evrorio

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Outils.ctx
import tv.evrorio.Parental.Verdict
import java.security.MessageDigest

/** Les règles du code parental : empreinte, essais et blocages. */
@RunWith(RobolectricTestRunner::class)
class ParentalTest {

    @Test
    fun lEmpreinteEstUnShaItereEtSale() {
        // With one iteration the hash equals a single SHA-256 of salt, colon and code, in hex.
        val un = Parental.hex(MessageDigest.getInstance("SHA-256").digest("sel:1234".toByteArray()))
        assertEquals(un, Parental.empreinte("sel", "1234", 1))
        assertNotEquals(Parental.empreinte("sel", "1234"), Parental.empreinte("sal", "1234"))
        Parental.activer(ctx, "1234")
        val p = ctx.getSharedPreferences("parental", 0)
        // No stored preference holds the plain code, only the salt and the hash.
        assertFalse(p.all.values.any { it == "1234" })
        assertEquals(Parental.empreinte(p.getString("sel", "")!!, "1234"), p.getString("empreinte", ""))
    }

    @Test
    fun lesEchecsBloquentUneMinuteCinqPuisQuinze_leBonCodeRemetAZero() {
        Parental.activer(ctx, "1234")
        var t = 1_000_000L
        // Four wrong codes answer FAUX and the fifth locks. The clock then jumps by the reported
        // wait, so the next call falls exactly at the end of the lock.
        fun serie(): Long {
            repeat(4) { assertEquals(Verdict.FAUX, Parental.verifier(ctx, "0000", t)) }
            assertEquals(Verdict.BLOQUE, Parental.verifier(ctx, "12a4", t))
            return Parental.attenteMs(ctx, t).also { t += it }
        }
        assertEquals(60_000L, serie())
        // Pendant le blocage, même le bon code est refusé sans compter.
        assertEquals(Verdict.BLOQUE, Parental.verifier(ctx, "1234", t - 1))
        // A refused attempt during a lock uses up no tries.
        assertEquals(Parental.ESSAIS, Parental.essaisRestants(ctx))
        assertEquals(300_000L, serie())
        assertEquals(900_000L, serie())
        // The right code after the third lock resets the sequence, so the next lock is back to one
        // minute.
        assertEquals(Verdict.BON, Parental.verifier(ctx, "1234", t))
        assertEquals(60_000L, serie())
    }
}
