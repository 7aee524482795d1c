package tv.evrorio

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Réglages, en rubriques : sur la télé, une grille de tuiles (picto, nom, valeur sous le nom) ;
 * sur le téléphone, une liste verticale.
 */
class ReglagesActivity : EcranTv() {

    /** Une tuile réglée : le picto, le libellé, le nom de la valeur affichée, l’action. */
    private class Tuile(
        val nom: String, @DrawableRes val picto: Int,
        val valeur: () -> String, val action: () -> Unit
    )

    // Les noms des profils de stabilité, par clé.
    private val nomsProfils = mapOf(
        "standard" to "Standard",
        "lente" to "Connexion lente",
        "rapide" to "Connexion rapide"
    )

    /**
     * The index into FORMATS_IMAGE is what gets stored, so reordering entries changes the meaning
     * of saved values. The tile drops the text after " — ".
     */
    companion object {
        /**
         * Les formats du réglage « Format d’image ». L’indice stocké (Reglages.formatImage)
         * suit cet ordre.
         */
        val FORMATS_IMAGE = listOf(
            "Ajusté — recommandé",
            "Plein écran (étiré)",
            "Zoom (rogné)"
        )

        /** Les langues proposées pour l’audio et les sous-titres : code, nom. */
        val LANGUES = listOf(
            "fr" to "Français",
            "en" to "Anglais",
            "ar" to "Arabe",
            "es" to "Espagnol",
            "pt" to "Portugais"
        )
    }

    /**
     * Set in onCreate; tuiles and lignes stay fixed for the life of the screen.
     */
    private lateinit var grille: RecyclerView
    private lateinit var message: TextView
    private lateinit var tuiles: List<Tuile>
    /**
     * Positions in lignes are adapter positions, and both the span lookup and the adapter index
     * into it.
     */
    private lateinit var lignes: List<Ligne>

    /** Une ligne de la liste : soit un titre de rubrique, soit un réglage. */
    private sealed class Ligne
    private class Entete(val titre: String) : Ligne()
    private class Reglage(val tuile: Tuile) : Ligne()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Diagnostics : on signe l’écran courant (voir Incidents.ecran).
        Incidents.ecran = "reglages"
        setContentView(R.layout.activite_reglages)
        grille = findViewById(R.id.grille)
        message = findViewById(R.id.message)

        /**
         * Each valeur is a lambda read at bind time, so tiles show the current setting after
         * rafraichir. The lignes below pick tiles by index, so reordering this list reshuffles the
         * sections.
         */
        tuiles = listOf(
            Tuile(
                "Format d'image", R.drawable.picto_vue_grille,
                { FORMATS_IMAGE[Reglages.formatImage(this).coerceIn(0, FORMATS_IMAGE.size - 1)]
                    .substringBefore(" — ") },
                { choisirFormatImage() }
            ),
            Tuile(
                "Langue audio", R.drawable.picto_langue,
                { nomLangue(Reglages.langueAudio(this), "Celle de la chaîne") },
                { choisirLangue() }
            ),
            Tuile(
                "Sous-titres", R.drawable.picto_categorie,
                { nomSousTitres() },
                { choisirSousTitres() }
            ),
            // Le filtre par langues du catalogue : par défaut tout le catalogue est affiché.
            // La mémoire du catalogue est vidée au changement.
            Tuile(
                "Langues du catalogue", R.drawable.picto_pays,
                { nomLangues() },
                { choisirLangues() }
            ),
            Tuile(
                "Contrôle parental", R.drawable.picto_parental,
                { if (Parental.actif(this)) "activé" else "désactivé" },
                { menuParental() }
            ),
            Tuile(
                "Mise à jour", R.drawable.picto_actualiser,
                { "version " + MiseAJour.versionInstallee(this) },
                { chercherMiseAJour() }
            ),
            Tuile(
                "Réinitialiser", R.drawable.picto_toutes,
                { "tout remettre comme au premier jour" },
                { reinitialiser() }
            ),
            // L’ID de l’appareil, à donner au revendeur pour activer Evrorio.
            Tuile(
                "ID de cette télé (MAC)", R.drawable.picto_compte,
                { Licence.mac(this).ifEmpty { "pas encore connu" } },
                { montrerMac() }
            ),
            // Les licences libres embarquées : une simple note derrière la tuile.
            Tuile(
                "Licences libres", R.drawable.picto_categorie,
                { "FFmpeg (LGPL 2.1+)" },
                { montrerLicences() }
            ),
            // Ce que Evrorio garde, et où.
            Tuile(
                "Confidentialité", R.drawable.picto_compte,
                { "ce que Evrorio garde, et où" },
                { Confidentialite.montrer(this) }
            ),
            Tuile(
                "Stabilité de la lecture", R.drawable.picto_parametres,
                { nomProfil() },
                { choisirProfil() }
            ),
            Tuile(
                "Format du flux", R.drawable.picto_chaines,
                { nomFormat() },
                { choisirFormat() }
            ),
            // Les deux réglages d'assistance (User-Agent, Referer) se découvrent dans un
            // même sous-menu, accessible depuis une seule entrée en bas de liste.
            Tuile(
                "Réglages de l'assistance", R.drawable.picto_compte,
                { nomAssistance() },
                { assistance() }
            )
        )

