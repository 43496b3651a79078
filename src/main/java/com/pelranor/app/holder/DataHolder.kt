package com.pelranor.app.holder

/**
 * Has no members; shared state is the top-level code in DataHolderKt.
 */
object DataHolder {

}
