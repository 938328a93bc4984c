/*
 * Declares storage for media categories grouped under pages. A category is read or removed by its
 * id, or all of a page's categories at once by page id. A category can also be reordered, shown or
 * hidden, and moved to another page. init and uninstall set up and drop the storage, and every
 * call runs on the caller's SqlClient.
 */
package com.torvaren.plugins.mediapage.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.plugins.mediapage.db.model.MediaCategory
import io.vertx.sqlclient.SqlClient

abstract class MediaCategoryDao : Dao<MediaCategory>(MediaCategory::class.java) {
    abstract suspend fun init(sqlClient: SqlClient)

    abstract suspend fun add(category: MediaCategory, sqlClient: SqlClient): Long

    abstract suspend fun update(category: MediaCategory, sqlClient: SqlClient)

    abstract suspend fun getByPageId(pageId: Long, sqlClient: SqlClient): List<MediaCategory>

    abstract suspend fun deleteById(id: Long, sqlClient: SqlClient)

    abstract suspend fun deleteByPageId(pageId: Long, sqlClient: SqlClient)

    abstract suspend fun getById(id: Long, sqlClient: SqlClient): MediaCategory?

    abstract suspend fun count(sqlClient: SqlClient): Long

    /**
     * Takes the whole list of categories in one call, so a reordering is written as a single
     * batch.
     */
    abstract suspend fun updateSortOrders(categories: List<MediaCategory>, sqlClient: SqlClient)

    abstract suspend fun updateVisibility(id: Long, visible: Boolean, sqlClient: SqlClient)

    abstract suspend fun moveToPage(id: Long, newPageId: Long, sqlClient: SqlClient)

    abstract suspend fun uninstall(sqlClient: SqlClient)
}
