/*
 * Stores media items in one MySQL table, named from the inherited tablePrefix and tableName,
 * through the Vert.x SQL client with suspending awaits. The init method creates the table, and
 * uninstall drops it. The other methods insert, read, count, reorder and delete rows, by item id,
 * by category, or by page through the category table. Every method takes the SqlClient from its
 * caller, so the caller decides the connection or transaction.
 */
package com.torvaren.plugins.mediapage.db.impl

import com.torvaren.platform.annotation.Dao
import com.torvaren.plugins.mediapage.db.dao.MediaItemDao
import com.torvaren.plugins.mediapage.db.model.MediaItem
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.mysqlclient.MySQLClient
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

@Dao
@Lazy
@Scope("singleton")
class MediaItemDaoImpl : MediaItemDao() {
    /**
     * Uses CREATE TABLE IF NOT EXISTS, so running it again leaves an existing table and its rows
     * as they are. Only createdAt and filePath lack a default, and description may be null.
     */
    suspend fun init(sqlClient: SqlClient) {
        sqlClient
                .query(
                        """
                    CREATE TABLE IF NOT EXISTS `$tablePrefix${tableName}` (
                      `id` bigint NOT NULL AUTO_INCREMENT,
                      `categoryId` bigint NOT NULL,
                      `type` VARCHAR(20) NOT NULL DEFAULT 'IMAGE',
                      `title` VARCHAR(500) NOT NULL DEFAULT '',
                      `description` TEXT,
                      `filePath` VARCHAR(1000) NOT NULL,
                      `thumbnailPath` VARCHAR(1000) NOT NULL DEFAULT '',
                      `originalFileName` VARCHAR(500) NOT NULL DEFAULT '',
                      `mimeType` VARCHAR(100) NOT NULL DEFAULT '',
                      `fileSize` BIGINT(20) NOT NULL DEFAULT 0,
                      `width` INT NOT NULL DEFAULT 0,
                      `height` INT NOT NULL DEFAULT 0,
                      `duration` INT NOT NULL DEFAULT 0,
                      `sortOrder` INT NOT NULL DEFAULT 0,
                      `createdAt` BIGINT(20) NOT NULL,
                      PRIMARY KEY (`id`),
                      KEY `categoryId` (`categoryId`)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Media items (images, videos) in categories.';
                """
                )
                .execute()
                .coAwait()
    }

