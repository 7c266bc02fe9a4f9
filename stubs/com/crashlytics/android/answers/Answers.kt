// Stand-in for Crashlytics Answers analytics, which no registry here serves: each custom event is
// written to the log with its attributes and sent nowhere.
package com.crashlytics.android.answers

import android.util.Log

class CustomEvent(private val name: String) {
    private val attributes = LinkedHashMap<String, String?>()

    fun putCustomAttribute(key: String, value: String?): CustomEvent {
        attributes[key] = value
        return this
    }

    override fun toString() = "$name $attributes"
}

class Answers private constructor() {
    fun logCustom(event: CustomEvent) {
        Log.i("Answers", event.toString())
    }

    companion object {
        private val instance = Answers()

        fun getInstance() = instance
    }
}
