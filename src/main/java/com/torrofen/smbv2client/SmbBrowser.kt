package com.torrofen.smbv2client

import c.j.g.h.f_2
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.security.e.d_2
import c.j.g.d.e_2
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.net.UnknownHostException
import jcifs.netbios.g_2
import jcifs.smb.q
import jcifs.smb.t0

class SmbBrowser {

    private fun openSession(item: SmbItem): com.hierynomus.smbj.session.b_2 {
        val builder = c.j.g.c_2.r()
        builder.a(d_2())
        builder.a(e_2.a_2())
        val config: c.j.g.c_2 = builder.a()

        val smbClient = c.j.g.b_2(config)

        val logins = ArrayList<String?>()
        try {
            val unicast = d.b_2.a(item.name)
            logins.add(unicast.c())
        } catch (e: UnknownHostException) {
            throw SmbException(e.message, e)
        }
        try {
            // NetBIOS addresses are tried after the resolved one, skipping it if repeated
            val netbios: Array<g_2> = g_2.b(item.name)
            val netbiosLogins = netbios.map { it.b() }
            val uniqueLogins = ArrayList<String?>()
            for (login in netbiosLogins) {
                // Index 0 always holds the resolved address, so a NetBIOS result equal to it is
                // not tried twice.
                if (login != logins[0]) {
                    uniqueLogins.add(login)
                }
            }
            for (uniqueLogin in uniqueLogins) {
                logins.add(uniqueLogin)
            }
        } catch (e: UnknownHostException) {
            // A failed NetBIOS lookup is not fatal; the resolved address is still tried.
            e.printStackTrace()
        }

        var connection: c.j.g.e.a_2? = null
        // Addresses are tried in order and the first that connects wins; an IOException moves on
        // to the next one.
        for (login in logins) {
            try {
                connection = smbClient.a(login)
            } catch (e: IOException) {
                e.printStackTrace()
                continue
            }
            break
        }
        // Null here means every address failed, and the message lists all that were tried.
        if (connection == null) {
            throw SmbException("Connection failed (" + logins.joinToString() + ")")
        }

        val authentication: c.j.g.d.b_2 = c.j.g.d.b_2(item.auth.username, item.auth.password.toCharArray(), item.auth.domain)
        try {
            return connection.a(authentication)
        } catch (e: SMBApiException) {
            // Only STATUS_LOGON_FAILURE becomes SmbAuthException, so callers can ask for other
            // credentials; any other status stays a plain SmbException.
            throw if (e.a() == c.j.c.a_2.STATUS_LOGON_FAILURE) SmbAuthException(e.message, e) else SmbException(e.message, e)
        }
    }

    @Throws(SmbException::class)
    private fun listSmbFiles(item: SmbItem): ArrayList<SmbItem> {
        try {
            val share =
                if (item.auth == SmbAuth.ANONYMOUS) t0(item.uri, q.Y)
            else t0(item.uri, q(item.auth.domain, item.auth.username, item.auth.password))

            val files = share.w()
            val res = ArrayList<SmbItem>()

            for (file in files) {
                val type = typeName(file.o())
                // Entries with other type codes are dropped rather than listed.
                if (type == "unknown") continue
                try {
                    val path = file.j()
                    // The URI is built only to validate the path; a path that fails to parse is
                    // skipped, not fatal to the listing.
                    URI(path) // check path correctness

                    val smbItem = SmbItem(type, item, path, item.auth)
                    res.add(smbItem)
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            }
            return res
        } catch (e: jcifs.smb.SmbException) {
            throw SmbException(e.message, e)
        }
    }

    @Throws(SmbException::class)
    private fun listPrinterShares(item: SmbItem): ArrayList<SmbItem> {
        val session = openSession(item)
        val res = ArrayList<SmbItem>()
        try {
            val transport = com.rapid7.client.dcerpc.i.c_2.SRVSVC.a(session)
            val shares = com.rapid7.client.dcerpc.h.b_2(transport).a()
            for (share in shares) {
                // Only shares whose type equals TYPE_PRINTER (1) are kept.
                if ((share as com.rapid7.client.dcerpc.h.c.b_2).b() != TYPE_PRINTER)
                    continue
                val uri = item.uri + URLEncoder.encode(share.a(), "UTF-8") + "/"
                val smbItem = SmbItem("printer", item, uri, item.auth)
                res.add(smbItem)
            }
            return res
        } catch (e: Exception) {
            throw SmbException(e.message, e)
        }
    }

    fun createRoot(): SmbItem {
        return SmbItem("root", null, "smb://", SmbAuth.ANONYMOUS)
    }

    @Throws(SmbException::class)
    fun listChildren(parent: SmbItem): List<SmbItem> {
        // Root and workgroup items are browsed by file listing; anything else is treated as a
        // server and listed through its printer shares.
        return if (parent.type == "root" || parent.type == "workgroup")
                    listSmbFiles(parent)
                else
                    listPrinterShares(parent)
    }

    fun createServer(host: String, auth: SmbAuth): SmbItem {
        return SmbItem("server", null, "smb://$host/", auth)
    }

    @Throws(UnsupportedEncodingException::class)
    fun createPrinter(host: String, share: String, auth: SmbAuth): SmbItem {
        val server = createServer(host, auth)
        val uri = server.uri + URLEncoder.encode(share, "UTF-8") + "/"
        return SmbItem("printer", server, uri, auth)
    }

    fun openPrinterStream(printer: SmbItem): OutputStream {
        // The session is opened against the parent server, since the printer item's own name is
        // the share, not a host.
        if (printer.parent == null) throw IllegalArgumentException("printer's parent must be not null")
        val printerShare = openSession(printer.parent!!).b(printer.name) as f_2
        return printerShare.o()
    }

    // Maps an SMB file type code to the item type name
    private fun typeName(typeCode : Int) : String {
        return when(typeCode) {
            2 -> "workgroup"
            4 -> "server"
            32 -> "printer"
            else -> "unknown"
        }
    }

    companion object {
        private const val TYPE_PRINTER : Int = 1
    }
}
