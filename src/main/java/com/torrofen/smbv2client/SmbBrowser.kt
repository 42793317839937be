/*
 * Browses an SMB network as a tree of SmbItem nodes and opens print streams to printer shares.
 * listChildren lists root and workgroup nodes through jcifs SmbFile; any other node is treated as
 * a server, and its printer shares are listed through an smbj session and a server-service call.
 * openSession resolves the host, connects to the first candidate address that answers, and then
 * authenticates. Failures are rethrown as SmbException, or as SmbAuthException when credentials
 * are refused.
 */
package com.torrofen.smbv2client

import com.hierynomus.smbj.share.PrinterShare
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.auth.NtlmAuthenticator
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.net.UnknownHostException
import jcifs.netbios.NbtAddress
import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbFile

class SmbBrowser {

    /**
     * Candidate addresses are the jcifs-resolved address first, then the NetBIOS addresses. A host
     * that cannot be resolved throws at once, while a failed NetBIOS lookup only leaves the
     * resolved address to try. The caller must close the returned session, its connection and its
     * client, as closeSession does.
     */
    private fun openSession(item: SmbItem): com.hierynomus.smbj.session.Session {
        val builder = com.hierynomus.smbj.SmbConfig.builder()
        builder.withSecurityProvider(BCSecurityProvider())
        builder.withAuthenticators(NtlmAuthenticator.Factory())
        val config: com.hierynomus.smbj.SmbConfig = builder.build()

        val smbClient = com.hierynomus.smbj.SMBClient(config)

        val logins = ArrayList<String?>()
        try {
            val unicast = jcifs.UniAddress.getByName(item.name)
            logins.add(unicast.hostAddress)
        } catch (e: UnknownHostException) {
            throw SmbException(e.message, e)
        }
        try {
            // NetBIOS addresses are tried after the resolved one, skipping it if repeated
            val netbios: Array<NbtAddress> = NbtAddress.getAllByAddress(item.name)
            val netbiosLogins = netbios.map { it.hostAddress }
            val uniqueLogins = ArrayList<String?>()
            for (login in netbiosLogins) {
                // Only the first address is compared, so a NetBIOS address repeated in its own
                // list is kept twice.
                if (login != logins[0]) {
                    uniqueLogins.add(login)
                }
            }
            for (uniqueLogin in uniqueLogins) {
                logins.add(uniqueLogin)
            }
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }

        var connection: com.hierynomus.smbj.connection.Connection? = null
        // An IOException moves on to the next address, so connection stays null only when every
        // address has failed.
        for (login in logins) {
            try {
                connection = smbClient.connect(login)
            } catch (e: IOException) {
                e.printStackTrace()
                continue
            }
            break
        }
        if (connection == null) {
            throw SmbException("Connection failed (" + logins.joinToString() + ")")
        }

        val authentication: com.hierynomus.smbj.auth.AuthenticationContext = com.hierynomus.smbj.auth.AuthenticationContext(item.auth.login, item.auth.password.toCharArray(), item.auth.domain)
        try {
            return connection.authenticate(authentication)
        } catch (e: SMBApiException) {
            // STATUS_LOGON_FAILURE becomes SmbAuthException and any other status becomes
            // SmbException, after the client has been closed.
            smbClient.close()
            throw if (e.status == com.hierynomus.mserref.NtStatus.STATUS_LOGON_FAILURE) SmbAuthException(e.message, e) else SmbException(e.message, e)
        }
    }

    @Throws(SmbException::class)
    private fun listSmbFiles(item: SmbItem): ArrayList<SmbItem> {
        try {
            val share =
                if (item.auth == SmbAuth.ANONYMOUS) SmbFile(item.uri, NtlmPasswordAuthentication.ANONYMOUS)
            else SmbFile(item.uri, NtlmPasswordAuthentication(item.auth.domain, item.auth.login, item.auth.password))

            val files = share.listFiles()
            val res = ArrayList<SmbItem>()

            for (file in files) {
                val type = typeName(file.type)
                if (type == "unknown") continue
                try {
                    val path = file.path
                    // SmbItem.name parses the URI again, so a path that URI rejects is logged and
                    // dropped here.
                    URI(path) // check path correctness

                    val smbItem = SmbItem(type, item, path, item.auth)
                    res.add(smbItem)
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            }
            return res
        } catch (e: jcifs.smb.SmbAuthException) {
            // a refused logon stays an auth failure, so that SmbDiscover asks for credentials
            throw SmbAuthException(e.message, e)
        } catch (e: jcifs.smb.SmbException) {
            throw SmbException(e.message, e)
        }
    }

    @Throws(SmbException::class)
    private fun listPrinterShares(item: SmbItem): ArrayList<SmbItem> {
        val session = openSession(item)
        val res = ArrayList<SmbItem>()
        try {
            val transport = com.rapid7.client.dcerpc.transport.SMBTransportFactories.SRVSVC.getTransport(session)
            val shares = com.rapid7.client.dcerpc.mssrvs.ServerService(transport).getShares1()
            for (share in shares) {
                if ((share as com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1).type != TYPE_PRINTER)
                    continue
                val uri = item.uri + URLEncoder.encode(share.netName, "UTF-8") + "/"
                val smbItem = SmbItem("printer", item, uri, item.auth)
                res.add(smbItem)
            }
            return res
        } catch (e: SMBApiException) {
            // a session that may not reach the shares (anonymous refused) asks for credentials too
            throw if (e.status == com.hierynomus.mserref.NtStatus.STATUS_ACCESS_DENIED) SmbAuthException(e.message, e) else SmbException(e.message, e)
        } catch (e: Exception) {
            throw SmbException(e.message, e)
        } finally {
            closeSession(session)
        }
    }

    // Closes the session, its connection and the client that opened it
    private fun closeSession(session: com.hierynomus.smbj.session.Session) {
        // The connection is read before the session closes, and each close is guarded so that the
        // later ones still run.
        val connection = session.connection
        try { session.close() } catch (e: Exception) { e.printStackTrace() }
        try { connection.close() } catch (e: Exception) { e.printStackTrace() }
        try { connection.client.close() } catch (e: Exception) { e.printStackTrace() }
    }

    fun createRoot(): SmbItem {
        return SmbItem("root", null, "smb://", SmbAuth.ANONYMOUS)
    }

    @Throws(SmbException::class)
    fun listChildren(parent: SmbItem): List<SmbItem> {
        // Every type other than root or workgroup, printer included, goes to the share listing.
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

    /**
     * The session is opened on the parent's host, and the share named by the printer's decoded
     * path is connected. Without a parent there is no host, so the method throws.
     */
    fun openPrinterStream(printer: SmbItem): OutputStream {
        if (printer.parent == null) throw IllegalArgumentException("printer's parent must be not null")
        val printerShare = openSession(printer.parent!!).connectShare(printer.name) as PrinterShare
        return printerShare.openOutputStream()
    }

    // Maps an SMB file type code to the item type name
    private fun typeName(typeCode : Int) : String {
        return when(typeCode) {
            SmbFile.TYPE_WORKGROUP -> "workgroup"
            SmbFile.TYPE_SERVER -> "server"
            SmbFile.TYPE_PRINTER -> "printer"
            else -> "unknown"
        }
    }

    companion object {
        /**
         * This is compared with NetShareInfo1.type, not with the jcifs type codes used by
         * typeName.
         */
        private const val TYPE_PRINTER : Int = 1
    }
}
