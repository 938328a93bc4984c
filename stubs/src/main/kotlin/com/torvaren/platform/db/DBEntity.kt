// Stand-in for the web platform's entity base: a row class whose constructor names its columns.
package com.torvaren.platform.db

open class DBEntity
