/*
 * Shows the premium screen, where the user picks the "jaar" or "levenslang" plan, asks for that
 * plan by mail, or enters an activation code. The chosen plan lives only in pick. refresh redraws
 * the plan selection and a status line built from Premium's ownership and trial counters. onCreate
 * calls Store.init before it reads any view or Premium value. Activation calls Premium.activate on
 * a background thread, then returns to the UI thread to show either success or the returned error
 * text.
 */
package nl.torvelix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

class PaywallActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var planYear: View
    private lateinit var planLife: View
    private lateinit var code: EditText
    private lateinit var activate: TextView
    private lateinit var codeMsg: TextView
    /**
     * Defaults to "levenslang", so the lifetime plan shows as selected until the yearly one is
     * tapped; any other value would select neither plan.
     */
    private var pick = "levenslang"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        setContentView(R.layout.activity_paywall)
        status = findViewById(R.id.pwStatus)
        planYear = findViewById(R.id.planYear)
        planLife = findViewById(R.id.planLife)
        code = findViewById(R.id.code)
        activate = findViewById(R.id.activate)
        codeMsg = findViewById(R.id.codeMsg)

        planYear.setOnClickListener { pick = "jaar"; refresh() }
        planLife.setOnClickListener { pick = "levenslang"; refresh() }
        findViewById<View>(R.id.close).setOnClickListener { finish() }
        findViewById<View>(R.id.mail).setOnClickListener { mail() }
        activate.setOnClickListener { activate() }

        // Prefills a previously stored code so activation can be retried without retyping it.
        if (Premium.code().isNotEmpty()) {
            code.setText(Premium.code())
        }
        refresh()
    }

    private fun refresh() {
        planYear.isSelected = pick == "jaar"
        planLife.isSelected = pick == "levenslang"
        val left = Premium.trialLeft()
        // Ownership takes priority over the trial: an owner with trial days left still sees the
        // active message, and a left of zero or less falls through to the expired line.
        status.text = when {
            Premium.owned() -> "Premium is actief (${Premium.expiryText()}), bedankt!"
            left > 0 -> "Nog $left dag(en) gratis proberen"
            else -> "Je gratis proefperiode is voorbij"
        }
    }

    /**
     * Builds a mailto SENDTO intent prefilled with the chosen plan. If no app can handle it,
     * startActivity throws, and a toast asks the user to mail their choice by hand instead.
     */
    private fun mail() {
        val plan = if (pick == "jaar") "Jaar (€ 15)" else "Levenslang (€ 50)"
        val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@vendor.example"))
            putExtra(Intent.EXTRA_SUBJECT, "TorveLix Premium – $plan")
            putExtra(Intent.EXTRA_TEXT,
                "Hallo,\n\nIk wil graag TorveLix Premium: $plan.\n\nMijn naam: \n\nGroet,")
        }
        try {
            startActivity(i)
        } catch (e: Exception) {
            Toast.makeText(this, "Mail naar contact@vendor.example met je keuze: $plan", Toast.LENGTH_LONG).show()
        }
    }

    private fun activate() {
        val c = code.text.toString()
        // A blank or whitespace-only code is rejected here, before any thread starts, so it never
        // reaches Premium.activate.
        if (c.isBlank()) { codeMsg.text = "Vul eerst je code in."; return }
        // Disabling the button stops a second activation from starting while one is running; it is
        // enabled again on the UI thread once a result arrives.
        activate.isEnabled = false
        codeMsg.text = "Code controleren…"
        thread {
            // A null result means success; any other value is a message shown as-is in codeMsg.
            val err = Premium.activate(this, c)
            runOnUiThread {
                // The screen may have been closed while the check ran, and this skips updating
                // views of a finishing activity.
                if (isFinishing) return@runOnUiThread
                activate.isEnabled = true
                if (err == null) {
                    codeMsg.text = "Gelukt! Premium is actief (${Premium.expiryText()})."
                    refresh()
                } else codeMsg.text = err
            }
        }
    }
}
