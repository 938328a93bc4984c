/*
 * Stores the media categories of gallery pages in one MySQL table, named by the inherited
 * tablePrefix and tableName, through the Vert.x SQL client, awaiting each statement in a
 * coroutine. init has to run before the other methods, because it creates the table and then tries
 * to add the visible column to tables made without it. Every method takes its SqlClient from the
 * caller, so the caller decides whether calls share a connection or a transaction. Reads build
 * their column list from the inherited fields and map rows back with toEntities, and booleans are
 * written as 1 or 0.
 */
package com.torvaren.plugins.mediapage.db.impl

import com.torvaren.platform.annotation.Dao
import com.torvaren.plugins.mediapage.db.dao.MediaCategoryDao
import com.torvaren.plugins.mediapage.db.model.MediaCategory
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.mysqlclient.MySQLClient
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

/**
 * Spring creates a single shared instance, and only when it is first requested.
 */
@Dao
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
@Lazy
class MediaCategoryDaoImpl : MediaCategoryDao() {
    override suspend fun init(sqlClient: SqlClient) {
        sqlClient
            .query(
                """
                    CREATE TABLE IF NOT EXISTS `$tablePrefix$tableName` (
                      `id` bigint NOT NULL AUTO_INCREMENT,
                      `pageId` bigint NOT NULL,
                      `title` VARCHAR(500) NOT NULL,
                      `description` TEXT,
                      `visible` TINYINT(1) NOT NULL DEFAULT 1,
                      `sortOrder` INT NOT NULL DEFAULT 0,
                      `createdAt` BIGINT(20) NOT NULL,
                      PRIMARY KEY (`id`),
                      KEY `pageId` (`pageId`)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Media categories within gallery pages.';
                """.trimIndent()
            )
            .execute()
            .coAwait()

        // Migration: add visible column to existing installations
        try {
            // On a table that already has the column, such as one just made by the CREATE above,
            // this ALTER fails; the catch swallows that error, and any other, so init still
            // finishes.
            sqlClient
                .query(
                    "ALTER TABLE `$tablePrefix$tableName` ADD COLUMN `visible` TINYINT(1) NOT NULL DEFAULT 1 AFTER `description`"
                )
                .execute()
                .coAwait()
        } catch (_: Exception) {
            // Column already exists
        }
    }

    /**
     * id is left to AUTO_INCREMENT, and createdAt is stored exactly as the caller set it.
     */
    override suspend fun add(category: MediaCategory, sqlClient: SqlClient): Long {
        val query =
            "INSERT INTO `$tablePrefix$tableName` (`pageId`, `title`, `description`, `visible`, `sortOrder`, `createdAt`) " +
                    "VALUES (?, ?, ?, ?, ?, ?)"

        val rows = sqlClient
            .preparedQuery(query)
            .execute(
                Tuple.of(
                    category.pageId,
                    category.title,
                    category.description,
                    if (category.visible) 1 else 0,
                    category.sortOrder,
                    category.createdAt
                )
            )
            .coAwait()

        // Returns the id that the MySQL driver reports as generated by this insert.
        return rows.property(MySQLClient.LAST_INSERTED_ID)
    }

    /**
     * pageId and createdAt are never changed here; moveToPage changes the page. An id that matches
     * no row updates nothing and raises no error.
     */
    override suspend fun update(category: MediaCategory, sqlClient: SqlClient) {
        val query =
            "UPDATE `$tablePrefix$tableName` SET `title` = ?, `description` = ?, `visible` = ?, `sortOrder` = ? " +
                    "WHERE `id` = ?"

        sqlClient
            .preparedQuery(query)
            .execute(
                Tuple.of(
                    category.title,
                    category.description,
                    if (category.visible) 1 else 0,
                    category.sortOrder,
                    category.id
                )
            )
            .coAwait()
    }

    /**
     * Ties in sortOrder fall back to id, so two categories with sortOrder 0 and ids 7 and 4 come
     * back as 4, then 7.
     */
    override suspend fun getByPageId(pageId: Long, sqlClient: SqlClient): List<MediaCategory> {
        val query =
            "SELECT " + fields.toTableQuery() + " FROM `$tablePrefix$tableName` " +
                    "WHERE `pageId` = ? ORDER BY `sortOrder` ASC, `id` ASC"

        val rows = sqlClient
            .preparedQuery(query)
            .execute(Tuple.of(pageId))
            .coAwait()

        return rows.toEntities()
    }

    override suspend fun deleteById(id: Long, sqlClient: SqlClient) {
        val query =
            "DELETE FROM `$tablePrefix$tableName` WHERE `id` = ?"

        sqlClient
            .preparedQuery(query)
            .execute(Tuple.of(id))
            .coAwait()
    }

    override suspend fun deleteByPageId(pageId: Long, sqlClient: SqlClient) {
        val query =
            "DELETE FROM `$tablePrefix$tableName` WHERE `pageId` = ?"

        sqlClient
            .preparedQuery(query)
            .execute(Tuple.of(pageId))
            .coAwait()
    }

    override suspend fun getById(id: Long, sqlClient: SqlClient): MediaCategory? {
        val query =
            "SELECT " + fields.toTableQuery() + " FROM `$tablePrefix$tableName` " +
                    "WHERE `id` = ?"

        val rows = sqlClient
            .preparedQuery(query)
            .execute(Tuple.of(id))
            .coAwait()

        // With no matching id the list is empty, so the result is null.
        return rows.toEntities().getOrNull(0)
    }

    override suspend fun count(sqlClient: SqlClient): Long {
        val query =
            "SELECT COUNT(`id`) FROM `$tablePrefix$tableName`"

        val rows = sqlClient
            .query(query)
            .execute()
            .coAwait()

        // COUNT normally yields one row; the size check returns 0 if the result is empty.
        return if (rows.size() == 0) 0 else rows.toList()[0].getLong(0)
    }

    /**
     * Runs one UPDATE per category and awaits each before the next. Unless the given client is in
     * a transaction, a failure partway leaves the earlier updates in place. An empty list runs
     * nothing.
     */
    override suspend fun updateSortOrders(categories: List<MediaCategory>, sqlClient: SqlClient) {
        for (category in categories) {
            val query =
                "UPDATE `$tablePrefix$tableName` SET `sortOrder` = ? WHERE `id` = ?"
            sqlClient
                .preparedQuery(query)
                .execute(Tuple.of(category.sortOrder, category.id))
                .coAwait()
        }
    }

    override suspend fun updateVisibility(id: Long, visible: Boolean, sqlClient: SqlClient) {
        val query =
            "UPDATE `$tablePrefix$tableName` SET `visible` = ? WHERE `id` = ?"
        sqlClient
            .preparedQuery(query)
            .execute(Tuple.of(if (visible) 1 else 0, id))
            .coAwait()
    }

    /**
     * Resetting sortOrder to 0 puts the moved category among any others at 0 on the new page,
     * where getByPageId orders them by id.
     */
    override suspend fun moveToPage(id: Long, newPageId: Long, sqlClient: SqlClient) {
        val query =
            "UPDATE `$tablePrefix$tableName` SET `pageId` = ?, `sortOrder` = 0 WHERE `id` = ?"
        sqlClient
            .preparedQuery(query)
            .execute(Tuple.of(newPageId, id))
            .coAwait()
    }

    /**
     * Removes the table and every row in it; IF EXISTS lets a repeated call succeed.
     */
    override suspend fun uninstall(sqlClient: SqlClient) {
        sqlClient
            .query("DROP TABLE IF EXISTS `$tablePrefix$tableName`")
            .execute()
            .coAwait()
    }
}
