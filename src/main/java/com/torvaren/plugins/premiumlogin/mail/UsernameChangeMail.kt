/*
 * Builds the mail sent when a username changes, carrying the old username, the new username and a
 * link. generateParameters copies these three strings into a parameters object and adds
 * translations gathered by getTranslations under the "mail.username-change" prefix.
 * getTemplateContent loads the template text from this class's own classloader.
 */
package com.torvaren.plugins.premiumlogin.mail

import com.torvaren.platform.db.model.Translation
import com.torvaren.platform.i18n.I18nManager
import com.torvaren.platform.mail.Mail
import com.torvaren.platform.mail.MailManager
import com.torvaren.platform.mail.MailParameters

class UsernameChangeMail(
    private val oldUsername: String,
    private val newMcUsername: String,
    private val setUsernameLink: String,
) : Mail {
    companion object {
        /**
         * Holds the values passed to the template; translation keys arrive with the group prefix
         * already stripped.
         */
        data class UsernameChangeMailParameters(
            val oldUsername: String,
            val newMcUsername: String,
            val setUsernameLink: String,
            val translation: Map<String, Any>,
        ) : MailParameters
    }

    override val templatePath = "mail/username-change.hbs"

    /**
     * This is a translation key, not the subject text itself.
     */
    override val subject = "mail.username-change.subject"

    // Reads the template from this plugin's own resources
    override fun getTemplateContent(): String {
        // A missing resource fails at once with IllegalStateException instead of yielding an empty
        // template.
        val resourceStream = UsernameChangeMail::class.java.classLoader.getResourceAsStream(templatePath)
            ?: throw IllegalStateException("Template not found: $templatePath")

        // use closes the reader even if reading throws.
        return resourceStream.bufferedReader().use { it.readText() }
    }

    override suspend fun generateParameters(
        systemParameters: MailManager.Companion.SystemParameters,
        i18nManager: I18nManager,
        locale: String
    ): MailParameters {
        return UsernameChangeMailParameters(
            oldUsername = oldUsername,
            newMcUsername = newMcUsername,
            setUsernameLink = setUsernameLink,
            translation = getTranslations(
                i18nManager,
                locale,
                "mail.username-change"
            )
        )
    }

    // Collects the plugin translations under the group prefix, keyed without the prefix
    override suspend fun getTranslations(
        i18nManager: I18nManager,
        locale: String,
        groupPrefix: String,
        variables: Map<String, Map<String, Any?>>
    ): Map<String, String> {
        val allTranslations = i18nManager.getTranslations(Translation.Companion.TranslationType.PLUGIN, locale)

        // The trailing dot in the filter matters: "mail.username-change.subject" becomes
        // "subject", while a key like "mail.username-changed.x" is skipped.
        return allTranslations.keys
            .filter { it.startsWith("$groupPrefix.") }
            .associate { fullKey ->
                val resultKey = fullKey.removePrefix("$groupPrefix.")
                // Keys with no entry in variables are translated with an empty variable map.
                val keyVariables = variables[resultKey] ?: emptyMap()
                // The !! throws NullPointerException if translate returns null for a key that
                // getTranslations listed.
                val translation = i18nManager.translate(
                    Translation.Companion.TranslationType.PLUGIN,
                    locale,
                    fullKey,
                    keyVariables
                )!!

                resultKey to translation
            }
    }
}
