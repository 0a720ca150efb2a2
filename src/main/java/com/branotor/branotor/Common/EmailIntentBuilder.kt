/*
 * Recipients, subject and body are collected through chained calls that each return the builder.
 * start then sends them both percent-encoded inside the mailto URI and as intent extras.
 */
package com.branotor.branotor.Common

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Builds a mailto: intent (recipient, subject, body) and opens a mail app with it.
 */
class EmailIntentBuilder private constructor(private val context: Context) {
    private val to = ArrayList<String>()
    private var subject = ""
    private var body = ""

    fun to(address: String) = apply { to.add(address) }

    fun subject(text: String) = apply { subject = text }

    fun body(text: String) = apply { body = text }

    fun start() {
        // Example: the subject "Hi there" becomes Hi%20there, and several recipients are joined by
        // commas.
        val uri = "mailto:" + to.joinToString(",") { Uri.encode(it) } +
                "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)
        // ACTION_SENDTO with a mailto URI offers only mail apps; startActivity throws
        // ActivityNotFoundException when none is installed.
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(uri)).apply {
            putExtra(Intent.EXTRA_EMAIL, to.toTypedArray())
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        })
    }

    companion object {
        fun from(context: Context) = EmailIntentBuilder(context)
    }
}
