/*
 * Builds a dialog whose three text fields start with the "number", "expire" and "code" arguments.
 * OK passes the fields' current texts to the host activity through DirectInputListener; Cancel
 * only closes the dialog.
 */
package com.teldato.zlivesignals

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText

import androidx.fragment.app.DialogFragment

/**
 * The card dialog: shows the number, expiry and code passed in its arguments and hands the entered
 * values back to the activity, which implements DirectInputListener.
 */
class DirectInputFragment : DialogFragment() {

    interface DirectInputListener {
        fun onFinishEditDialog(number: String, expire: String, code: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The layout is inflated without a parent because setView below places it inside the
        // dialog.
        val view = activity.layoutInflater.inflate(R.layout.fragment_direct_input, null)
        val number = view.findViewById<EditText>(R.id.card_number)
        val expire = view.findViewById<EditText>(R.id.card_expire)
        val code = view.findViewById<EditText>(R.id.card_code)
        number.setText(arguments?.getString("number"))
        expire.setText(arguments?.getString("expire"))
        code.setText(arguments?.getString("code"))

        // The OK handler casts the host activity without a check, so the host must implement
        // DirectInputListener or OK throws ClassCastException.
        return AlertDialog.Builder(activity)
            .setView(view)
            .setPositiveButton("OK") { _, _ ->
                (activity as DirectInputListener).onFinishEditDialog(
                    number.text.toString(), expire.text.toString(), code.text.toString())
            }
            .setNegativeButton("Cancel", null)
            .create()
    }
}
