/*
 * Shows channels in a RecyclerView, each row with a name, a logo and a favorite star. The caller
 * pushes data through submit and gets row positions back on tap and long press.
 */
package nl.torvelix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private val onOpen: (Int) -> Unit,
    private val onFav: (Int) -> Unit,
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    private var data: List<Channel> = emptyList()
    private var favs: Set<String> = emptySet()

    /**
     * Replaces both the channels and the favorite ids, then redraws every row. Favorites match on
     * Channel.id, and positions sent to the callbacks index into d.
     */
    fun submit(d: List<Channel>, f: Set<String>) {
        data = d; favs = f; notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.logo)
        val name: TextView = v.findViewById(R.id.name)
        val star: View = v.findViewById(R.id.star)
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
        val vh = VH(LayoutInflater.from(p.context).inflate(R.layout.item_channel, p, false))
        // bindingAdapterPosition is negative while the holder has no bound row, so such taps are
        // dropped instead of passing an invalid index.
        vh.itemView.setOnClickListener { vh.bindingAdapterPosition.takeIf { it >= 0 }?.let(onOpen) }
        // Returning true consumes the long press, so the plain click listener does not fire as
        // well.
        vh.itemView.setOnLongClickListener { vh.bindingAdapterPosition.takeIf { it >= 0 }?.let(onFav); true }
        return vh
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val c = data[i]
        h.name.text = c.name
        h.star.visibility = if (favs.contains(c.id)) View.VISIBLE else View.GONE
        // Logos clears the view before loading, so a recycled row never keeps the previous
        // channel's logo.
        Logos.load(h.logo, c.logo)
    }
}
