// Stand-in for the web platform's i18n manager: PLUGIN translations read from every
// `locales/<locale>.json` resource on the class path, nested keys joined with dots.
package com.torvaren.platform.i18n

import com.torvaren.platform.db.model.Translation.Companion.TranslationType
import io.vertx.core.json.JsonObject
import java.util.concurrent.ConcurrentHashMap

class I18nManager {
    private val loaded = ConcurrentHashMap<Pair<TranslationType, String>, Map<String, String>>()

    fun getTranslations(type: TranslationType, locale: String): Map<String, String> =
        loaded.computeIfAbsent(type to locale) {
            val translations = linkedMapOf<String, String>()
            I18nManager::class.java.classLoader.getResources("locales/$locale.json").toList().forEach { url ->
                flatten("", JsonObject(url.readText()), translations)
            }
            translations
        }

    /** The translation with each `{name}` replaced by its variable; null when the key is unknown. */
    fun translate(type: TranslationType, locale: String, key: String, variables: Map<String, Any?> = emptyMap()): String? =
        getTranslations(type, locale)[key]?.let { text ->
            variables.entries.fold(text) { acc, (name, value) -> acc.replace("{$name}", value.toString()) }
        }

    private fun flatten(prefix: String, json: JsonObject, into: MutableMap<String, String>) {
        json.forEach { (key, value) ->
            if (value is JsonObject) flatten("$prefix$key.", value, into) else into["$prefix$key"] = value.toString()
        }
    }
}
