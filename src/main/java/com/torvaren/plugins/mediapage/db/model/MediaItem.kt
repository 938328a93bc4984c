/*
 * Media entry row model tied to a category by categoryId, holding file and thumbnail paths, file
 * metadata and dimensions; type defaults to the string IMAGE.
 */
package com.torvaren.plugins.mediapage.db.model

import com.torvaren.platform.db.DBEntity

open class MediaItem(
    val id: Long = -1,
    val categoryId: Long = -1,
    val type: String = "IMAGE",
    val title: String = "",
    val description: String = "",
    val filePath: String = "",
    val thumbnailPath: String = "",
    val originalFileName: String = "",
    val mimeType: String = "",
    val fileSize: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Int = 0,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
) : DBEntity()
