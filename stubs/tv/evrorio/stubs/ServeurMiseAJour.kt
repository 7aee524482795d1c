// Stand-in for the Evrorio update server (BuildConfig.EVRORIO_SERVEUR, https://serveur-tele.example),
// used by MiseAJour: not the real server. It offers one version, settable by a test, and its APK
// (a small placeholder file, stubs/donnees/evrorio.apk).
package tv.evrorio.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

/** Le serveur de mise à jour : `/maj/derniere.json` et l'APK qu'il annonce. */
object ServeurMiseAJour {

    /** versionCode offert (l'application installée est 55). */
    @Volatile
    var code = 56

    /** versionName offert. */
    @Volatile
    var version = "0.3.56"

    fun repondre(e: HttpExchange) {
        val c = code
        when (e.requestURI.path) {
            "/maj/derniere.json" -> Bouchons.envoyer(e, 200, JSONObject().put("code", c).put("version", version)
                .put("apk", "https://serveur-tele.example/maj/evrorio-$c.apk").toString().toByteArray())
            "/maj/evrorio-$c.apk" -> Bouchons.envoyer(e, 200, File("stubs/donnees/evrorio.apk").readBytes(),
                "application/vnd.android.package-archive")
            else -> Bouchons.envoyer(e, 404, ByteArray(0), "text/plain")
        }
    }
}
