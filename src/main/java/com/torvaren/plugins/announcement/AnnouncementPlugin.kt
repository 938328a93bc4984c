/*
 * Defines a platform plugin whose only startup action logs that it started.
 */
package com.torvaren.plugins.announcement

import com.torvaren.platform.api.PanoPlugin

class AnnouncementPlugin : PanoPlugin() {
    override suspend fun onStart() {
        logger.info("Started!")
    }
}
