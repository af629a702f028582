/*
 * Extends the SDK's developer-info screen so that a long press on a list row copies that row's two
 * lines of text to the clipboard. The first line becomes the clip label and the second becomes the
 * copied value.
 */
package com.obnerex.community.sdk

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.obnerex.community.R
import com.salesforce.androidsdk.ui.DevInfoActivity

class CommunityDevInfoActivity : DevInfoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Returning true consumes the long press. Any failure, such as a row that lacks either
        // text view, is printed and returns false.
        findViewById<ListView>(R.id.list)!!.setOnItemLongClickListener { _, view, _, _ ->
            try {
                val clip = ClipData.newPlainText(
                    view.findViewById<TextView>(android.R.id.text1)!!.text,
                    view.findViewById<TextView>(android.R.id.text2)!!.text,
                )
                clipboard.setPrimaryClip(clip)
                // From API 33 onward the system shows its own clipboard confirmation, so the toast
                // appears only on older versions.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                    Toast.makeText(this, "Copied value", Toast.LENGTH_SHORT).show()
                }
                true
            } catch (t: Throwable) {
                t.printStackTrace()
                false
            }
        }
    }
}
