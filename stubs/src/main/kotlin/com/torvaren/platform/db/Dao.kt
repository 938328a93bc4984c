// Stand-in for the web platform's DAO base: the table name, its columns and rows turned into entities.
package com.torvaren.platform.db

import io.vertx.sqlclient.Row
import io.vertx.sqlclient.RowSet
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.full.primaryConstructor

abstract class Dao<T : DBEntity>(private val entityClass: Class<T>) {
    /** `PlayerPremiumStatus` gives `player_premium_status`. */
    val tableName: String = entityClass.simpleName.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()

    val tablePrefix: String get() = DatabaseManager.getInstance().tablePrefix

    private val constructor: KFunction<T> = entityClass.kotlin.primaryConstructor!!

    val fields: List<String> = constructor.parameters.map { it.name!! }

    fun List<String>.toTableQuery(): String = joinToString(", ") { "`$it`" }

    fun RowSet<Row>.toEntities(): List<T> = map { row -> toEntity(row) }

    private fun toEntity(row: Row): T {
        val args = constructor.parameters.mapNotNull { parameter ->
            val index = row.getColumnIndex(parameter.name)
            if (index < 0) return@mapNotNull null
            val value = row.getValue(index)
            // A NULL column leaves an optional parameter at its default.
            if (value == null && parameter.isOptional) return@mapNotNull null
            parameter to if (value == null) null else convert(value, parameter.type.classifier as KClass<*>)
        }.toMap()
        return constructor.callBy(args)
    }

    private fun convert(value: Any, type: KClass<*>): Any = when (type) {
        Long::class -> (value as Number).toLong()
        Int::class -> (value as Number).toInt()
        Boolean::class -> if (value is Boolean) value else (value as Number).toInt() != 0
        Double::class -> (value as Number).toDouble()
        String::class -> value.toString()
        else -> value
    }
}
