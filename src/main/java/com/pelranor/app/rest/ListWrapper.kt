package com.pelranor.app.rest

/**
 * Holds one page of a paginated result along with the total count. Pages start at 1 and hold 10
 * items by default.
 */
class ListWrapper<T> {
    var total: Int = 0
    var data: List<T> = mutableListOf()
    var currentPage: Int = 1
    var currentPageSize: Int = 10
}
