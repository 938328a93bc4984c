// Stand-in for the web platform's bean annotations: each is a Spring @Component, found by the scan
// of a plugin's bean context (HostMain).
package com.torvaren.platform.annotation

import org.springframework.stereotype.Component

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME) @Component
annotation class Endpoint

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME) @Component
annotation class Dao

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME) @Component
annotation class Migration

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME) @Component
annotation class PermissionDefinition
