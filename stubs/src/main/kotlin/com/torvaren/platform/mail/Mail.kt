// Stand-in for the web platform's mail contract: a template, a subject key and the parameters the
// template is rendered with (MailManager).
package com.torvaren.platform.mail

import com.torvaren.platform.i18n.I18nManager

/** The values a mail template is rendered with. */
interface MailParameters

interface Mail {
    val templatePath: String

    /** A PLUGIN translation key. */
    val subject: String

    fun getTemplateContent(): String

    suspend fun generateParameters(
        systemParameters: MailManager.Companion.SystemParameters,
        i18nManager: I18nManager,
        locale: String
    ): MailParameters

    /** The translations under [groupPrefix], keyed without it. */
    suspend fun getTranslations(
        i18nManager: I18nManager,
        locale: String,
        groupPrefix: String,
        variables: Map<String, Map<String, Any?>> = emptyMap()
    ): Map<String, String>
}
