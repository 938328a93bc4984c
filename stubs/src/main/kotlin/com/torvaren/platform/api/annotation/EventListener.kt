// Stand-in for the web platform's listener annotation: a Spring @Component in the plugin's context.
package com.torvaren.platform.api.annotation

import org.springframework.stereotype.Component

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME) @Component
annotation class EventListener
