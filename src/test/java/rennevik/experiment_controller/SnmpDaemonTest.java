/*
 * Runs a real snmpd in the foreground on a free UDP port on localhost and points the localhost
 * example config at it, also tracking an interface 99 the agent lacks. SnmpDaemon then polls for
 * about three and a half seconds. The test checks the datapoints it stored and the summary line it
 * logged.
 */
package rennevik.experiment_controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import rennevik.TestConfig;
import rennevik.app.Log;
import rennevik.config.ExperimentConfig;
import rennevik.config.Switch;

/**
 * Debian's snmpd plays the switch, as in the README.
 */
class SnmpDaemonTest {

	@Test
	void pollsTheSwitchAndLogsItsStatistics() throws Exception {
		Log.create("snmp");
		int port = TestConfig.freePort();
		Process snmpd = new ProcessBuilder("snmpd", "-f", "-Lo", "-C", "-c", "stubs/snmpd.conf", "udp:127.0.0.1:" + port).start();
		try {
			// the switch has no interface 99
			ExperimentConfig config = TestConfig.read(Files.readString(Path.of("examples/localhost.xml"))
					.replace("snmp_connection_port=\"1161\"", "snmp_connection_port=\"" + port + "\"")
					.replace("snmp_tracking_ports=\"1\"", "snmp_tracking_ports=\"1,99\""));
			// Gives snmpd time to bind its port before the first poll, so early polls are not
			// lost.
			Thread.sleep(1000);
			SnmpDaemon daemon = new SnmpDaemon(config, 0);
			daemon.start();
			// The checks below expect at least three datapoints for interface 1 from this window.
			Thread.sleep(3500);
			daemon.interrupt();
			daemon.join(5000);

			Switch sw = config.getHardwareSwitches()[0];
			for (String oid : config.getSnmpOids()) {
				assertTrue(daemon.getStatistics().getDatapoints(0, sw, 1, oid).size() >= 3);
				// Polls of the missing interface must store nothing rather than zeros or error
				// values.
				assertTrue(daemon.getStatistics().getDatapoints(0, sw, 99, oid).isEmpty());
			}
			// Only the average-based result line for switch 4, port 1, whose value is numeric, is
			// picked out.
			String results = Log.readCurrentFile().stream().filter(l -> l.matches("\\S+ SNMP-results Repetition 0 SWITCH 4 PORT 1 OID IN AVG \\d.*"))
					.findFirst().orElseThrow();
			// the percentiles are in MBit/s as the maximum is
			String[] words = results.split(" ");
			// Word 15 of that line is the maximum; the last word is the 95th percentile, so both
			// share units.
			double max = Double.parseDouble(words[15]);
			double p95 = Double.parseDouble(words[words.length - 1]);
			assertTrue(p95 <= max, results);
		} finally {
			// Kills snmpd even when an assertion fails, so the port and process do not outlive the
			// test.
			snmpd.destroy();
		}
	}
}
