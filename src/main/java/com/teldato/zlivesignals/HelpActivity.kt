package com.teldato.zlivesignals

import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the help text; the back button closes it.
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
    }
}
