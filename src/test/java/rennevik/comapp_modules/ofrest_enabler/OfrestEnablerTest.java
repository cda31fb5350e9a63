package rennevik.comapp_modules.ofrest_enabler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import rennevik.app.Log;
import rennevik.comapp.ModuleLoader;
import rennevik.comapp.OFRestController;

/**
 * The REST interface of the OpenFlow controller is played by an HTTP server on this machine,
 * which records the requests.
 */
class OfrestEnablerTest {

	private HttpServer rest;
	/**
	 * Filled on the server's handler thread and read by the test thread after the module call
	 * returns.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * Empty by default, in which case the handler sends no body.
	 */
	private String flow_list = "";

	@BeforeEach
	void startRestInterface() throws Exception {
		Log.create("test");
		rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		rest.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = flow_list.getBytes(StandardCharsets.UTF_8);
			// For HttpServer, a length of -1 means no body follows, while 0 would mean a body of
			// unknown length.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		rest.start();
	}

	@AfterEach
	void stopRestInterface() {
		rest.stop(0);
	}

	private List<String> startFlows(String mode) throws Exception {
		// Cleared so that each call sees only the requests of its own mode.
		requests.clear();
		String xml = "<module type=\"ofrest_enabler\" mode=\"" + mode + "\"><controller_ip>127.0.0.1</controller_ip></module>";
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		new ModuleLoader("ofrest_enabler").generateModuleConfig(element).generateModule().modulePreperations();
		assertEquals("DELETE /stats/flowentry/clear/21081990 ", requests.get(0));
		// The returned list is a view of requests and has to be used before the next startFlows
		// clears them; the test below checks each list before making the next call.
		List<String> flows = requests.subList(1, requests.size());
		flows.forEach(flow -> assertTrue(flow.startsWith("POST /stats/flowentry/add {"), flow));
		return flows;
	}

	private static boolean has(List<String> flows, String match, String action) {
		// A flow counts when its JSON body holds both the match object and the actions array,
		// spaced exactly as given.
		return flows.stream().anyMatch(f -> f.contains("\"match\":" + match) && f.contains("\"actions\":" + action));
	}

	@Test
	void installsTheStartFlowsetOfEachMode() throws Exception {
		List<String> no_ids = startFlows("no_ids");
		// no_ids links ports 1 and 3 directly, with one flow in each direction.
		assertEquals(2, no_ids.size());
		assertTrue(has(no_ids, "{\"in_port\":1}", "[{\"type\":\"OUTPUT\", \"port\":3}]"));
		assertTrue(has(no_ids, "{\"in_port\":3}", "[{\"type\":\"OUTPUT\", \"port\":1}]"));

		List<String> snort = startFlows("snort");
		// In snort mode, traffic from port 1 goes to port 10 and traffic from port 11 to port 3;
		// the other two flows are not checked here.
		assertEquals(4, snort.size());
		assertTrue(has(snort, "{\"in_port\":1}", "[{\"type\":\"OUTPUT\", \"port\":10}]"));
		assertTrue(has(snort, "{\"in_port\":11}", "[{\"type\":\"OUTPUT\", \"port\":3}]"));

		List<String> black = startFlows("black");
		assertEquals(5, black.size());
		// The fifth flow is expected to have priority 110 and to output to Flow.PORT_CONTROLLER.
		String direct_black = black.get(4);
		assertTrue(direct_black.contains("\"priority\":110"), direct_black);
		assertTrue(direct_black.contains("\"port\":" + Flow.PORT_CONTROLLER), direct_black);
	}

	@Test
	void splitsAFlowListIntoItsFlows() {
		// One JSON object keyed by the same id as the clear request, holding an array of two
		// flows.
		flow_list = "{\"21081990\": [{\"priority\": 100, \"match\": {\"in_port\": 1}}, {\"priority\": 110, \"match\": {\"in_port\": 3}}]}\n";
		String[] flows = new OFRestController("127.0.0.1", 8080).restFlowList("21081990");
		// Each element keeps the text inside its outer braces, without them, while the inner match
		// object stays whole.
		assertArrayEquals(new String[] {"\"priority\": 100, \"match\": {\"in_port\": 1}", "\"priority\": 110, \"match\": {\"in_port\": 3}"}, flows);
	}
}
