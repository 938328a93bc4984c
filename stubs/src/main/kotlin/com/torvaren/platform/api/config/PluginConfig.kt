// Stand-in for the web platform's plugin config base: every plugin config carries its version.
package com.torvaren.platform.api.config

open class PluginConfig(val version: Int = 1)
