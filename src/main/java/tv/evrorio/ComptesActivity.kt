package tv.evrorio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// La liste des abonnements enregistrés + l'ajout d'un nouveau (Xtream ou m3u).
class ComptesActivity : EcranTv() {

    private lateinit var liste: RecyclerView
    private lateinit var formulaire: View
    private lateinit var message: TextView

    private var genre = Genre.XTREAM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Purge au plus tôt, avant toute lecture de la liste.
        Comptes.purgerLesRestaures(this)

        // Le filet et la trace du dernier lancement posés au tout premier écran.
        Incidents.poserFilet(applicationContext)
        Incidents.signalerSortiesPrecedentes(applicationContext)
        Incidents.ecran = "comptes"
        setContentView(R.layout.activite_comptes)

        liste = findViewById(R.id.liste_comptes)
        formulaire = findViewById(R.id.formulaire)
        // Le retour referme le formulaire.
        fermableParRetour(formulaire)
        message = findViewById(R.id.message)
        liste.layoutManager = LinearLayoutManager(this)

        // Opérations qui changent ou complètent l'abonnement : sous contrôle parental.
        findViewById<Button>(R.id.b_ajouter).setOnClickListener {
            // Closing the form needs no code; only opening it is protected.
            if (formulaire.visibility == View.VISIBLE) formulaire.visibility = View.GONE
            else siAutorise(true) { formulaire.visibility = View.VISIBLE }
        }
        findViewById<Button>(R.id.b_xtream).setOnClickListener { poserGenre(Genre.XTREAM) }
        findViewById<Button>(R.id.b_m3u).setOnClickListener { poserGenre(Genre.M3U) }
        findViewById<Button>(R.id.b_enregistrer).setOnClickListener { enregistrer() }
        findViewById<Button>(R.id.b_activer).setOnClickListener { siAutorise(true) { activerParCode() } }

