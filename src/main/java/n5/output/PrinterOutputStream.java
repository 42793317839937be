package n5.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import n5.library.core.N5Client;

class PrinterOutputStream extends OutputStream {

    /**
     * Each single byte becomes its own service message.
     */
    @Override
    public void write(int oneByte) throws IOException {

        // first, check that the service connection is bound
        if (!N5Client.getConnection().isBound()) {
            throw new IOException();
        }

        // Keeps the low 8 bits, e.g. 0x141 sends 0x41.
        byte[] buf = new byte[] { (byte) oneByte };

        // call to N5Service
        N5Client.getServiceMessenger().sendPrintData(buf);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // first, check that the service connection is bound
        if (!N5Client.getConnection().isBound()) {
            throw new IOException();
        }

        // call to N5Service
        N5Client.getServiceMessenger().sendPrintData(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {

        // first, check that the service connection is bound
        if (!N5Client.getConnection().isBound()) {
            throw new IOException();
        }

        // call to N5Service
        if (offset < 0 || count < 0 || buffer.length < (count + offset)) {
            throw new IndexOutOfBoundsException();
        }

        // Copies only the slice, e.g. offset 2 and count 3 send bytes 2 to 4.
        buffer = Arrays.copyOfRange(buffer, offset, count + offset);

        N5Client.getServiceMessenger().sendPrintData(buffer);
    }
}
