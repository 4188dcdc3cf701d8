/*
 * JSON payload that MonitoringWorker posts. Health records set cpuUsage and ramUsage, while
 * request records set the path, method and processTime.
 */
package common.system.godops;

public class RequestInfo {
	public String instanceId;
	public String machineId;
	public String stageId;
	public String serviceId;
	public String codeVersion;
	public String checksum;
	public String resourcePath;
	public String method;
	public Integer processTime;
	public Double cpuUsage;
	public Double ramUsage;
	public long time;
}
