/*
 * Declares storage for media items filed under categories. Items are read, counted and removed per
 * category, read across a whole page, and reordered as a batch. Unlike MediaCategoryDao, it
 * declares no init or uninstall of its own.
 */
package com.torvaren.plugins.mediapage.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.plugins.mediapage.db.model.MediaItem
import io.vertx.sqlclient.SqlClient

abstract class MediaItemDao : Dao<MediaItem>(MediaItem::class.java) {
    abstract suspend fun add(item: MediaItem, sqlClient: SqlClient): Long

    abstract suspend fun update(item: MediaItem, sqlClient: SqlClient)

    abstract suspend fun getByCategoryId(categoryId: Long, sqlClient: SqlClient): List<MediaItem>

    abstract suspend fun deleteById(id: Long, sqlClient: SqlClient)

    abstract suspend fun deleteByCategoryId(categoryId: Long, sqlClient: SqlClient)

    abstract suspend fun getById(id: Long, sqlClient: SqlClient): MediaItem?

    abstract suspend fun countByCategoryId(categoryId: Long, sqlClient: SqlClient): Long

    abstract suspend fun count(sqlClient: SqlClient): Long

    /**
     * Reads by page id although items are filed by category, so a page can be loaded without one
     * call per category.
     */
    abstract suspend fun getByPageId(pageId: Long, sqlClient: SqlClient): List<MediaItem>

    abstract suspend fun updateSortOrders(items: List<MediaItem>, sqlClient: SqlClient)
}