    override suspend fun add(item: MediaItem, sqlClient: SqlClient): Long {
        // The id column is not in the insert list, so AUTO_INCREMENT assigns it and any item.id
        // passed in is ignored.
        val result = sqlClient
                .preparedQuery("INSERT INTO `$tablePrefix${tableName}` (`categoryId`, `type`, `title`, `description`, `filePath`, `thumbnailPath`, `originalFileName`, `mimeType`, `fileSize`, `width`, `height`, `duration`, `sortOrder`, `createdAt`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .execute(Tuple.of(item.categoryId, item.type, item.title, item.description, item.filePath, item.thumbnailPath, item.originalFileName, item.mimeType, item.fileSize, item.width, item.height, item.duration, item.sortOrder, item.createdAt))
                .coAwait()

        // Reads the new id from the MySQL client's LAST_INSERTED_ID result property and returns
        // it.
        return result.property(MySQLClient.LAST_INSERTED_ID)
    }

    /**
     * Writes only title, description and sortOrder to the row whose id equals item.id. File paths,
     * sizes, type and category keep their stored values, and an id with no row changes nothing.
     */
    override suspend fun update(item: MediaItem, sqlClient: SqlClient) {
        sqlClient
                .preparedQuery("UPDATE `$tablePrefix${tableName}` SET `title` = ?, `description` = ?, `sortOrder` = ? WHERE `id` = ?")
                .execute(Tuple.of(item.title, item.description, item.sortOrder, item.id))
                .coAwait()
    }

    override suspend fun getByCategoryId(categoryId: Long, sqlClient: SqlClient): List<MediaItem> {
        // Sorting by sortOrder and then by id keeps items with equal sortOrder in insert order,
        // for example (0, id 3) before (0, id 7).
        val result = sqlClient
                .preparedQuery("SELECT ${fields.toTableQuery()} FROM `$tablePrefix${tableName}` WHERE `categoryId` = ? ORDER BY `sortOrder` ASC, `id` ASC")
                .execute(Tuple.of(categoryId))
                .coAwait()

        return result.toEntities()
    }

    override suspend fun deleteById(id: Long, sqlClient: SqlClient) {
        sqlClient
                .preparedQuery("DELETE FROM `$tablePrefix${tableName}` WHERE `id` = ?")
                .execute(Tuple.of(id))
                .coAwait()
    }

    /**
     * Removes every item of the category in one statement.
     */
    override suspend fun deleteByCategoryId(categoryId: Long, sqlClient: SqlClient) {
        sqlClient
                .preparedQuery("DELETE FROM `$tablePrefix${tableName}` WHERE `categoryId` = ?")
                .execute(Tuple.of(categoryId))
                .coAwait()
    }

    override suspend fun getById(id: Long, sqlClient: SqlClient): MediaItem? {
        val result = sqlClient
                .preparedQuery("SELECT ${fields.toTableQuery()} FROM `$tablePrefix${tableName}` WHERE `id` = ?")
                .execute(Tuple.of(id))
                .coAwait()

        // Returns null when no row has this id.
        return result.toEntities().getOrNull(0)
    }

    override suspend fun countByCategoryId(categoryId: Long, sqlClient: SqlClient): Long {
        val result = sqlClient
                .preparedQuery("SELECT COUNT(`id`) FROM `$tablePrefix${tableName}` WHERE `categoryId` = ?")
                .execute(Tuple.of(categoryId))
                .coAwait()

        // A COUNT with no GROUP BY returns one row, so this guard returns 0 only if the result is
        // empty.
        if (result.size() == 0) return 0
        return result.toList()[0].getLong(0)
    }

    override suspend fun count(sqlClient: SqlClient): Long {
        val result = sqlClient
                .query("SELECT COUNT(`id`) FROM `$tablePrefix${tableName}`")
                .execute()
                .coAwait()

        if (result.size() == 0) return 0
        return result.toList()[0].getLong(0)
    }

    override suspend fun getByPageId(pageId: Long, sqlClient: SqlClient): List<MediaItem> {
        // The category table shares this table's prefix. The subquery needs that table to have id
        // and pageId columns.
        val categoryTable = "${tablePrefix}media_category"
        val result = sqlClient
                .preparedQuery(
                        "SELECT ${fields.toTableQuery()} FROM `$tablePrefix${tableName}` " +
                                "WHERE `categoryId` IN (SELECT `id` FROM `$categoryTable` WHERE `pageId` = ?) " +
                                "ORDER BY `sortOrder` ASC, `id` ASC"
                )
                .execute(Tuple.of(pageId))
                .coAwait()

        return result.toEntities()
    }

    /**
     * Sends one UPDATE per item and awaits each before the next, so an empty list sends nothing.
     * If a later update fails, the earlier ones stay applied unless the caller's client runs them
     * in a transaction.
     */
    override suspend fun updateSortOrders(items: List<MediaItem>, sqlClient: SqlClient) {
        items.forEach {
            sqlClient
                    .preparedQuery("UPDATE `$tablePrefix${tableName}` SET `sortOrder` = ? WHERE `id` = ?")
                    .execute(Tuple.of(it.sortOrder, it.id))
                    .coAwait()
        }
    }

    /**
     * Drops the table with all its rows, and does nothing if it does not exist.
     */
    suspend fun uninstall(sqlClient: SqlClient) {
        sqlClient
                .query("DROP TABLE IF EXISTS `$tablePrefix${tableName}`")
                .execute()
                .coAwait()
    }
}
