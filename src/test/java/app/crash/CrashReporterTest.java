package app.crash;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.net.LoopbackServer;
import app.common.net.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A reported error is written as a report file and posted to the crash server (here a loopback
 * server); a posted report is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

	@Test
	public void aReportIsPostedFormEncodedWithItsCauseChainAndRemovedOnceAccepted() throws Exception {
		// The report is posted on another thread, and the latch lets the test wait for it.
		final CountDownLatch posted = new CountDownLatch(1);
		try (LoopbackServer server = new LoopbackServer(new LoopbackServer.Responder() {
			@Override
			public void respond(LoopbackServer.Request request, HttpExchange exchange) throws IOException {
				LoopbackServer.reply(exchange, 200, "");
				posted.countDown();
			}
		})) {
			System.setProperty(ServiceHost.PROPERTY, server.base());
			CrashReporter.install(RuntimeEnvironment.getApplication(), 7);
			CrashReporter.reportExceptionWithInfo(new IllegalStateException("bad \"state\"", new RuntimeException("root")), "printing");

			// The wait is long because the post runs in the background.
			assertTrue(posted.await(60, TimeUnit.SECONDS));
			LoopbackServer.Request request = server.requests.get(0);
			assertEquals("/errors/report.ashx", request.uri);
			String body = request.bodyText();
			// The body is form-encoded with project_id first and the report in data, so it must be
			// decoded before its content is checked.
			assertTrue(body.startsWith("project_id=7&data="));
			String report = URLDecoder.decode(body.substring("project_id=7&data=".length()), "UTF-8");
			assertTrue(report.contains("force_close:0"));
			// Quotes in a message are escaped with backslashes, and every cause in the chain is
			// listed.
			assertTrue(report.contains("name:\"java.lang.IllegalStateException\",message:\"bad \\\"state\\\"\""));
			assertTrue(report.contains("name:\"java.lang.RuntimeException\",message:\"root\""));
			// The caller's info is the last field of the report.
			assertTrue(report.endsWith("info:\"printing\"}"));

			java.io.File dir = RuntimeEnvironment.getApplication().getDir("crash_reports", 0);
			// The report file may be removed only after the reply is sent, so this polls for up to
			// 10 seconds.
			long end = System.currentTimeMillis() + 10000;
			while (dir.list().length > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(0, dir.list().length);
		} finally {
			// Cleared so this server's address does not reach other tests.
			System.clearProperty(ServiceHost.PROPERTY);
		}
	}
}
