/*
 * Polls switch counters over SNMP in a loop and summarises them once it stops. run walks every
 * hardware switch, configured OID and tracked port in each round, calls sendRequest for one GET
 * per combination, and stores each integer reading as an SnmpDatapoint in the SnmpDatastructure
 * that getStatistics returns. Each round is padded with a sleep so that rounds start about one
 * configured interval apart. When the loop ends, run asks that same structure for statistics per
 * switch, port and OID and writes them to the log.
 */
package rennevik.experiment_controller;

import java.io.IOException;
import java.util.Vector;

import rennevik.app.Instance;
import rennevik.app.Log;
import rennevik.config.ExperimentConfig;
import rennevik.config.Switch;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpDaemon extends Instance {
	
	/**
	 * Community, retry count and timeout in milliseconds, as snmp4j takes it, are shared by every
	 * request this daemon sends.
	 */
	private static final String community = "public";
	private static final int retries = 2;
	private static final int timeout = 500;
	
	private ExperimentConfig config;
	/**
	 * This value is stamped into every datapoint and is the lookup key for the closing summary, so
	 * readings from different repetitions kept in one structure stay apart.
	 */
	private final int experiment_repetition;
	private SnmpDatastructure datafield;
	
	public SnmpDaemon(ExperimentConfig config) {
		this(config, 0);
	}
	
	public SnmpDaemon(ExperimentConfig config, int experiment_repetition) {
		this.config = config;
		this.experiment_repetition = experiment_repetition;
		this.datafield = new SnmpDatastructure();
	}
	
	public SnmpDatastructure getStatistics() {
		return datafield;
	}
	
	/**
	 * Send a SNMP-request
	 *
	 * @param sw Switch to send the request to
	 * @param oid The OID for the request
	 */
	public Vector<? extends VariableBinding> sendRequest(Switch sw, String oid) throws IOException {
		// Value being returned 
		Vector<? extends VariableBinding> varbinds = null;
		
		// Create Transport Mapping
		TransportMapping<?> transport = new DefaultUdpTransportMapping();
		// Each call opens its own UDP transport and Snmp session and closes the session before
		// returning, so no socket state carries over from one request to the next.
		transport.listen();
		
		// Setup Communication Target Information 
		CommunityTarget comtarget = new CommunityTarget();
		comtarget.setCommunity(new OctetString(community));
		comtarget.setVersion(config.getSnmpVersion());
		// The agent address is built in snmp4j's host/port text form from the switch's configured
		// IP and SNMP port.
		comtarget.setAddress(new UdpAddress(sw.getConfigIp() + "/" + sw.getSnmpConnectionPort()));
		comtarget.setRetries(retries);
		comtarget.setTimeout(timeout);
 
        // Create PDU
        PDU pdu = new PDU();
        // The request holds a single binding, so a successful reply carries one binding, which run
        // reads as element 0.
        pdu.add(new VariableBinding(new OID(oid)));
        pdu.setType(PDU.GET);
        pdu.setRequestID(new Integer32(1));
        
        // Create Snmp object for sending data to Agent
        MessageDispatcher disp = new MessageDispatcherImpl();
        // Only the v2c message processing model is registered on this dispatcher.
        disp.addMessageProcessingModel(new MPv2c());
        Snmp snmp = new Snmp(disp, transport);
        snmp.listen();
        
        // Send the PDU; a failed send closes what it opened
		ResponseEvent response;
		try {
			response = snmp.get(pdu, comtarget);
		} catch (IOException e) {
			snmp.close();
			throw e;
		}
		
		// Process Agent Response
		if(response != null) {
			// Three outcomes leave varbinds null: no event, an event without a response PDU, and
			// an agent error status. Each is only logged, so the caller sees null rather than an
			// exception.
			PDU responsePDU = response.getResponse();
			if(responsePDU != null) {
				int errorStatus = responsePDU.getErrorStatus();
				int errorIndex = responsePDU.getErrorIndex();
				String errorStatusText = responsePDU.getErrorStatusText();

				if(errorStatus == PDU.noError) {
					varbinds = responsePDU.getVariableBindings();
				} else {
					Log.write("SNMP Daemon: Request Failed");
					Log.write("SNMP Daemon: Status = " + errorStatus);
					Log.write("SNMP Daemon: Index = " + errorIndex);
					Log.write("SNMP Daemon: Status Text = " + errorStatusText);
				}

			} else {
				Log.write("SNMP Daemon: Response PDU is null for Sw " + sw.getConfigIp());
			}
		} else {
			Log.write("SNMP Daemon: Agent Timeout... ");
		}	
		
		// Closing the Snmp session here releases the transport opened at the top; the IOException
		// path above closes it before rethrowing.
		snmp.close();
		return varbinds;
	}
	
	@Override
	public void run() {
		// Round counter stored in each datapoint. It starts at 0 and goes up by one per finished
		// round, including rounds in which every request failed.
		int iteration = 0;
		
		while (!isInterrupted()) {
			// Timing starts before the requests so that the sleep below subtracts the time the
			// polling itself took.
			long interval_starttime = System.currentTimeMillis();
			for (
					Switch sw : config.getHardwareSwitches())
				for (String oid : config.getSnmpOids())
					for (int port : sw.getSnmpTrackingPorts())
					{
						try {
							// Each occurrence of the text "ports" in the configured OID is
							// replaced by the port number, so one OID template serves every
							// tracked port. The datapoint still stores the template, and that
							// template is what the summary looks up by.
							Vector<? extends VariableBinding> result = sendRequest(sw, oid.replace("ports", "" + port));
							// A noSuchInstance or noSuchObject answer holds no reading
							if (result != null && !result.get(0).isException())
							{
								// Only a successful reading becomes a datapoint, so a failed
								// request leaves a gap and the next rate is computed against the
								// last stored reading.
								SnmpDatapoint<?> data = new SnmpDatapoint<Object>(config.getTitle(), experiment_repetition, sw, oid, port, iteration);
								data.setDataInt(result.get(0).getVariable().toInt());
								datafield.add(data);
							}
									
						} catch (IOException | UnsupportedOperationException e) {
							// The latter for a reading that is no number
							Log.write("Got an Exception during SNMP-request");
							e.printStackTrace();
						}
					}
			
			long interval_endtime = System.currentTimeMillis();
			long interval_duration = interval_endtime - interval_starttime;
			// A round that took longer than the interval starts the next one at once. An interrupt
			// seen here ends the loop without sleeping.
			if (!isInterrupted() && interval_duration < config.getSnmpInterval())
			{
				
				// Example: an interval of 1000 ms and a round that took 350 ms give a 650 ms
				// sleep.
				long sleeptime = config.getSnmpInterval() - interval_duration;
				if (sleeptime > 0)
					try {
						Thread.sleep(sleeptime);
					} catch (InterruptedException e) {
						// An interrupt during the sleep leaves the loop without counting the round
						// and falls through to the summary.
						break;
					}
			}
			iteration++;
		}
		
		//Summary of statistics:
		Log.write("Summary of switch load:");
		// The summary loops in the order switch, port, OID, unlike the polling loop, so the log
		// lines are grouped per port.
		for (Switch sw : config.getHardwareSwitches())
			for (int port : sw.getSnmpTrackingPorts())
				for (String oid : config.getSnmpOids())
				{
					DescriptiveStatistics statistic = datafield.calculateStatistics(experiment_repetition, sw, port, oid);
					// Indices follow SnmpDatastructure.calculate: mean, min, max, sum, count, then
					// the lower and upper confidence bound. Every figure except the count goes
					// through byteToMBit.
					double[] summary = datafield.calculate(statistic);
					Log.write("SNMP-results " +
							  "Repetition " + experiment_repetition +
							  " SWITCH " + sw.getId() +
							  " PORT " + port +
							  " OID " + ExperimentControllerAppRole.getFriendlyOidName(oid) +
							  " AVG " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(summary[0])) +
							  " MIN " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(summary[1])) +
							  " MAX " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(summary[2])) +
							  " SUM " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(summary[3])) +
							  " NUM " + ExperimentControllerAppRole.doubleToPrintableString(summary[4]) +
							  " CI_low " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(summary[5])) +
							  " CI_up " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(summary[6])) +
							  " P75 " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(statistic.getPercentile(75))) +
							  " P90 " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(statistic.getPercentile(90))) +
							  " P95 " + ExperimentControllerAppRole.doubleToPrintableString(ExperimentControllerAppRole.byteToMBit(statistic.getPercentile(95))));
					// Logs the raw per-second rates that fed the statistics, one line per switch,
					// port and OID.
					Log.write("RAW values "
							  + "(Repetition " + experiment_repetition
							  + " Switch "  + sw.getId()
							  + " Port "    + port
							  + " Type "    + ExperimentControllerAppRole.getFriendlyOidName(oid)
							  + "): "
							  + ExperimentControllerAppRole.printValues(statistic.getValues()),
							  false);
				}
	}
}
