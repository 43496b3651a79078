/*
 * Holds metadata for a stored resource: its id, address, store, type, original name and byte size.
 */
package com.pelranor.app.model

class OssResource(
        val id:String,   //资源ID
        val url:String,   //资源地址
        val store:String,
        val objType:String,  // 资源类型
        val originalName: String,
        val byteLength: Long,
        val byteToStr: String

) {
}
