/*
 * Holds one RecyclerView row view, adding no state or behaviour of its own.
 */
package tv.evrorio

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LigneChaine(view: View) : RecyclerView.ViewHolder(view)
