// Stand-in for the web platform's panel permission: its node is the class name in UPPER_SNAKE
// without `Permission`; the argument is the icon shown in the panel.
package com.torvaren.platform.auth

import com.torvaren.platform.util.keyOf

open class PanelPermission(val icon: String) {
    open val name: String get() = keyOf(javaClass.simpleName, "Permission")
}
