// Stand-in for the web platform's plugin base class; the host start (HostMain) fills its fields.
package com.torvaren.platform.api

import org.pf4j.PluginState
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File

abstract class PanoPlugin {
    lateinit var pluginId: String
        internal set
    lateinit var pluginDataFolder: File
        internal set
    lateinit var applicationContext: AnnotationConfigApplicationContext
        internal set
    lateinit var pluginBeanContext: AnnotationConfigApplicationContext
        internal set
    var pluginState: PluginState = PluginState.CREATED
        internal set

    val logger: Logger by lazy { LoggerFactory.getLogger(pluginId) }

    open suspend fun onStart() {}
    open suspend fun onEnable() {}
    open suspend fun onDisable() {}
    open suspend fun onUninstall() {}
    open suspend fun verifyLicense() {}
}
