/*
 * Streams the body of a successful HTTP response into a file at a given path, publishing
 * percentage progress and stopping early on cancellation. setup records the target path and then
 * delegates to the inherited setup. process reads the inherited connection in chunks and, when the
 * stream ends, records the total byte count on the response.
 */
package app.callbacks;

import h.a.a.a.e_2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

class FileDownloadTask extends NetworkTask {
    String filePath = null;
    public void setup(HttpRequest request, String httpMethod, String filePath, ResponseHandler handler, CancellableTask task) {
        this.filePath = filePath;
        super.setup(request, httpMethod, handler, task);
    }

    @Override
    protected void process() {
        InputStream inputStream = null;
        OutputStream os = null;
        try {
            // Any status other than 200 writes nothing and leaves the transferred byte count
            // untouched.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();

                int contentLength = connection.getContentLength();

                if (!new File(filePath).exists())
                    com.adobe.creativesdk.foundation.internal.utils.d_2.a(filePath);

                int DOWNLOAD_BUFFER_SIZE = 2048;
                // 2048 × 16 gives a 32768-byte chunk, used both for the output buffer and for the
                // read array.
                int INPUT_BUFFER_SIZE = 16 * DOWNLOAD_BUFFER_SIZE;
                os = new BufferedOutputStream(new FileOutputStream(filePath), INPUT_BUFFER_SIZE);

                byte[] buffer = new byte[INPUT_BUFFER_SIZE];
                int downloadedBytes = 0;
                int read = 0;
                do {
                    read = inputStream.read(buffer);
                    if (read == -1)
                        break;
                    // Checked after a read but before the write, so a cancelled download drops the
                    // chunk just read and returns without recording a byte count; the finally
                    // block still runs.
                    if (task.isCancelled()) {
                        e_2.a(inputStream);
                        e_2.a(os);
                        return;
                    }
                    os.write(buffer, 0, read);
                    downloadedBytes += read;
                    // Percentage of the advertised length, truncated: 16384 of 65536 bytes gives
                    // 0.25 × 100 = 25.
                    int progress = (int) (((float) downloadedBytes / (float) contentLength) * 100);
                    publishProgress(progress);
                } while (true);

                response.setBytesTransferred(downloadedBytes);
            }
        } catch (IOException e) {
            // An I/O failure marks the response cancelled instead of propagating.
            response.setCancelled(true);
            com.adobe.creativesdk.foundation.internal.utils.g.a_2.a(com.adobe.creativesdk.foundation.internal.utils.g.b_2.ERROR,
                    PassThroughTask.class.getName(), "Error during io operation", e);
        }
        finally {
            e_2.a(inputStream);
            e_2.a(os);
        }

    }
}
