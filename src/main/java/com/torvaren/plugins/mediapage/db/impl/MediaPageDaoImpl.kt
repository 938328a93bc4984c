/*
 * Stores and reads media gallery page rows in one MySQL table through the Vert.x SQL client,
 * suspending on every query with coAwait. The table name joins tablePrefix and tableName, init
 * creates the table and uninstall drops it, so init has to run before any other call on a fresh
 * database. Each method takes its SqlClient from the caller, who decides whether several calls
 * share a connection or transaction. Reads build their column list with fields.toTableQuery and
 * turn rows into MediaPage objects with toEntities.
 */
package com.torvaren.plugins.mediapage.db.impl

import com.torvaren.platform.annotation.Dao
import com.torvaren.plugins.mediapage.db.dao.MediaPageDao
import com.torvaren.plugins.mediapage.db.model.MediaPage
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.mysqlclient.MySQLClient
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

/**
 * Spring keeps one shared instance and creates it only when first requested.
 */
@Dao
@Lazy
@Scope("singleton")
class MediaPageDaoImpl : MediaPageDao() {

    suspend fun init(sqlClient: SqlClient) {
        // IF NOT EXISTS lets init run on every start without error; the unique slug key makes
        // MySQL reject an add or update that reuses an existing slug, and createdAt and updatedAt
        // have no defaults, so callers must supply them.
        sqlClient.query(
            """
                    CREATE TABLE IF NOT EXISTS `${tablePrefix}${tableName}` (
                      `id` bigint NOT NULL AUTO_INCREMENT,
                      `title` VARCHAR(500) NOT NULL,
                      `slug` VARCHAR(255) NOT NULL,
                      `description` TEXT,
                      `active` TINYINT(1) NOT NULL DEFAULT 1,
                      `registerToThemeNav` TINYINT(1) NOT NULL DEFAULT 1,
                      `sortOrder` INT NOT NULL DEFAULT 0,
                      `createdAt` BIGINT(20) NOT NULL,
                      `updatedAt` BIGINT(20) NOT NULL,
                      PRIMARY KEY (`id`),
                      UNIQUE KEY `slug` (`slug`)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Media gallery pages.';
                """
        ).execute().coAwait()
    }

    /**
     * The id column is left out of the insert so AUTO_INCREMENT assigns it; the Tuple values must
     * stay in the same order as the column list.
     */
    override suspend fun add(mediaPage: MediaPage, sqlClient: SqlClient): Long {
        val query =
            "INSERT INTO `${tablePrefix}${tableName}` (`title`, `slug`, `description`, `active`, `registerToThemeNav`, `sortOrder`, `createdAt`, `updatedAt`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"

        val result =
            sqlClient.preparedQuery(query)
                .execute(
                    Tuple.of(
                        mediaPage.title,
                        mediaPage.slug,
                        mediaPage.description,
                        mediaPage.active,
                        mediaPage.registerToThemeNav,
                        mediaPage.sortOrder,
                        mediaPage.createdAt,
                        mediaPage.updatedAt
                    )
                ).coAwait()

        // Returns the generated id of the inserted row, which the caller needs because the passed
        // MediaPage does not receive it.
        return result.property(MySQLClient.LAST_INSERTED_ID)
    }

    /**
     * createdAt is not written, so it keeps its first value; an id matching no row changes nothing
     * and raises no error.
     */
    override suspend fun update(mediaPage: MediaPage, sqlClient: SqlClient) {
        val query =
            "UPDATE `${tablePrefix}${tableName}` SET `title` = ?, `slug` = ?, `description` = ?, `active` = ?, `registerToThemeNav` = ?, `sortOrder` = ?, `updatedAt` = ? WHERE `id` = ?"

        sqlClient.preparedQuery(query)
            .execute(
                Tuple.of(
                    mediaPage.title,
                    mediaPage.slug,
                    mediaPage.description,
                    mediaPage.active,
                    mediaPage.registerToThemeNav,
                    mediaPage.sortOrder,
                    mediaPage.updatedAt,
                    mediaPage.id
                )
            ).coAwait()
    }

    override suspend fun getAllByPage(page: Long, sqlClient: SqlClient): List<MediaPage> {
        val pageSize = 10
        // Pages count from 1, so page 3 gives (3 - 1) * 10 = 20 and returns rows 21 to 30 of the
        // sorted list.
        val offset = (page - 1) * pageSize

        // Same order as getAll and getAllActive: lower sortOrder first, and on a tie the higher,
        // newer id first, which keeps paging stable.
        val query =
            "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` ORDER BY `sortOrder` ASC, `id` DESC LIMIT $pageSize OFFSET ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(offset)).coAwait()

        return result.toEntities()
    }

    override suspend fun count(sqlClient: SqlClient): Long {
        val query = "SELECT COUNT(`id`) FROM `${tablePrefix}${tableName}`"
        val result = sqlClient.query(query).execute().coAwait()
        // Returns 0 if the result set is empty instead of reading a missing first row.
        if (result.size() == 0) {
            return 0
        }

        return result.toList()[0].getLong(0)
    }

    override suspend fun deleteById(id: Long, sqlClient: SqlClient) {
        val query = "DELETE FROM `${tablePrefix}${tableName}` WHERE `id` = ?"
        sqlClient.preparedQuery(query).execute(Tuple.of(id)).coAwait()
    }

    override suspend fun getById(id: Long, sqlClient: SqlClient): MediaPage? {
        val query =
            "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` WHERE `id` = ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(id)).coAwait()
        // id is the primary key, so at most one row matches; getOrNull(0) yields null when none
        // does.
        return result.toEntities().getOrNull(0)
    }

    override suspend fun getBySlug(slug: String, sqlClient: SqlClient): MediaPage? {
        val query =
            "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` WHERE `slug` = ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(slug)).coAwait()
        // slug is unique, so at most one row matches.
        return result.toEntities().getOrNull(0)
    }

    override suspend fun getAllActive(sqlClient: SqlClient): List<MediaPage> {
        val query =
            "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` WHERE `active` = ? ORDER BY `sortOrder` ASC, `id` DESC"
        // active is a TINYINT(1), and binding true matches rows storing 1.
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(true)).coAwait()
        return result.toEntities()
    }

    override suspend fun getAll(sqlClient: SqlClient): List<MediaPage> {
        val query =
            "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` ORDER BY `sortOrder` ASC, `id` DESC"
        val result = sqlClient.query(query).execute().coAwait()
        return result.toEntities()
    }

    suspend fun uninstall(sqlClient: SqlClient) {
        // Drops the table with all its pages; IF EXISTS keeps a repeated uninstall from failing.
        sqlClient.query("DROP TABLE IF EXISTS `${tablePrefix}${tableName}`").execute().coAwait()
    }
}
