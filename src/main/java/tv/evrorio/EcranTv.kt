package tv.evrorio

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Socle des écrans à TÉLÉCOMMANDE : gestion du foyer, de la touche Retour
 * (panneaux déclarés par {@link #fermableParRetour} fermés d'abord) et du
 * remplissage sous les barres système.
 */
open class EcranTv : AppCompatActivity() {

	/** Vrai : l'écran gère lui-même les barres système, le socle ne pose
	 *  aucun remplissage. */
	protected open val pleinEcran = false

	/** Vrai : le socle s'assure qu'une vue activable a le foyer. */
	protected open val focusGere = true

	private var veille = false

	/** Les PANNEAUX fermables au Retour, du plus ancien au plus récent. */
	private val panneaux = mutableListOf<View>()

	/** À la prise de la fenêtre, s'assure qu'une vue a le foyer. */
	override fun onWindowFocusChanged(aLeFocus: Boolean) {
		super.onWindowFocusChanged(aLeFocus)
		if (!aLeFocus || !focusGere) return
		// Posted, so the check runs after this callback returns rather than inside it.
		window.decorView.post { assurerFocus() }
	}

	/** Contenu posé : à chaque mise en page, si le foyer manque ou n'est plus
	 *  visible, on le repose. */
	override fun onContentChanged() {
		super.onContentChanged()
		if (veille || !focusGere) return
		// Set once, so repeated onContentChanged calls register a single layout listener.
		veille = true
		window.decorView.viewTreeObserver.addOnGlobalLayoutListener {
			val focus = currentFocus
			// This runs only while the window has focus. A focused view that is no longer shown
			// counts as no focus.
			if (hasWindowFocus() && (focus == null || !focus.isShown)) assurerFocus()
		}
	}

	/** Le foyer visible et cliquable (ou une zone de saisie) : rien à
	 *  faire. Sinon repli sur un descendant activable, puis sur toute
	 *  la vue. */
	protected fun assurerFocus() {
		val focus = currentFocus
		if (focus != null && focus.isShown && (focus.isClickable || focus is EditText)) return
		// The focused group's own descendants are tried before the whole window.
		var cible = if (focus is ViewGroup) premierActivable(focus) else null
		if (cible == null) cible = premierActivable(window.decorView)
		cible?.requestFocus()
	}

	/** Premier descendant visible, activé, focusable et cliquable ; les zones
	 *  de saisie ne sont jamais retenues. */
	private fun premierActivable(v: View): View? {
		if (!v.isShown || !v.isEnabled) return null
		// A text field is never picked, so focus is never put on one by default.
		if (v is EditText) return null
		if (v.isFocusable && v.isClickable) return v
		if (v is ViewGroup) {
			// The search is depth-first in child order, and the first match wins.
			for (i in 0 until v.childCount) premierActivable(v.getChildAt(i))?.let { return it }
		}
		return null
	}

	/** Déclare un PANNEAU comme cible des fermetures au Retour : tant qu'il
	 *  est {@code shown}, la télécommande le masque sans toucher à l'écran. */
	protected fun fermableParRetour(v: View) {
		panneaux += v
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		onBackPressedDispatcher.addCallback(this, rappel)
	}

	/** Le dernier panneau encore visible est masqué. Faute de panneau
	 *  visible, le Retour suit son cours normal. */
	protected open fun retour() {
		// isShown also requires every ancestor to be visible. The most recently declared visible
		// panel closes first.
		val panneau = panneaux.lastOrNull { it.isShown }
		if (panneau != null) {
			panneau.visibility = View.GONE
			return
		}
		// The callback is disabled for this call so the dispatcher hands Back to the default
		// handling instead of back into retour(). It is re-enabled so later presses come here
		// again.
		rappel.isEnabled = false
		onBackPressedDispatcher.onBackPressed()
		rappel.isEnabled = true
	}

	private val rappel = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() = this@EcranTv.retour()
	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		if (pleinEcran) return
		// Le contenu est décalé des barres système et de l'encoche ; les
		// retraits sont consommés.
		val contenu = findViewById<View>(android.R.id.content) ?: return
		// The initial padding is captured once, so each inset pass replaces the offset instead of
		// adding to it.
		val g = contenu.paddingLeft; val h = contenu.paddingTop
		val d = contenu.paddingRight; val b = contenu.paddingBottom
		ViewCompat.setOnApplyWindowInsetsListener(contenu) { v, w ->
			val i = w.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
			v.setPadding(g + i.left, h + i.top, d + i.right, b + i.bottom)
			// The insets are consumed, so child views do not pad for them again.
			WindowInsetsCompat.CONSUMED
		}
		ViewCompat.requestApplyInsets(contenu)
		// Icônes claires sur les barres d'état et de navigation.
		val pilote = WindowCompat.getInsetsController(window, window.decorView)
		pilote.isAppearanceLightStatusBars = false
		pilote.isAppearanceLightNavigationBars = false
	}

	/** Échap vaut Retour. Une touche non traitée est journalisée ; pour une
	 *  flèche, seulement si le foyer n'a pas bougé. */
	override fun onKeyDown(code: Int, e: KeyEvent): Boolean {
		if (code == KeyEvent.KEYCODE_ESCAPE) {
			// This goes through the dispatcher, so open panels close first, exactly as with Back.
			onBackPressedDispatcher.onBackPressed()
			return true
		}
		val absorbee = super.onKeyDown(code, e)
		if (!absorbee && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
			|| code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
			val cible = currentFocus
			// Focus moves after this returns, so the check is posted. Unchanged focus means the
			// arrow did nothing.
			window.decorView.post {
				if (currentFocus === cible) Log.i("evrorio",
					"[touche-ignoree] " + Incidents.ecran + " " + KeyEvent.keyCodeToString(code))
			}
			return absorbee
		}
		if (!absorbee) Log.i("evrorio",
			"[touche-ignoree] " + Incidents.ecran + " " + KeyEvent.keyCodeToString(code))
		return absorbee
	}
}
