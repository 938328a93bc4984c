// Stand-in for the web platform's start: `mvn -q compile exec:exec` runs this (README).
package com.torvaren.platform.host

import kotlinx.coroutines.runBlocking

object HostMain {
    @JvmStatic
    fun main(args: Array<String>) {
        runBlocking { Host(HostSettings.fromEnvironment()).start() }
    }
}
