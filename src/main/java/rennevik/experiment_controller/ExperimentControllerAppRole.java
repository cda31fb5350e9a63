package rennevik.experiment_controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import rennevik.app.App;
import rennevik.app.AppRole;
import rennevik.app.AppState;
import rennevik.app.KeyboardTracker;
import rennevik.app.Log;
import rennevik.config.ExperimentConfig;
import rennevik.config.IHardwareConfig;
import rennevik.config.Server;
import rennevik.config.Switch;
import rennevik.experiment_communication.ConfigMessage;
import rennevik.experiment_communication.IExperimentCommunicationProtocol;
import rennevik.experiment_communication.MessageType;
import rennevik.experiment_communication.Quit;
import rennevik.experiment_communication.StartExperiment;
import rennevik.experiment_communication.StatusRequest;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class ExperimentControllerAppRole extends AppRole<ServerConnectionHandler> {

	/**
	 * Maximum of failed repetitions before exiting whole experiment
	 */
	public static final int MAX_PENALTY = 4;
	
	/**
	 * Time in ms to wait before next repetition is started (for server cleanup)
	 */
	public static final int PENALTY_WAIT = 1000;	
	
	/**
	 * Output precision in decimal places 
	 */
	public static final int STATISTIC_PRECISION = 2;
	
	/**
	 * Specifies the percentage of values to be included in confidence interval
	 * (must be between [0...1])
	 */
	public static final double CONFIDENCE_INTERVAL_LEVEL = 0.95;
	
	/**
	 * 
	 * @param value to be converted to string
	 * @return string of double with limited number of decimals
	 */
	public static String doubleToPrintableString(final double value){
		DecimalFormat df = new DecimalFormat("#"); 
		df.setMaximumFractionDigits(STATISTIC_PRECISION);
		return df.format(value); 
	}
	
	/**
	 * Generates double representation of byte
	 * @param value
	 * @return
	 */
	public static double byteToMBit(double value){
		return value*8/(Math.pow(1024, 2));
	}
	
	public static String printValues(double[] values){
		String result = new String();
		for(double value:values){
			result += " " + doubleToPrintableString(value);
		}
		return result;
	}
	
	/**
	 * Represent interesting OID also in more human readable form
	 * @param oid
	 * @return
	 */
	public static String getFriendlyOidName(String oid){
		if (oid.startsWith("1.3.6.1.2.1.2.2.1.10")){
			return "IN";
		} else if (oid.startsWith("1.3.6.1.2.1.2.2.1.16")){
			return "OUT";
		} else{
			return oid;
		}
	}
	
	private KeyboardTracker keyboard_tracker = null;
	private boolean quit_experiment = false;
	
	public ExperimentControllerAppRole() {
		super();
		keyboard_tracker = new KeyboardTracker();
	}

	/**
	 * Create socket connections to hardware and send hello messages to daemons
	 * so we know that they also react. 
	 * 
	 * @param config
	 * @return true if every hardware was reachable and responded, otherwise false
	 */
	private boolean connectHardware(ExperimentConfig config){
		boolean result = true;
		// Build connections to hardware
		for (Server s : config.getHardwareServers()) {
			try{
				addInstance(new ServerConnectionHandler(s));
			} catch (ServerNotFoundException e) {
				result = false;
				Log.write("ServerConnectionHandler: Cannot communicate with server " + s.getId());
			}

		}
		return result;
	}
	
	/**
	 * Create from main experiment config hardware specific config and send it 
	 * to the daemons.
	 * @param config main experiment config
	 */
	private void sendConfigToHardware(ExperimentConfig config){
		if(config == null) throw new IllegalArgumentException("config object must not been null object");
		
		// send all parsed JSON config information to daemons
		for (ServerConnectionHandler sch : getInstances()) {
			IHardwareConfig hwc = config.generateConfigForHardware(sch.getServer());
			sch.sendMessage(ConfigMessage.factory(hwc));
		}
	}

	/**
	 * Block and wait for config reply from hardware servers
	 * @throws TimeoutException thrown if any hardware does not respond to config message
	 */
	private void waitForConfigResponse() throws TimeoutException {
		for (ServerConnectionHandler instance : getInstances()) {
			IExperimentCommunicationProtocol msg = instance.popReceivedMessage(5000);
			if (msg == null) {
				throw new TimeoutException("Missing config parsing response from server "
						+ instance.getServer().getId());
				// TODO does this give some side effects when commands are
				// put over popReceivedMessage (again)
			} else {
				switch (msg.getMessageType()) {
				case CONFIG_PARSE_OK:
					Log.write("Config parsing OK at Server " + instance.getServer().getId(), App.getDebug());
					break;
				case CONFIG_PARSE_ERROR:
					// The experiment does not start on a config that a server could not take
					throw new TimeoutException("Config parsing error at Server " + instance.getServer().getId());
				default:
					Log.write("Cannot verify reply type at Server " + instance.getServer().getId(), App.getDebug());
					break;
				}
			}
		}
	}
	
	/**
	 * Broadcast start signal to all hardware servers
	 */
	private void startExperiment(){
		getInstances().forEach(e -> {e.sendMessage(new StartExperiment());});
	}
	
	/**
	 * Waits until server send the finished experiment message and removes it
	 * from the controller list of servers until all realize the test.
	 */
	private void waitForFinishedServers(){
		while (getInstances().size() > 0) {
			List<ServerConnectionHandler> temp = new LinkedList<ServerConnectionHandler>(getInstances());
			for (ServerConnectionHandler sch : temp) {
				IExperimentCommunicationProtocol msg = sch.popReceivedMessage(10);
				if (msg != null && msg.getMessageType() == MessageType.FINISHED_EXPERIMENT) {
					sch.interrupt();
					try {
						sch.join(10000);
					} catch (InterruptedException e) {
					}
					if (sch.isStopped()) {
						removeInstance(sch);
					} else {
						throw new RuntimeException("Cannot close server connection to server "
								+ msg.getHardware().getId());
					}
					Log.write("Server " + msg.getHardware().getId() + " finished experiment");
				}
				if(handleKeyboardInputs()){
					return;
				}
				
			}
		}
	}
	
	private boolean handleKeyboardInputs(){
		if(keyboard_tracker.hasNext()){
			String input = keyboard_tracker.popNext();
			System.out.println("Keyboard input: "+input);
			if(input.equals("quit")){
				quit_experiment();
				return true;
			} else if(input.equals("status")){
				getInstances().forEach(e -> {e.sendMessage(new StatusRequest());});
			}
		}
		return false;
	}
	
	/**
	 * Interrupt running instances and wait until they are closed, then release them
	 */
	private void cleanupRepetition(){
		interruptInstances();
		waitForInstances();
		removeAllInstances();
	}
	
	private void quit_experiment(){
		getInstances().forEach(e -> {e.sendMessage(new Quit());});
		boolean all_completed = false;
		while(!all_completed){
			all_completed = true;
			for(ServerConnectionHandler sch : getInstances()){
				if(!sch.isStopped()){
					IExperimentCommunicationProtocol msg = sch.popReceivedMessage();
					if(msg != null && msg.getMessageType() == MessageType.QUIT_CONFIRMED){
						Log.write("Interrupt HW-server "+sch.getServer().getId(), App.getDebug());
						sch.interrupt();
					} else{
						all_completed = false;
					}
				}
			}
		}
		quit_experiment = true;
	}
	
	@Override
	public void handle_idle() {
		Log.create("ExpContr");
		keyboard_tracker.start();
		if(App.getArgs().length < 2){
			Log.write("Error: The number of given arguments is too short.");
			setNextState(AppState.ERROR_FATAL);
			return;
		}
		
		ExperimentConfig config = ExperimentConfig.readConfig();
		Log.write("Parsed Config '" + config.getTitle() + "'");
		
		/**
		 * Additionally copy config to experiment log dir (if this is not only a hardware test)
		 */
		if(config.getRepetitionNumber()>0){
			Path original_config = Paths.get(App.getArgs()[1]);
			Path copy_config = Paths.get(Log.convert_foldername(config.getExperimentIdentification()));
			try {
				Files.copy(original_config, copy_config);
			} catch (IOException e) {
				Log.write("Could not copy config file.");
			}
		}

		SnmpDatastructure[] snmp_data = null;
		if (config.isSnmpActive()){
			snmp_data = new SnmpDatastructure[config.getRepetitionNumber()+1];
		}
		
		// Experiment main loop over all repetitions
		int penalty = 0;
		for (int repetition_count = 0; 
				repetition_count <= config.getRepetitionNumber() && penalty < MAX_PENALTY; repetition_count++) {
			
			Log.write("Prepare experiment '" + config.getExperimentIdentification() + "' " + (repetition_count + 1) + " of "
							+ (config.getRepetitionNumber() + 1));
			
			
			boolean all_connected = connectHardware(config);
			
			if (!all_connected) {
				Log.write("Experiment repetition will be restarted...");
				repetition_count--;
				penalty++;
				cleanupRepetition();
				try {
					Thread.sleep(PENALTY_WAIT);
				} catch (InterruptedException e) {
				}
				continue;
			}
			
			startInstances();
			
			sendConfigToHardware(config);

			try {
				waitForConfigResponse();
			} catch (TimeoutException e) {
				Log.write(e.getMessage());
				Log.write("Experiment repetition will be restarted...");
				repetition_count--;
				penalty++;
				cleanupRepetition();
				continue;
			}		
			
			SnmpDaemon snmp_daemon = null;
			if(config.isSnmpActive()){
				snmp_daemon = new SnmpDaemon(config, repetition_count);
				snmp_daemon.start();
				Log.write("Started SNMP daemon");
			}
			
			Log.write("Start experiment now");
			startExperiment();
			
			waitForFinishedServers();
			
			if(quit_experiment){
				if (config.isSnmpActive()) {
					snmp_daemon.interrupt();
				}
				Log.write("Experiment will shut down immidiately");
				setNextState(AppState.DEAD);
				return;
			}
			
			if (config.isSnmpActive()) {
				snmp_daemon.interrupt();
				try {
					snmp_daemon.join();
					Log.write("Stopped SNMP daemon");
					snmp_data[repetition_count] = snmp_daemon.getStatistics();
				} catch (InterruptedException e) {
					Log.write(e);
				}
			}
			
			cleanupRepetition();
			
			// Wait for the given number of milliseconds before starting the next
			// repetition
			try{
				Thread.sleep(config.getRepetitionMinWait());
			} catch(InterruptedException e){
			}
			
			penalty = 0;
		}
		
		if(penalty>=MAX_PENALTY){
			Log.write("Closed by MAX_PENALTY");
		}
		
		snmp(config, snmp_data);
		
		setNextState(AppState.DEAD);
	}
	
	/**
	 * Working on SNMP statistic datastructure and calculate several different statistic values
	 * @param config
	 * @param snmp_data
	 */
	private void snmp(ExperimentConfig config, SnmpDatastructure[] snmp_data) {
		boolean do_SNMP = config.isSnmpActive();

		if (do_SNMP) {
			Log.write("# All values in  Mbit/s");
			Log.write("# M1 = Method 1 (over averages)");
			Log.write("# M2 = Method 2 (timestamp recalc)");
			Log.write("# LCI: Lower Confidence Interval, UCI: Upper Confidence Interval");

			Log.write("# Statistics legend: M1LCI M1Mean M1UCI M1P75 M1P90 M1P95 M2LCI M2Mean M2UCI M2P75 M2P90 M2P95");
			for (Switch sw : config.getHardwareSwitches()) {
				for (int port : sw.getSnmpTrackingPorts()) {
					for (String oid : config.getSnmpOids()) {
						
						// Initialize variables, where several statistics will be calculated over: the
						// repetitions that were run, less than all if the experiment was closed early
						int number_of_experiments = (int) Arrays.stream(snmp_data).filter(Objects::nonNull).count();
						long min_n, max_n;
						max_n = Long.MIN_VALUE;
						min_n = Long.MAX_VALUE;
						
						// Contains for each repetition descriptive statistics
						DescriptiveStatistics[] statistics = new DescriptiveStatistics[number_of_experiments];
						
						/**
						 * This data structure contains the average values of all repetitions of the experiment
						 * It will be also used to generate CI and percentiles over the average values in method 1
						 * (method 1 = calculating statistics over averages values).
						 */
						DescriptiveStatistics averages = new DescriptiveStatistics();

						// Fill descriptive data structure for statistics
						for (int experiment_number = 0; experiment_number < number_of_experiments; experiment_number++) {
							statistics[experiment_number] = snmp_data[experiment_number].calculateStatistics(
									experiment_number, sw, port, oid, config.getSnmpIgnoreBeginning(), Long.MAX_VALUE);
							averages.addValue(statistics[experiment_number].getMean());
							
							// Get minimum and maximum length of dataset, in order to reduce values to shortest data array
							if (statistics[experiment_number].getN() < min_n) {
								min_n = statistics[experiment_number].getN();
							}
							if (statistics[experiment_number].getN() > max_n) {
								max_n = statistics[experiment_number].getN();
							}
						}

						// Retrieve all values per experiment series 
						double[][] values = new double[number_of_experiments][(int) max_n];
						for (int experiment_number = 0; experiment_number < number_of_experiments; experiment_number++) {
							values[experiment_number] = statistics[experiment_number].getValues();
						}

						/**
						 * This data structure contains the summation values of all repetition at each point in calculation period.
						 * It will be used to generate CI and percentiles over the summation values in method 2.
						 */
						DescriptiveStatistics summation = new DescriptiveStatistics();
						
						// Finds shortest length of all experiment and shorten all to this length
						for (int i = 0; i < min_n; i++) {
							double value = 0;
							for (int j = 0; j < number_of_experiments; j++) {
								value += values[j][i];
							}
							value = value / number_of_experiments;
							summation.addValue(value);
						}
						
						ConfidenceInterval ci_m1 = new ConfidenceInterval(averages);
						ConfidenceInterval ci_m2 = new ConfidenceInterval(summation);

						final double cl = CONFIDENCE_INTERVAL_LEVEL;
						Log.write("End-Summary SWITCH " + sw.getId() + " PORT " + port + " OID "
								+ getFriendlyOidName(oid) + " "
								+ doubleToPrintableString(byteToMBit(ci_m1.getLowerInterval(cl))) + " "
								+ doubleToPrintableString(byteToMBit(averages.getMean())) + " "
								+ doubleToPrintableString(byteToMBit(ci_m1.getUpperInterval(cl))) + " "
								+ doubleToPrintableString(byteToMBit(averages.getPercentile(75))) + " "
								+ doubleToPrintableString(byteToMBit(averages.getPercentile(90))) + " "
								+ doubleToPrintableString(byteToMBit(averages.getPercentile(95))) + " "
								+ doubleToPrintableString(byteToMBit(ci_m2.getLowerInterval(cl))) + " "
								+ doubleToPrintableString(byteToMBit(summation.getMean())) + " "
								+ doubleToPrintableString(byteToMBit(ci_m2.getUpperInterval(cl))) + " "
								+ doubleToPrintableString(byteToMBit(summation.getPercentile(75))) + " "
								+ doubleToPrintableString(byteToMBit(summation.getPercentile(90))) + " "
								+ doubleToPrintableString(byteToMBit(summation.getPercentile(95))));
					}
				}
			}
		}
	}
}
