/*
 * Declares, without bodies, the suspend database operations on media pages: adding, updating,
 * paged and full listing, counting, deleting, and lookup by id or slug. Every operation runs on
 * the SqlClient its caller passes in, and the base Dao is given the MediaPage class.
 */
package com.torvaren.plugins.mediapage.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.plugins.mediapage.db.model.MediaPage
import io.vertx.sqlclient.SqlClient

abstract class MediaPageDao : Dao<MediaPage>(MediaPage::class.java) {
    abstract suspend fun add(mediaPage: MediaPage, sqlClient: SqlClient): Long

    abstract suspend fun update(mediaPage: MediaPage, sqlClient: SqlClient)

    abstract suspend fun getAllByPage(page: Long, sqlClient: SqlClient): List<MediaPage>

    abstract suspend fun count(sqlClient: SqlClient): Long

    abstract suspend fun deleteById(id: Long, sqlClient: SqlClient)

    /**
     * The nullable return type is how a page with no matching row is reported.
     */
    abstract suspend fun getById(id: Long, sqlClient: SqlClient): MediaPage?

    abstract suspend fun getBySlug(slug: String, sqlClient: SqlClient): MediaPage?

    abstract suspend fun getAllActive(sqlClient: SqlClient): List<MediaPage>

    abstract suspend fun getAll(sqlClient: SqlClient): List<MediaPage>
}
