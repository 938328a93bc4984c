// Stand-in for the web platform's post DAO (`${prefix}post`).
package com.torvaren.platform.db.dao

import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.model.Post
import com.torvaren.platform.util.PostStatus
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple

class PostDao {
    suspend fun getById(id: Long, sqlClient: SqlClient): Post? {
        val prefix = DatabaseManager.getInstance().tablePrefix
        return sqlClient.preparedQuery("SELECT `id`, `title`, `status` FROM `${prefix}post` WHERE `id` = ?")
            .execute(Tuple.of(id)).coAwait().firstOrNull()
            ?.let { Post(it.getLong("id"), it.getString("title"), PostStatus.valueOf(it.getString("status"))) }
    }
}
