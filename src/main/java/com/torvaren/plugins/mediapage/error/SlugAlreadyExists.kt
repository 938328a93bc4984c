/*
 * Error subclass that always passes status 422, plus an optional message and extras.
 */
package com.torvaren.plugins.mediapage.error

import com.torvaren.platform.model.Error

class SlugAlreadyExists(statusMessage: String = "", extras: Map<String, Any> = mapOf()) : Error(422, statusMessage, extras)
