// Stand-in for the web platform's post status: only a PUBLISHED post is shown and open to comments.
package com.torvaren.platform.util

enum class PostStatus { PUBLISHED, DRAFT }
