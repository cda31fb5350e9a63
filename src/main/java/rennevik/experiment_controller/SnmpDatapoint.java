/*
 * Holds one SNMP reading together with where and when it was taken: experiment title, repetition,
 * switch, OID template, port, timestamp and polling round. SnmpDatastructure filters datapoints on
 * repetition, switch, port and OID, and uses the timestamp and integer value to compute rates.
 */
package rennevik.experiment_controller;

import rennevik.config.Switch;

/**
 * Class for storing a datapoint (snmp-reply) and information about the collector 
 */
public class SnmpDatapoint<E>
{
	private String experiment_name;
	private int experiment_repetition;
	private Switch sw;
	private String oid;
	private int port;
	/**
	 * The reading stays 0 until setDataInt is called. A stored 0 keeps the following datapoint
	 * from yielding a rate in SnmpDatastructure.
	 */
	private int data_int = 0;
	private E data_object = null;
	private long time;
	private int iteration;
	
	public SnmpDatapoint(String experiment_name, int experiment_repetition, Switch sw, String oid, int port, int iteration)
	{
		this.experiment_name = experiment_name;
		this.experiment_repetition = experiment_repetition;
		this.sw = sw;
		this.oid = oid;
		this.port = port;
		// The time is stamped at construction, so it records when this object is built; in
		// SnmpDaemon that is after the reply has arrived.
		this.time = System.currentTimeMillis();
		this.iteration = iteration;
	}

	/**
	 * Takes the timestamp as given. The rate calculation divides time differences by 1000, so the
	 * value must be in milliseconds.
	 */
	public SnmpDatapoint(String experiment_name, int experiment_repetition, Switch sw, String oid, int port, long time, int iteration)
	{
		this.experiment_name = experiment_name;
		this.experiment_repetition = experiment_repetition;
		this.sw = sw;
		this.oid = oid;
		this.port = port;
		this.time = time;
		this.iteration = iteration;
	}
	
	public String getExperimentName() {
		return experiment_name;
	}

	public int getExperimentRepetition() {
		return experiment_repetition;
	}

	public Switch getSwitch() {
		return sw;
	}

	public String getOid() {
		return oid;
	}

	public int getPort() {
		return port;
	}
	
	public int getDataInt() {
		return data_int;
	}

	public void setDataInt(int data_int) {
		this.data_int = data_int;
	}

	public E getDataObject() {
		return data_object;
	}

	public void setDataObject(E data_object) {
		this.data_object = data_object;
	}

	public long getTime() {
		return time;
	}
	
	public int getIteration() {
		return iteration;
	}
}
