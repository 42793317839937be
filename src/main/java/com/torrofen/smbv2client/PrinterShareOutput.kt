package com.torrofen.smbv2client

import com.hierynomus.smbj.share.PrinterShare
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

// smbj's PrinterShare takes a job only as an InputStream (print); SmbBrowser.openPrinterStream hands
// its callers an OutputStream. What is written goes through a pipe to a thread that prints it; close()
// ends the job, waits for the server to take it and throws what the print failed with.
fun PrinterShare.openOutputStream(): OutputStream {
    // The pipe holds 64 KiB. Writes block once the print thread falls that far behind.
    val input = PipedInputStream(64 * 1024)
    val output = PipedOutputStream(input)
    // Set on the print thread and read only after join(), which makes the write visible.
    var failure: Throwable? = null
    val job = Thread({
        try {
            print(input)
        } catch (e: Throwable) {
            failure = e
        } finally {
            // Closing the reading end makes later writes fail instead of blocking forever if print
            // stops early.
            input.close()
        }
    }, "smb-print")
    job.start()
    return object : FilterOutputStream(output) {
        override fun write(b: ByteArray, off: Int, len: Int) {
            // Passes the whole range on at once. FilterOutputStream's own version writes one byte
            // at a time.
            out.write(b, off, len)
        }

        override fun close() {
            try {
                // Closing the pipe gives print its end of stream. join runs even if close throws,
                // so the job has finished before any failure is reported.
                super.close()
            } finally {
                job.join()
            }
            failure?.let { throw IOException(it.message, it) }
        }
    }
}
