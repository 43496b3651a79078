package com.pelranor.app.comment

/**
 * 评论列表
 */
private const val TAG = "CommentListActivity"
