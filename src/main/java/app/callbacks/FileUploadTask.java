/*
 * Sends a local file as the raw body of an HTTP request, reporting percentage progress and
 * honouring cancellation between chunks. setup stores the file path before delegating to the
 * inherited setup. upload writes the file to the inherited connection and returns whether it
 * finished. process then passes the response to handleResponse.
 */
package app.callbacks;

import h.a.a.a.c_2;
import h.a.a.a.e_2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

class FileUploadTask extends NetworkTask {

    private String filePath = null;

    public void setup(HttpRequest request, String httpMethod, String filePath, ResponseHandler handler, CancellableTask task) {
        this.filePath = filePath;
        super.setup(request, httpMethod, handler, task);
    }

    @Override
    protected boolean upload() {
        OutputStream os = null;
        BufferedInputStream bis = null;
        try {
            connection.setDoOutput(true);
            connection.setDoInput(true);

            File file = new File(filePath);
            long length = file.length();
            // Fixed-length streaming needs the byte count before the output stream is opened, so
            // the file length is read first.
            connection.setFixedLengthStreamingMode((int)length);

            String queryPart = URLDecoder.decode(request.getUrl().getPath(), "UTF-8");
            String fileName = c_2.b(queryPart);
            // The file name header is derived from the URL path after UTF-8 percent-decoding.
            connection.setRequestProperty("file", fileName);
            connection.setRequestProperty("Content-Transfer-Encoding", "binary");
            // An empty file gets no explicit Content-Length header.
            if(length > 0)
                connection.setRequestProperty("Content-Length", "" + length);
            os = connection.getOutputStream();

            int DOWNLOAD_BUFFER_SIZE = 2048;
            int INPUT_BUFFER_SIZE = 16*DOWNLOAD_BUFFER_SIZE;
            bis = new BufferedInputStream(new FileInputStream(filePath), INPUT_BUFFER_SIZE);
            byte[] buffer = new byte[INPUT_BUFFER_SIZE];
            int bytesRead = bis.read(buffer, 0, INPUT_BUFFER_SIZE);
            int totalBytesRead = 0; // total number of bytes read from the source file
            // A read returning -1 at end of file ends the loop. For an empty file the body is
            // never entered, and the method still returns true.
            while(bytesRead > 0) {
                // Cancellation is checked before each write, so a cancelled upload stops without
                // sending the pending chunk and reports false.
                if(task.isCancelled()) {
                    e_2.a(bis);
                    e_2.a(os);
                    return false;
                }
                os.write(buffer, 0, bytesRead);
                os.flush();
                totalBytesRead += bytesRead;
                bytesRead = bis.read(buffer, 0, INPUT_BUFFER_SIZE);

                // Computed after the next read but from bytes already written: with a 100000-byte
                // file, the first pass reports 32768 / 100000 × 100 = 32.
                int progress = (int)(((float)totalBytesRead/(float)length) * 100);
                publishProgress(progress);

            }
            response.setExpectedLength(totalBytesRead);
        }
        catch (IllegalStateException e) {
            // All three failure kinds are handled alike: the response is marked cancelled and the
            // method returns false, with the finally block still running.
            com.adobe.creativesdk.foundation.internal.utils.g.a_2.a(com.adobe.creativesdk.foundation.internal.utils.g.b_2.ERROR,
                    PassThroughTask.class.getName(), "Error during io operation", e);
            response.setCancelled(true);
            return false;
        }
        catch (IllegalArgumentException e) {
            com.adobe.creativesdk.foundation.internal.utils.g.a_2.a(com.adobe.creativesdk.foundation.internal.utils.g.b_2.ERROR,
                    PassThroughTask.class.getName(), "Error during io operation", e);
            response.setCancelled(true);
            return false;
        }
        catch (IOException e) {
            com.adobe.creativesdk.foundation.internal.utils.g.a_2.a(com.adobe.creativesdk.foundation.internal.utils.g.b_2.ERROR,
                    PassThroughTask.class.getName(), "Error during io operation", e);
            response.setCancelled(true);
            return false;
        }
        finally {
            e_2.a(bis);
            e_2.a(os);
        }
        // Reached only when every chunk was written without error or cancellation.
        return true;
    }

    @Override
    protected void process() {
        handleResponse(this.response);
    }
}
