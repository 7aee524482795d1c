package tv.evrorio

import android.content.Context

/**
 * Se souvient des DEUX derniers directs consultés par compte — la mécanique du
 * « retour à ma chaîne » de la télécommande.
 */
object DerniereChaine {

	private fun p(ctx: Context, compte: String) =
		ctx.getSharedPreferences("direct_" + compte, Context.MODE_PRIVATE)

	/**
	 * Note un NOUVEAU direct consulté. Un identifiant déjà en tête ne fait
	 * rien : rouvrir la même chaîne ne doit pas écraser la précédente par
	 * elle-même.
	 */
	fun noter(ctx: Context, compte: String, cle: String) {
		val f = p(ctx, compte)
		val derniere = f.getString("derniere", null)
		if (derniere == cle) return
		// With no earlier direct, the previous entry is written as null, which removes it.
		f.edit()
			.putString("precedente", derniere)
			.putString("derniere", cle)
			// Horodatage de la dernière consultation.
			.putLong("le", System.currentTimeMillis())
			.apply()
	}

	/**
	 * Le direct où aller, ou null. La courante est exclue.
	 */
	fun avant(ctx: Context, compte: String, courante: String): String? {
		val f = p(ctx, compte)
		// The most recent direct wins unless it is the current one. With last B, previous A and
		// current B, the result is A; with current C, it is B.
		return f.getString("derniere", null)?.takeIf { it != courante }
			?: f.getString("precedente", null)?.takeIf { it != courante }
	}
}
