// Stand-in for the web platform's translation record: only the kinds of translation it keeps.
package com.torvaren.platform.db.model

class Translation {
    companion object {
        /** PLUGIN: the translations the plugins ship (`locales/<locale>.json`). */
        enum class TranslationType { PLUGIN }
    }
}
