package com.torrofen.smbv2client

import java.io.Serializable
import java.net.URI
import java.net.URLDecoder

class SmbItem: Serializable {

    val type: String
    val parent: SmbItem?
    val uri: String
    var auth: SmbAuth

    val name: String?
        get() {
            return when(type) {
                "server", "workgroup" -> URI(uri).host
                "printer" -> {
                    val path = URI(uri).path
                    URLDecoder.decode(path.trim('/'), "UTF-8")
                }
                else -> null
            }
        }

    constructor(type: String, parent: SmbItem?, uri: String, auth: SmbAuth) {
        this.type = type
        this.parent = parent
        this.uri = uri
        this.auth = auth
    }

    /**
     * Items with the same URI are equal even when their type or auth differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != SmbItem::class.java) return false
        other as SmbItem
        if (uri != other.uri) return false
        return true
    }

    override fun hashCode(): Int {
        return uri.hashCode()
    }

    companion object
}