        // Les rubriques : trois groupes sur un même patron — un titre, puis les tuiles —
        // sur la grille comme sur la liste.
        lignes = listOf(
            Entete("Image et son"),
            Reglage(tuiles[0]), Reglage(tuiles[1]), Reglage(tuiles[2]),
            Entete("Application"),
            Reglage(tuiles[3]), Reglage(tuiles[4]), Reglage(tuiles[5]),
            Reglage(tuiles[6]), Reglage(tuiles[7]), Reglage(tuiles[8]), Reglage(tuiles[9]),
            Entete("Si une chaîne coupe ou ne s'ouvre pas"),
            Reglage(tuiles[10]), Reglage(tuiles[11]), Reglage(tuiles[12])
        )

        /**
         * Portrait is treated as a phone, with one column of rows; landscape gets four columns of
         * cards.
         */
        val etroit = resources.displayMetrics.let { it.widthPixels < it.heightPixels }
        val colonnes = if (etroit) 1 else 4
        grille.layoutManager = GridLayoutManager(this, colonnes).apply {
            // A heading spans every column so each section starts on its own row. In the
            // one-column layout every row has span 1 either way.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Les titres de rubrique occupent la largeur entière ; les tuiles, une case.
                override fun getSpanSize(position: Int): Int =
                    if (lignes[position] is Entete) colonnes else 1
            }
        }
        /**
         * etroit doubles as the adapter's telephone flag, choosing row layouts over cards.
         */
        grille.adapter = Adaptateur(etroit)
        // Bilan des tampons rejetés à la lecture, s'il y en a un : on le montre.
        Reglages.tamponsRejetes(this)?.let { message.text = it }
        // Focus sur la première tuile (la position 0 est un titre) une fois la grille posée.
        grille.post { grille.getChildAt(1)?.requestFocus() }

        // Si le contrôle parental est actif, le code est demandé avant d’afficher les réglages.
        if (Parental.actif(this)) {
            // INVISIBLE hides the settings behind the code prompt but keeps them laid out. If the
            // prompt is cancelled, the screen closes.
            grille.visibility = View.INVISIBLE
            DemandeCode.demander(
                this,
                "Les Paramètres sont protégés par le code parental.",
                {
                    grille.visibility = View.VISIBLE
                    // An invisible view can't take focus, so focus is requested again once the
                    // code is accepted. Child 1 is the first tile only while the list sits at the
                    // top, where child 0 is the first heading.
                    grille.post { grille.getChildAt(1)?.requestFocus() }
                },
                { finish() }
            )
        }
    }

    /**
     * Contrôle parental : s’il est inactif, la création d’un code l’active ; sinon, un menu
     * pour le gérer.
     */
    private fun menuParental() {
        // Première activation directe : la création demande son code, puis rend un bilan.
        if (!Parental.actif(this)) {
            // When creation is abandoned, the flag is false: nothing is shown and parental control
            // stays off.
            DemandeCode.creer(this, { cree ->
                if (cree) rafraichir("Contrôle parental activé. Les contenus adultes sont verrouillés.")
            })
            return
        }
        // The lock count is read when the menu opens. The option order must match the when
        // branches below.
        val options = listOf(
            "Changer le code",
            "Chaînes et rubriques verrouillées (${Parental.listeVerrous(this).size})",
            "Contenus adultes : toujours verrouillés",
            "Désactiver le contrôle parental"
        )
        AlertDialog.Builder(this)
            .setTitle("Contrôle parental — activé")
            .setItems(options.toTypedArray()) { _, w ->
                when (w) {
                    // Changing the code reuses the creation flow. The message appears only if a
                    // code was saved.
                    0 -> DemandeCode.creer(this, { if (it) rafraichir("Nouveau code parental enregistré.") })
                    1 -> montrerVerrous()
                    2 -> AlertDialog.Builder(this).setTitle("Contenus adultes")
                        .setMessage("Les rubriques adultes (XX, XXX, « adulte », « 18+ »…) et les " +
                            "chaînes que le fournisseur déclare adultes sont verrouillées d'office : " +
                            "visibles avec le cadenas, sans logo ni affiche, et le code est demandé " +
                            "à chaque lecture. Pour les ouvrir sans code, il faut désactiver le " +
                            "contrôle parental.")
                        .setPositiveButton("Fermer", null).show()
                    3 -> montrerSurAnnuler(
                        AlertDialog.Builder(this)
                            .setTitle("Désactiver le contrôle parental ?")
                            .setMessage("Plus aucun code ne sera demandé. Les chaînes que vous " +
                                "avez verrouillées le redeviendront si vous le réactivez.")
                            .setPositiveButton("Désactiver") { _, _ ->
                                Parental.desactiver(this)
                                rafraichir("Contrôle parental désactivé.")
                            }
                            .setNegativeButton("Annuler", null)
                    )
                }
            }
            .setNegativeButton("Fermer", null).show()
    }

    /** Les chaînes et rubriques verrouillées : un OK pour déverrouiller. */
    private fun montrerVerrous() {
        val cles = Parental.listeVerrous(this)
        // With no locks, a help note replaces the list.
        if (cles.isEmpty()) {
            AlertDialog.Builder(this).setTitle("Aucun verrou")
                .setMessage("Pour verrouiller une chaîne ou toute sa rubrique : pendant la " +
                    "lecture, OK puis « Verrouiller cette chaîne » ou « Verrouiller cette rubrique ».")
                .setPositiveButton("Fermer", null).show()
            return
        }
        AlertDialog.Builder(this).setTitle("OK sur une ligne pour la déverrouiller")
            .setItems(cles.map { Parental.nom(this, it) }.toTypedArray()) { _, w ->
                Parental.verrouiller(this, cles[w], false)
                // cles[w] comes from the list taken when the dialog opened.
                rafraichir("Déverrouillé : ${Parental.nom(this, cles[w])}.")
            }
            .setNegativeButton("Fermer", null).show()
    }

    /**
     * Boîte à choix unique : le choix est appliqué aussitôt par [poser], la boîte se ferme et
     * un message le confirme.
     */
    private fun choisir(titre: String, noms: List<String>, coche: Int, poser: (Int) -> Unit) {
        // Tapping a row applies it at once; there is no OK button. Fermer leaves the setting
        // untouched.
        AlertDialog.Builder(this).setTitle(titre)
            .setSingleChoiceItems(noms.toTypedArray(), coche) { dialogue, w ->
                poser(w)
                dialogue.dismiss()
                // Only the part before " — " is echoed, so "Standard — recommandé" becomes
                // "Standard". A label without it stays whole.
                rafraichir("Enregistré : $titre — ${noms[w].substringBefore(" — ")}.")
            }
            .setNegativeButton("Fermer", null).show()
    }

    /** Montre le message, rafraîchit toutes les tuiles. */
    private fun rafraichir(texte: String) {
        message.text = texte
        // Rebinding every row re-runs each tile's valeur lambda, so a setting changed by a dialog
        // shows its new value. Headings are rebound too.
        grille.adapter?.notifyItemRangeChanged(0, lignes.size)
        Log.i("evrorio", "[reglages] $texte")
    }

    /** Le nom d’une langue d’après son code ; [vide] si le code est vide. */
    private fun nomLangue(code: String, vide: String): String =
        if (code.isEmpty()) vide
        else LANGUES.firstOrNull { it.first == code }?.second ?: code

    /** « Langues du catalogue » pour la tuile : tout, ou la courte liste choisie. */
    private fun nomLangues(): String =
        if (Reglages.filtreLangues(this)) "Français, anglais, Afrique" else "Tout le catalogue (par défaut)"

    /**
     * Le filtre par langues du catalogue : tout le catalogue du fournisseur, ou la courte
     * liste (français, anglais, Afrique). Un changement vide la mémoire du catalogue.
     */
    private fun choisirLangues() {
        // The stored values are in the same order as the labels below. An unknown stored value
        // checks the first row.
        val codes = listOf(Reglages.LANGUES_TOUT, Reglages.LANGUES_CLIENTS)
        choisir(
            "Langues du catalogue",
            listOf(
                "Tout le catalogue du fournisseur — par défaut",
                "Seulement français, anglais, Afrique (filtre)"
            ),
            codes.indexOf(Reglages.langues(this)).coerceAtLeast(0)
        ) { w ->
            if (codes[w] != Reglages.langues(this)) {
                // The comparison above means that picking the current choice again keeps the
                // cached catalogue.
                Reglages.poserLangues(this, codes[w])
                // La mémoire du catalogue est vidée.
                Memoire.compte = null
                // compte, direct and titres are all dropped together, so none of them survives
                // from the previous filter.
                Memoire.direct = emptyList()
                Memoire.titres.clear()
            }
        }
    }

    /**
     * Any stored value other than "m3u8" or "ts", including "auto", reads as automatic.
     */
    private fun nomFormat() = when (Reglages.format(this)) {
        Reglages.HLS -> "HLS (.m3u8)"
        Reglages.TS -> "MPEG-TS (.ts)"
        else -> "Automatique"
    }

    /** Choix du format du flux. */
    private fun choisirFormat() {
        // Values and labels share one order. An unknown stored value checks Automatique.
        val valeurs = listOf(Reglages.AUTO, Reglages.HLS, Reglages.TS)
        choisir("Format du flux", listOf("Automatique — recommandé", "HLS (.m3u8)", "MPEG-TS (.ts)"),
            valeurs.indexOf(Reglages.format(this)).coerceAtLeast(0)) { w ->
            Reglages.poserFormat(this, valeurs[w])
        }
    }

    /** Le nom du profil actif, pour la tuile ; libellé neutre pour un profil inconnu. */
    private fun nomProfil(): String {
        val profil = Reglages.profil(this)
        // A null profile, or one whose cle has no name in nomsProfils, shows the neutral label.
        return profil?.let { nomsProfils[it.cle] } ?: "Personnalisé (ancienne version)"
    }

    /** Choix du profil de stabilité de la lecture. */
    private fun choisirProfil() {
        // The labels follow Reglages.PROFILS order, since the chosen index picks the profile. A
        // null or unlisted profile gives -1, so no row is checked.
        choisir(
            "Stabilité de la lecture",
            listOf(
                "Standard — recommandé",
                "Connexion lente — plus stable, démarre un peu plus tard",
                "Connexion rapide — démarre plus vite"
            ),
            Reglages.PROFILS.indexOf(Reglages.profil(this))
        ) { w -> Reglages.poserProfil(this, Reglages.PROFILS[w]) }
    }

    /** Choix du format d’image. */
    private fun choisirFormatImage() {
        // The stored index is clamped for display, so a stored 5 checks "Zoom (rogné)" at index 2.
        // The tile applies the same clamp.
        choisir("Format d'image", FORMATS_IMAGE,
            Reglages.formatImage(this).coerceIn(0, FORMATS_IMAGE.size - 1)) { w ->
            Reglages.poserFormatImage(this, w)
        }
    }

    /** Le nom du réglage des sous-titres, pour la tuile. */
    private fun nomSousTitres(): String = when (val code = Reglages.sousTitres(this)) {
        "" -> "Automatiques"
        "off" -> "Désactivés"
        else -> nomLangue(code, code)
    }

    /** Choix des sous-titres (Reglages.poserSousTitres) — par défaut : automatiques. */
    private fun choisirSousTitres() {
        // Codes line up with labels: index 0 stores "" (automatic), 1 stores "off", then come the
        // LANGUES codes, so index 2 stores "fr".
        val codes = listOf("", "off") + LANGUES.map { it.first }
        choisir("Sous-titres",
            listOf("Automatiques — ceux de la chaîne", "Désactivés") + LANGUES.map { it.second },
            codes.indexOf(Reglages.sousTitres(this)).coerceAtLeast(0)) { w ->
            Reglages.poserSousTitres(this, codes[w])
        }
    }

    /** Choix de la langue audio : celle de la chaîne (code vide) ou une langue de la liste. */
    private fun choisirLangue() {
        // Index 0 stores an empty code, meaning the channel's own audio; index 1 stores "fr".
        val codes: List<String> = listOf("") + LANGUES.map { it.first }
        choisir("Langue audio",
            listOf("Celle de la chaîne — recommandé") + LANGUES.map { it.second },
            codes.indexOf(Reglages.langueAudio(this)).coerceAtLeast(0)) { w ->
            Reglages.poserLangueAudio(this, codes[w])
        }
    }

    /** Cherche une version plus récente et la propose s’il y en a une. */
    private fun chercherMiseAJour() {
        message.text = getString(R.string.maj_recherche)
        lifecycleScope.launch {
            // The lookup runs on the IO dispatcher. The rest of the coroutine resumes on the main
            // thread, and lifecycleScope cancels it if the screen is destroyed.
            val nouvelle = withContext(Dispatchers.IO) { MiseAJour.chercher(this@ReglagesActivity) }
            if (nouvelle == null) {
                message.text = getString(R.string.maj_a_jour,
                    MiseAJour.versionInstallee(this@ReglagesActivity))
            } else {
                // The status line is cleared before the offer dialog appears.
                message.text = ""
                MiseAJour.proposer(this@ReglagesActivity, nouvelle)
            }
        }
    }

    /**
     * Les licences libres : FFmpeg (LGPL) et Media3 (Apache 2.0), avec l’adresse où trouver
     * le texte des licences et les sources de FFmpeg.
     */
    private fun montrerLicences() {
        val bouton = AlertDialog.Builder(this)
            .setTitle("Licences libres")
            .setMessage(
                "Evrorio IPTV décode le son de certaines chaînes (MP2, AC3, E-AC3, DTS…) " +
                "avec FFmpeg 6.0, logiciel libre sous licence GNU LGPL version 2.1 ou ultérieure, " +
                "construit sans option GPL.\n\n" +
                "La lecture repose sur AndroidX Media3 (licence Apache 2.0).\n\n" +
                "Le texte des licences, les sources exactes de FFmpeg et la manière de le " +
                "reconstruire : appli-tv.example/licences"
            )
            .setPositiveButton("Fermer", null)
            .show().getButton(AlertDialog.BUTTON_POSITIVE)
        // The close button takes focus so the remote can dismiss the note at once.
        bouton?.requestFocus()
    }

    /**
     * L’ID de l’appareil à donner au revendeur pour activer Evrorio. Tant qu’il n’est pas connu,
     * le message invite à connecter la télé à Internet.
     */
    private fun montrerMac() {
        // An empty MAC means it is not known yet; the message then asks for a connection instead.
        val mac = Licence.mac(this)
        val bouton = AlertDialog.Builder(this)
            .setTitle("ID de cette télé (MAC)")
            .setMessage(
                if (mac.isEmpty())
                    "Pas encore connu : connectez la télé à Internet et relancez Evrorio."
                else
                    "$mac\n\n" +
                        "Donnez-le à votre revendeur pour activer Evrorio ou recevoir votre abonnement."
            )
            .setPositiveButton("Fermer", null)
            .show().getButton(AlertDialog.BUTTON_POSITIVE)
        bouton?.requestFocus()
    }

    /**
     * « Réinitialiser » : remet tous les réglages comme au premier jour, derrière une
     * confirmation.
     */
    private fun reinitialiser() {
        montrerSurAnnuler(
            AlertDialog.Builder(this).setTitle("Réinitialiser les paramètres ?")
                .setMessage("Tous les paramètres reviennent comme au premier jour. Vos " +
                    "abonnements et vos favoris ne sont pas touchés.")
                .setPositiveButton("Réinitialiser") { _, _ ->
                    Reglages.parDefaut(this)
                    // Reglages.parDefaut runs before rafraichir so the tiles show the defaults.
                    rafraichir("Paramètres remis comme au premier jour.")
                }
                .setNegativeButton("Annuler", null)
        )
    }

    /** Affiche une boîte de confirmation et place le focus sur le bouton « Annuler ». */
    private fun montrerSurAnnuler(builder: AlertDialog.Builder) {
        // Focus starts on the cancel button so that a stray OK on the remote doesn't confirm the
        // action. getButton is read after show(), once the buttons exist.
        val boutonAnnuler = builder.show().getButton(AlertDialog.BUTTON_NEGATIVE)
        boutonAnnuler?.requestFocus()
    }

    /** Le libellé de la tuile d'assistance : l'état du réglage initial, ou « actif ». */
    private fun nomAssistance(): String =
        if (Reglages.agent(this) == Reglages.AGENTS[0] && Reglages.referent(this).isEmpty())
            "sur demande du support" else "réglage spécial actif"

    /**
     * Le sous-menu d'assistance, accessible depuis une entrée discrète en bas de liste.
     * Confirmation préalable : un mauvais choix peut faire échouer la lecture.
     */
    private fun assistance() {
        montrerSurAnnuler(
            AlertDialog.Builder(this)
                .setTitle("Assistance")
                .setMessage("À n'utiliser que si le support vous le demande : ces choix " +
                    "servent quand un fournisseur refuse le lecteur.")
                .setPositiveButton("Continuer") { _, _ -> choixAssistance() }
                .setNegativeButton("Annuler", null)
        )
    }

    /** Choix de l’identification du lecteur (User-Agent), ou retrait du referer personnalisé. */
    private fun choixAssistance() {
        val options = mutableListOf(
            "Identification standard — recommandé",
            "S'identifier comme VLC",
            "S'identifier comme un navigateur"
        )
        // La dernière entrée n'apparaît que si un referer personnalisé est en vigueur.
        if (Reglages.referent(this).isNotEmpty()) {
            options.add("Retirer le referer personnalisé")
        }
        // The checked row is the current agent's position in Reglages.AGENTS, so the first three
        // labels must follow that order. An agent not in the list gives -1 and no row is checked.
        // An index at or past AGENTS.size can only be the referer entry, which clears the referer
        // instead of setting an agent.
        choisir("Assistance", options, Reglages.AGENTS.indexOf(Reglages.agent(this))) { w ->
            if (w < Reglages.AGENTS.size) Reglages.poserAgent(this, Reglages.AGENTS[w])
            else Reglages.poserReferent(this, "")
        }
    }

    /**
     * La grille des réglages : les titres de rubrique, puis les tuiles (picto, nom, valeur).
     * Sur la télé, des cartes ; sur le téléphone, des lignes.
     */
    private inner class Adaptateur(val telephone: Boolean) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * 0 is a heading and 1 a tile; onCreateViewHolder and onBindViewHolder rely on this
         * mapping.
         */
        override fun getItemViewType(position: Int): Int =
            if (lignes[position] is Entete) 0 else 1

        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(p.context)
            if (t == 0) {
                val vue = inflater.inflate(R.layout.item_reglage_entete, p, false)
                return Titre(vue)
            }
            val vue = inflater.inflate(
                if (telephone) R.layout.item_reglage_ligne else R.layout.item_carte, p, false
            )
            return Case(vue)
        }

        override fun getItemCount() = lignes.size

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            // Headings are bound by casting itemView to TextView, so the heading layout's root
            // must be a TextView.
            when (val ligne = lignes[i]) {
                is Entete -> (h.itemView as TextView).text = ligne.titre
                is Reglage -> {
                    // Only type-1 rows are Case holders, so the cast holds as long as
                    // getItemViewType and this when agree.
                    val reglage = h as Case
                    val tuile = ligne.tuile
                    reglage.picto.setImageResource(tuile.picto)
                    reglage.nom.text = tuile.nom
                    reglage.sous.text = tuile.valeur()
                    // The listener is set on every bind because holders are recycled between
                    // tiles.
                    reglage.itemView.setOnClickListener { tuile.action() }
                }
            }
        }

        /**
         * Both item_reglage_ligne and item_carte must contain picto, nom and sous.
         */
        inner class Case(v: View) : RecyclerView.ViewHolder(v) {
            val picto: ImageView = v.findViewById(R.id.picto)
            val nom: TextView = v.findViewById(R.id.nom)
            val sous: TextView = v.findViewById(R.id.sous)
        }

        inner class Titre(v: View) : RecyclerView.ViewHolder(v)
    }
}
