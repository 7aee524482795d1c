// Stand-in for the incidents server (https://incidents.example/incident.json), used by
// Incidents: not the real server. It keeps the reports received for the tests to read.
package tv.evrorio.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

/** Le serveur d'incidents : garde chaque signalement reçu. */
object ServeurIncidents {

    /** Les signalements reçus, dans l'ordre d'arrivée. */
    val recus: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())

    fun repondre(e: HttpExchange) {
        if (e.requestMethod != "POST" || e.requestURI.path != "/incident.json") {
            Bouchons.envoyer(e, 404, """{"ok":false}""".toByteArray())
            return
        }
        val charge = runCatching { JSONObject(e.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        if (charge == null) {
            Bouchons.envoyer(e, 400, """{"ok":false}""".toByteArray())
            return
        }
        recus.add(charge)
        Bouchons.envoyer(e, 200, """{"ok":true}""".toByteArray())
    }
}
