/*
 * Signals a Minecraft account that is not linked, using Error's default constructor.
 */
package com.torvaren.plugins.premiumlogin.error

import com.torvaren.platform.model.Error

class MinecraftAccountNotLinked : Error()
