package com.pelranor.app.conversation

/**
 * 消息体页面
 */
private const val TAG = "ChatActivity"
