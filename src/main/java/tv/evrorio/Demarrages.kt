package tv.evrorio

import android.content.Context

/**
 * Mémorise, par élément et par compte, les derniers temps de démarrage
 * mesurés (voir {@link Demarrage}).
 *
 * Chaque entrée est stockée sous la forme « horodatage;t1,t2,... », du temps
 * le plus récent au plus ancien.
 */
object Demarrages {

	/** Garde-fou : passé ce nombre de clés, les entrées les plus anciennes
	 *  sont oubliées. */
	private const val MAX = 500

	private fun p(ctx: Context, compte: String) =
		ctx.getSharedPreferences("demarrages_" + compte, Context.MODE_PRIVATE)

	/**
	 * Les temps de démarrage mesurés pour cet élément, du plus récent au plus
	 * ancien.
	 */
	fun historique(ctx: Context, compte: String, cle: String): List<Long> {
		val brut = p(ctx, compte).getString(cle, null) ?: return emptyList()
		// A stored "T;1200,900" gives [1200, 900]. The text before ';' is the timestamp, and empty
		// or non-numeric parts are dropped.
		return brut.substringAfter(';').split(',').mapNotNull { it.toLongOrNull() }
	}

	/**
	 * Mémorise un temps de démarrage ; seuls les 5 derniers sont gardés.
	 *
	 * L'horodatage passé en tête sert d'ancienneté : voir MAX.
	 */
	fun noter(ctx: Context, compte: String, cle: String, dureeMs: Long) {
		val f = p(ctx, compte)
		// The newest time comes first and only 5 are kept. A history of [5,4,3,2,1] plus 6 gives
		// [6,5,4,3,2].
		val temps = (listOf(dureeMs) + historique(ctx, compte, cle)).take(Demarrage.GARDER)
		val e = f.edit().putString(cle, "" + System.currentTimeMillis() + ";" + temps.joinToString(","))
		// This counts stored keys only. The write still pending in this editor is not included.
		val connus = f.all
		if (connus.size > MAX) {
			// Le moins récemment réécrit est, par construction, le plus ancien :
			// c'est lui que le garde-fou sacrifie, jamais la clé qu'on écrit.
			connus.entries
				.filter { it.key != cle }
				.sortedBy { (it.value as? String)?.substringBefore(';')?.toLongOrNull() ?: 0L }
				.take(connus.size - MAX)
				.forEach { e.remove(it.key) }
		}
		e.apply()
	}

	/** Le délai pour cet élément, d'après son historique. */
	fun delai(ctx: Context, compte: String, cle: String): Long =
		Demarrage.delai(historique(ctx, compte, cle))
}
