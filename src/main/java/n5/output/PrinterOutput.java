package n5.output;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Static class that routes output destined for the printer to the backing OutputStream.
 */

public class PrinterOutput {

    /**
     * One sink and writer per process, created when the class loads.
     */
    private static PrinterOutputStream sink;

    public static OutputStreamWriter writer;

    static {
        sink = new PrinterOutputStream();

        // private open of OutputStream to the PrinterOutputStream
        writer = new OutputStreamWriter(sink, Charset.forName("ISO-8859-1"));
    }

    /**
     * flush() forces the OutputStreamWriter to flush its internal
     * buffer, and all such data is written to the stream.
     * 
     * @throws IOException on an I/O error
     */
    public static void flush() throws IOException {
        writer.flush();
    }
}