        // Applies the default type to the fields and hint before the first display.
        poserGenre(Genre.XTREAM)
        rafraichir()
        verifierMiseAJour()
        sePresenter()
    }

    // Boutons revendeur et confidentialité, la MAC de cette télé, puis le relevé
    // de l'essai et la proposition d'envoi au revendeur.
    private fun sePresenter() {
        findViewById<Button>(R.id.b_revendeur).setOnClickListener {
            Revendeur.montrer(this)
        }
        findViewById<Button>(R.id.b_confidentialite).setOnClickListener {
            Confidentialite.montrer(this)
        }
        montrerMac()
        lifecycleScope.launch {
            // Relevé de l'essai en arrière-plan ; un échec est seulement noté.
            try { withContext(Dispatchers.IO) { Licence.rafraichirEssai(this@ComptesActivity) } }
            catch (e: Exception) {
                Incidents.noter(this@ComptesActivity, "licence_essai", e.javaClass.simpleName)
            }
            // The trial refresh can outlast the screen, so nothing is shown after it has closed.
            if (isFinishing) return@launch
            // The MAC is read again after the trial refresh.
            montrerMac()
            EnvoiRevendeur.proposer(this@ComptesActivity) { rafraichir(); ouvrir() }
        }
    }

    private fun montrerMac() {
        val mac = Licence.mac(this)
        val vue = findViewById<TextView>(R.id.t_mac)
        vue.text = "ID de cette télé (MAC) : $mac"
        // An empty MAC hides the line instead of showing an empty ID.
        vue.visibility = if (mac.isEmpty()) View.GONE else View.VISIBLE
    }

    // Au plus une proposition de mise à jour par jour, cherchée en arrière-plan ;
    // l'utilisateur choisit d'installer ou non (MiseAJour).
    private fun verifierMiseAJour() {
        val prefs = getSharedPreferences("maj", android.content.Context.MODE_PRIVATE)
        // Day number counted in UTC from the epoch. For example, 172,800,000 ms gives day 2. The
        // day changes at midnight UTC, not at local midnight.
        val jour = System.currentTimeMillis() / 86_400_000L
        if (prefs.getLong("propose_le", 0) == jour) return
        lifecycleScope.launch {
            val version = withContext(Dispatchers.IO) { MiseAJour.chercher(this@ComptesActivity) }
            if (version != null && !isFinishing) {
                // The date is saved only once a version is found and the screen is still open. A
                // day with no update keeps checking on every opening.
                prefs.edit().putLong("propose_le", jour).apply()
                MiseAJour.proposer(this@ComptesActivity, version)
            }
        }
    }

    private fun poserGenre(choix: Genre) {
        genre = choix
        val m3u = choix == Genre.M3U
        val mode = if (m3u) View.GONE else View.VISIBLE
        findViewById<View>(R.id.c_utilisateur).visibility = mode
        findViewById<View>(R.id.c_motdepasse).visibility = mode
        // Pour un m3u, on attend une adresse de playlist, pas celle d'un serveur.
        findViewById<EditText>(R.id.c_serveur).hint =
            if (m3u) "Adresse de la playlist (…m3u)" else "Adresse du serveur"
    }

    // L'activation par code : la veille ajoute le compte dès qu'il est prêt.
    // Un nouvel appui arrête la veille en cours et recommence.
    var veille: Activation.Veille? = null
    private val horloge = Handler(Looper.getMainLooper())

    fun activerParCode() {
        val bloc = findViewById<View>(R.id.bloc_code)
        val vCode = findViewById<TextView>(R.id.a_code)
        val vMinuteur = findViewById<TextView>(R.id.a_minuteur)
        val vEtat = findViewById<TextView>(R.id.a_etat)
        // Any earlier watch and its countdown are stopped before a new code is requested, so that
        // only one watch runs at a time.
        veille?.arreter()
        horloge.removeCallbacksAndMessages(null)
        bloc.visibility = View.VISIBLE
        vCode.text = "…"
        vMinuteur.text = ""
        vEtat.text = getString(R.string.activer_demande)
        Thread {
            val session = Activation.demander(this)
            runOnUiThread {
                // The request runs on a plain thread, and the screen may have closed in the
                // meantime.
                if (isFinishing) return@runOnUiThread
                if (session == null) {
                    vCode.text = "—"
                    vEtat.text = getString(R.string.activer_injoignable)
                    return@runOnUiThread
                }
                vCode.text = session.code
                vEtat.text = getString(R.string.activer_attente)
                minuteur(session, vMinuteur)
                val v = Activation.Veille(this, session) { etat ->
                    when (etat) {
                        is Activation.Etat.Pret -> {
                            vEtat.text = getString(R.string.activer_fait)
                            // The watch is stopped before the account is added.
                            veille?.arreter()
                            Comptes.ajouter(this, etat.compte)
                            rafraichir(); ouvrir()
                        }
                        is Activation.Etat.Expire -> {
                            vEtat.text = getString(R.string.activer_expire)
                            vMinuteur.text = ""
                            veille?.arreter()
                        }
                        else -> Unit // en attente : le minuteur suffit
                    }
                }
                // Stored so that a later press or onDestroy can stop this watch.
                veille = v
                v.partir()
            }
        }.start()
    }

    private fun minuteur(session: Activation.Session, vue: TextView) {
        horloge.post(object : Runnable {
            override fun run() {
                // This stops the repeating post once the screen is closing. Without it, the loop
                // would keep posting to the main looper.
                if (isFinishing || isDestroyed) return
                val reste = session.jusqu - System.currentTimeMillis()
                // When the deadline passes, the loop ends and the field is cleared.
                if (reste <= 0) { vue.text = ""; return }
                // Minutes are rounded up. 61,000 ms left shows 2, 59,999 ms shows 1, and exactly
                // 60,000 ms also shows 2. The display refreshes every 20 seconds.
                vue.text = getString(R.string.activer_reste, (reste / 60_000 + 1).toString())
                horloge.postDelayed(this, 20_000)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        veille?.arreter()
    }

    private fun champ(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun enregistrer() {
        var serveur = champ(R.id.c_serveur)
        if (serveur.isEmpty()) { message.text = "L'adresse du serveur est nécessaire."; return }
        // Sans schéma : http pour une adresse à port explicite (:8080), https sinon.
        if (!serveur.startsWith("http://") && !serveur.startsWith("https://")) {
            val port = serveur.substringBefore('/').substringAfterLast(':', "")
            serveur = (if (port.isNotEmpty() && port.all { it.isDigit() }) "http://" else "https://") + serveur
        }
        // Sans nom saisi, le début de l'adresse en tient lieu.
        val nomSaisi = champ(R.id.c_nom)
        // Scheme removed, then at most 28 characters are kept.
        val nom = nomSaisi.ifEmpty { serveur.removePrefix("https://").removePrefix("http://").take(28) }
        val candidat = Compte(
            id = System.currentTimeMillis().toString(),
            nom = nom,
            genre = genre,
            serveur = serveur,
            utilisateur = champ(R.id.c_utilisateur),
            motDePasse = champ(R.id.c_motdepasse),
        )
        message.text = "Vérification…"
        lifecycleScope.launch {
            // A null result means the check passed. Any non-null result is the message shown to
            // the user. Exceptions are turned into a message by Reseau.motif, not rethrown.
            val erreur = withContext(Dispatchers.IO) {
                try {
                    if (candidat.genre == Genre.XTREAM) Xtream.verifier(candidat)
                    else { Source.charger(candidat); if (Source.entreesM3u(candidat) == 0) "Cette playlist ne contient aucune entrée." else null }
                } catch (e: Exception) { Reseau.motif(e) }
            }
            if (erreur != null) message.text = erreur
            else {
                Comptes.ajouter(this@ComptesActivity, candidat)
                formulaire.visibility = View.GONE
                message.text = ""
                rafraichir()
                ouvrir()   // abonnement venant d'être enregistré : on y entre sans passer par un bouton
            }
        }
    }

    fun rafraichir() {
        // A new adapter rebuilds the whole list from the saved accounts.
        liste.adapter = Adaptateur(Comptes.tous(this))
    }

    fun ouvrir() {
        startActivity(Intent(this, PrincipaleActivity::class.java))
    }

    // Exigé pour toute opération qui change l'abonnement (passer sur un autre, en
    // ajouter, en retirer) SI le contrôle parental est actif. Sans lui, l'action se
    // fait directement.
    private fun siAutorise(proteger: Boolean, faire: () -> Unit) {
        if (proteger && Parental.actif(this))
            // On refusal the empty callback leaves everything as it was.
            DemandeCode.demander(this, "Changer d'abonnement est protégé par le code parental.", faire, annule = {})
        else faire()
    }

    inner class Adaptateur(private val items: List<Compte>) :
        RecyclerView.Adapter<Adaptateur.Case>() {

        inner class Case(view: View) : RecyclerView.ViewHolder(view) {
            val nom: TextView = view.findViewById(R.id.nom)
            val detail: TextView = view.findViewById(R.id.detail)
            val retirer: Button = view.findViewById(R.id.b_retirer)
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
            Case(LayoutInflater.from(parent.context).inflate(R.layout.item_compte, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Case, position: Int) {
            val c = items[position]
            holder.nom.text = c.nom
            val resume = if (c.genre == Genre.XTREAM) "Xtream · " else "M3U · "
            // Scheme removed and the address cut to 40 characters for display.
            holder.detail.text = resume + c.serveur.removePrefix("https://").removePrefix("http://").take(40)
            // Passer sur un autre abonnement exige le code ; rester sur le même n'en change rien.
            holder.itemView.setOnClickListener { siAutorise(Comptes.actif(this@ComptesActivity)?.id != c.id) { Comptes.choisir(this@ComptesActivity, c.id); ouvrir() } }
            holder.retirer.setOnClickListener { siAutorise(true) { Comptes.retirer(this@ComptesActivity, c.id); rafraichir() } }
        }
    }
}
