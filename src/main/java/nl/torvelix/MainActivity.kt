/*
 * The main screen and the launcher activity. A new user, with no source yet, is sent to
 * SourceActivity first; a saved source (RESULT_OK) is loaded. Loading runs on a background thread:
 * an Xtream source checks the account and loads live TV or films (the mode bar), an M3U link is
 * fetched and parsed, and status shows the outcome. The category picker and the name search give
 * the shown list. A tap plays the shown list from that row while Premium allows it, else the premium
 * page opens; a long press toggles the row's favourite.
 */
package nl.torvelix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

class MainActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var search: EditText
    private lateinit var cat: Spinner
    private lateinit var modeBar: View
    private lateinit var btnLive: View
    private lateinit var btnVod: View
    private lateinit var adapter: ChannelAdapter
    /** Xtream only: live TV (true) or films. */
    private var live = true
    private var cats: List<String> = emptyList()
    private var all: List<Channel> = emptyList()
    /** What the list shows; row positions index into it. */
    private var shown: List<Channel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        search = findViewById(R.id.search)
        cat = findViewById(R.id.cat)
        modeBar = findViewById(R.id.modeBar)
        btnLive = findViewById(R.id.btnLive)
        btnVod = findViewById(R.id.btnVod)

        adapter = ChannelAdapter(::open, ::fav)
        findViewById<RecyclerView>(R.id.list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        btnLive.setOnClickListener { live = true; load() }
        btnVod.setOnClickListener { live = false; load() }
        findViewById<View>(R.id.btnSource).setOnClickListener { chooseSource() }
        findViewById<View>(R.id.btnPremium).setOnClickListener {
            startActivity(Intent(this, PaywallActivity::class.java))
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refresh()
        })
        cat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) = refresh()
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        thread { Premium.recheck(this) }
        if (Store.type.isEmpty()) chooseSource() else load()
    }

    private fun chooseSource() =
        startActivityForResult(Intent(this, SourceActivity::class.java), SOURCE)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SOURCE && resultCode == RESULT_OK) { live = true; load() }
    }

    // The player's menu key may have toggled a favourite meanwhile.
    override fun onResume() { super.onResume(); refresh() }

    private fun load() {
        val xtream = Store.type == "xtream"
        modeBar.visibility = if (xtream) View.VISIBLE else View.GONE
        btnLive.isSelected = live; btnVod.isSelected = !live
        status.text = "Laden…"
        thread {
            var c: List<String> = emptyList()
            var l: List<Channel> = emptyList()
            val msg = try {
                if (xtream) {
                    val x = Store.xtream()
                    val exp = x.auth()
                    x.load(live).let { c = it.first; l = it.second }
                    "${l.size} ${if (live) "zenders" else "films"}" + (exp?.let { ", geldig tot $it" } ?: "")
                } else {
                    l = Net.open(Store.m3u).bufferedReader().use { M3u.parse(it) }
                    c = l.map { it.group }.distinct()
                    "${l.size} zenders"
                }
            } catch (e: Exception) { e.message ?: e.toString() }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                all = l; cats = c; status.text = msg
                cat.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    listOf("Alle", "Favorieten") + c)
                refresh()
            }
        }
    }

    /** Position 0 of cat is all channels, 1 the favourites, then the categories. */
    private fun refresh() {
        val favs = Store.favs()
        val q = search.text.toString().trim()
        val i = cat.selectedItemPosition
        shown = all.filter {
            (i <= 0 || if (i == 1) it.id in favs else it.group == cats[i - 2]) && it.name.contains(q, true)
        }
        adapter.submit(shown, favs)
    }

    private fun open(i: Int) {
        if (!Premium.active()) { startActivity(Intent(this, PaywallActivity::class.java)); return }
        Store.playing = shown
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("pos", i))
    }

    private fun fav(i: Int) { Store.toggleFav(shown[i].id); refresh() }

    private companion object { const val SOURCE = 1 }
}
