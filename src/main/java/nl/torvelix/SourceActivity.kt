/*
 * Lets the user choose between an Xtream account and an M3U link, shows the stored values and
 * writes the chosen source back through Store. A local xtream flag decides which input group is
 * visible and which branch the save button validates. A valid save sets RESULT_OK and finishes;
 * invalid input shows a toast and keeps the screen open.
 */
package nl.torvelix

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

class SourceActivity : Activity() {
    private var xtream = true

    override fun onCreate(b: Bundle?) {
        // Store.init comes first because every Store property read below goes through sp.
        super.onCreate(b); Store.init(this)
        setContentView(R.layout.activity_source)

        val rXt = findViewById<View>(R.id.rXtream)
        val rM3 = findViewById<View>(R.id.rM3u)
        val xBox = findViewById<View>(R.id.xtreamBox)
        val server = findViewById<EditText>(R.id.server)
        val user = findViewById<EditText>(R.id.user)
        val pass = findViewById<EditText>(R.id.pass)
        val m3u = findViewById<EditText>(R.id.m3u)

        // Only a stored "m3u" opens the link form; an empty, not yet set type starts on Xtream.
        xtream = Store.type != "m3u"
        // Keeps both selectors and both input groups in step with xtream; it runs once for the
        // initial state and again after each tap.
        fun update() {
            rXt.isSelected = xtream; rM3.isSelected = !xtream
            xBox.visibility = if (xtream) View.VISIBLE else View.GONE
            m3u.visibility = if (xtream) View.GONE else View.VISIBLE
        }
        update()
        rXt.setOnClickListener { xtream = true; update() }
        rM3.setOnClickListener { xtream = false; update() }
        // Wachtwoordveld in het standaardlettertype tonen
        pass.typeface = Typeface.DEFAULT

        // Bewaarde waarden tonen
        server.setText(Store.server); user.setText(Store.user)
        pass.setText(Store.pass); m3u.setText(Store.m3u)

        findViewById<View>(R.id.save).setOnClickListener {
            if (xtream) {
                // Server and user are trimmed, but the password is kept exactly as typed since
                // spaces can be part of it.
                val s = server.text.toString().trim(); val u = user.text.toString().trim(); val p = pass.text.toString()
                if (s.isEmpty() || u.isEmpty() || p.isEmpty()) { toast("Vul server, gebruikersnaam en wachtwoord in"); return@setOnClickListener }
                // Values and type are written only after all three fields pass, so on invalid
                // input the previous source stays in effect.
                Store.server = s; Store.user = u; Store.pass = p; Store.type = "xtream"
            } else {
                val u = m3u.text.toString().trim()
                // The case-insensitive prefix check accepts both http and https links.
                if (!u.startsWith("http", true)) { toast("Vul een geldige link in (begint met http)"); return@setOnClickListener }
                Store.m3u = u; Store.type = "m3u"
            }
            // Fields of the source that was not chosen keep their old values in Store.
            setResult(Activity.RESULT_OK); finish()
        }
    }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()
}
