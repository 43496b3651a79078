package com.pelranor.app.dashboard.ui.home

/**
 * What the home feed shows: every moment loaded so far for the current query. A null or empty
 * list carries no new rows.
 */
class QueryMomentsResp(val list: List<Moment>?) {

    /**
     * One feed row, wrapping the backend's moment. A row that changes is replaced by a new
     * wrapper, so the adapter can tell it apart and redraw it.
     */
    class Moment(val moment: com.pelranor.app.model.Moment)
}
