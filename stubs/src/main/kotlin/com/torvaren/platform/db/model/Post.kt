// Stand-in for the web platform's post row (`${prefix}post`): the columns the plugins read.
package com.torvaren.platform.db.model

import com.torvaren.platform.util.PostStatus

data class Post(val id: Long, val title: String, val status: PostStatus)
