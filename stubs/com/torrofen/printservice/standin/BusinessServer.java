// Stands in for a business print server (the SOAP service paService.asmx that the business pane
// signs in to and that prints on the printers of its users): on loopback, it checks the login
// against its accounts, lists the printers it is given, takes a job (PrePostJob2), its pages
// (posted to the job's post address) and its end (UpdateJob), and keeps what was sent. Where it
// allows registration, its config offers its user groups and UserRegister adds an account that
// signs in with its mail address.
package com.torrofen.printservice.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BusinessServer implements AutoCloseable {

	/** A printer that the server serves: its public id, title, location and model. */
	public static class ServedPrinter {
		final String id, title, location, model;

		public ServedPrinter(String id, String title, String location, String model) {
			this.id = id;
			this.title = title;
			this.location = location;
			this.model = model;
		}
	}

	/** A job as the server received it: its fields, the pages posted and the status it was given. */
	public static class Job {
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final List<byte[]> pages = new ArrayList<byte[]>();
		public String status = "0";
	}

	private final HttpServer server;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** Whether new users may register, and the groups (id to name) they choose from. */
	public boolean allowRegistration;
	public final Map<String, String> groups = new LinkedHashMap<String, String>();
	/** What each registered account was given (its user fields and group), by its sign-in. */
	public final Map<String, Map<String, String>> registered = new HashMap<String, Map<String, String>>();
	public final List<ServedPrinter> printers = new ArrayList<ServedPrinter>();
	public final List<Job> jobs = new ArrayList<Job>();

	/** Serves one account. */
	public BusinessServer(String login, String password) throws IOException {
		accounts.put(login, password);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange);
			} catch (Exception e) {
				reply(exchange, 500, e.toString().getBytes("UTF-8"));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** The address to type as the server. */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private synchronized void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().toLowerCase();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (path.startsWith("/upload/")) {
			// A page of a job, with the session that made the job.
			int id = Integer.parseInt(exchange.getRequestHeaders().getFirst("PA-Job"));
			String token = exchange.getRequestHeaders().getFirst("PA-Token");
			if (token == null || !tokens.containsKey(token) || id < 1 || id > jobs.size() || !path.equals("/upload/" + id)) {
				reply(exchange, 403, new byte[0]);
				return;
			}
			jobs.get(id - 1).pages.add(body);
			reply(exchange, 200, new byte[0]);
			return;
		}
		if (!path.equals("/paservice.asmx")) {
			reply(exchange, 404, new byte[0]);
			return;
		}
		Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
		Element method = firstElement(firstElement(request.getDocumentElement()));
		Element param = firstElement(method);
		Element data = firstElement(param) != null ? firstElement(param) : param;

		Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element envelope = answer.createElement("soap:Envelope");
		envelope.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
		answer.appendChild(envelope);
		Element response = add(add(envelope, "soap:Body", null), method.getNodeName() + "Response", null);
		Element result = add(response, method.getNodeName() + "Result", null);
		String error = null;
		switch (method.getNodeName()) {
			case "GetServerConfig":
				add(result, "property", String.valueOf(allowRegistration)).setAttribute("name", "allow-registration");
				add(result, "property", "false").setAttribute("name", "allow-ssl");
				for (Map.Entry<String, String> group : groups.entrySet()) {
					Element g = add(result, "group", null);
					g.setAttribute("id", group.getKey());
					g.setAttribute("name", group.getValue());
				}
				break;
			case "UserRegister":
				error = register(child(data, "user"), text(data, "group"));
				break;
			case "Login":
				error = login(text(data, "login"), text(data, "password"), result);
				break;
			case "PrePostJob2":
				error = prePostJob(data, result);
				break;
			case "UpdateJob":
				error = updateJob(data);
				break;
			default:
				error = "Unknown method " + method.getNodeName();
		}
		result.setAttribute("success", String.valueOf(error == null));
		if (error != null) {
			add(result, "message", error);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		reply(exchange, 200, out.toByteArray());
	}

	private String login(String login, String password, Element result) {
		if (login == null || password == null || !password.equals(accounts.get(login))) {
			return "Invalid login or password";
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, login);
		add(result, "token", token);
		Element user = add(result, "user", null);
		add(user, "login", login);
		add(user, "name", login);
		for (ServedPrinter served : printers) {
			Element printer = add(result, "printer", null);
			printer.setAttribute("online", "true");
			add(printer, "public-id", served.id);
			add(printer, "title", served.title);
			add(printer, "location", served.location);
			add(printer, "model", served.model);
		}
		return null;
	}

	private String register(Element user, String group) {
		if (!allowRegistration) {
			return "Registration is closed";
		}
		String mail = text(user, "mail"), password = text(user, "password");
		if (mail == null || mail.isEmpty() || password == null || password.isEmpty()) {
			return "Mail and password are required";
		}
		if (accounts.containsKey(mail)) {
			return "The user exists";
		}
		if (!groups.isEmpty() && !groups.containsKey(group)) {
			return "No such group";
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Node n = user.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				fields.put(n.getNodeName(), n.getTextContent());
			}
		}
		fields.put("group", group);
		accounts.put(mail, password);
		registered.put(mail, fields);
		return null;
	}

	private String prePostJob(Element data, Element result) {
		if (!tokens.containsKey(text(data, "token"))) {
			return "Session expired";
		}
		Element job = child(data, "job");
		String printer = text(job, "printer");
		if (printers.stream().noneMatch(p -> p.id.equals(printer))) {
			return "No such printer";
		}
		Job received = new Job();
		for (Node n = job.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				received.fields.put(n.getNodeName(), n.getTextContent());
			}
		}
		jobs.add(received);
		add(result, "job", null).setAttribute("id", String.valueOf(jobs.size()));
		add(result, "post-address", base() + "/upload/" + jobs.size());
		return null;
	}

	private String updateJob(Element data) {
		Element job = child(data, "job");
		int id = Integer.parseInt(job.getAttribute("id"));
		if (!tokens.containsKey(text(data, "token")) || id < 1 || id > jobs.size()) {
			return "No such job";
		}
		jobs.get(id - 1).status = job.getAttribute("new-status");
		return null;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element child = child(parent, name);
		return child == null ? null : child.getTextContent();
	}

	private static Element add(Element parent, String name, String text) {
		Element child = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			child.setTextContent(text);
		}
		parent.appendChild(child);
		return child;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
