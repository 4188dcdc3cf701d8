/*
 * Collects timing records from sendRequestInfo and CPU and memory samples taken once a second, and
 * posts both as JSON over HTTP through one client. A shared queue holds request records from
 * callers and health samples whose post failed, and the dispatch thread drains it every second.
 * Each add made outside the dispatch thread takes the same lock as the drain, so a record added
 * between copying and clearing is not lost. Nothing is sent until initClient is called; until then
 * samples are only printed and request records build up.
 */
package common.system.godops;

import com.google.gson.Gson;
import com.sun.management.OperatingSystemMXBean;

import common.api.APIClient;
import common.api.APIFactory;
import common.api.APIOutRequest;
import common.api.APIProtocol;
import common.api.APIResponse;
import common.api.APIStatus;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Singleton that, once started, posts process CPU and memory to /monitor/request every second. A
 * second thread forwards queued RequestInfo to /monitor/path-stats. Failed posts go back on the
 * queue, and a health record from it goes to /monitor/request again.
 */
public class MonitoringWorker implements Runnable {
	private static final Gson GSON = new Gson();
	private static final Logger LOGGER = Logger.getLogger(MonitoringWorker.class);

	private  Thread thread = null;
	private  Thread dispatchThread = null;
	private  APIClient client = null;
	private final ConcurrentLinkedQueue<RequestInfo> queue;
	private final Lock lock = new ReentrantLock();
	
	private MonitoringWorker() {
		queue = new ConcurrentLinkedQueue<>();
	}
		
	/**
	 * The holder class creates the single instance lazily on first access without explicit
	 * locking.
	 */
	private static class MonitoringWorkerHolder { 
		private static final MonitoringWorker INSTANCE = new MonitoringWorker();
	}
	
    public static MonitoringWorker getInstance() {
        return MonitoringWorkerHolder.INSTANCE;
    }
    
    private Double toMB(long value) {
    	// Multiplying by 1000 before the integer divisions keeps three decimals: 2,097,152 bytes
    	// gives 2000, then 2.0 MB.
    	return value * 1000 / 1024 / 1024 / (double) 1000;
    }
    
    public void initClient(String host, int port) {
		this.client = APIFactory.createAPIClient(APIProtocol.HTTP, "http://" + host + ":" + port, Object.class);
    }
    
    public void sendRequestInfo(String path, String method, int time) {
		RequestInfo info = new RequestInfo();
		// Identity comes from system properties and is null when a property is unset.
		info.instanceId = System.getProperty("instanceId");
		info.machineId = System.getProperty("machineId");
		info.serviceId  = System.getProperty("serviceId");
		info.stageId = System.getProperty("stageId");
		info.time = System.currentTimeMillis();
		info.resourcePath = path;
		info.method = method;
		info.processTime = time;
		this.lock.lock();
		try {
			this.queue.add(info);
		} finally {
			this.lock.unlock();
		}
    }
    
	@Override
	public void run() {
		while (!Thread.interrupted()) {
			OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

			Double cpuLoad = osBean.getProcessCpuLoad();
			// A negative load means no value is available, so it is reported as zero.
			if (cpuLoad < 0)
				cpuLoad = 0.0;
			
			MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
			MemoryUsage heapUsage = memBean.getHeapMemoryUsage();
			MemoryUsage nonHeapUsage = memBean.getNonHeapMemoryUsage();
			Double memSize = toMB(heapUsage.getUsed() + nonHeapUsage.getUsed());
			
			// Prints a percentage with two decimals: a load of 0.12345 becomes 1234, then 12.34 %.
			System.out.println("CPU: " + ((long) (cpuLoad * 10000)) / (double) 100 + " %");
			System.out.println("MEM1: " + ((long) (memSize * 1000)) / (double) 1000 + " MB");
			System.out.println("-------------------------------------");
			
			//send request
			if (this.client != null) {
				RequestInfo healthInfo = new RequestInfo();
				healthInfo.ramUsage = memSize;
				healthInfo.cpuUsage = cpuLoad;
				healthInfo.instanceId = System.getProperty("instanceId");
				healthInfo.machineId = System.getProperty("machineId");
				healthInfo.serviceId  = System.getProperty("serviceId");
				healthInfo.stageId = System.getProperty("stageId");
				healthInfo.time = System.currentTimeMillis();
				
				APIOutRequest req = new APIOutRequest();
				req.content = GSON.toJson(healthInfo);
				req.resource = "/monitor/request";
				req.method = "POST";
				APIResponse callResult = this.client.call(req);
				// Only a non-OK status requeues the sample, and the dispatch thread retries it.
				if (callResult.status != APIStatus.OK) {
					this.lock.lock();
					try {
						this.queue.add(healthInfo);
					} finally {
						this.lock.unlock();
					}
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				break;
			}
		}
	}

	public void start() {
		// Calling this again does nothing once the sampling thread exists.
		if (this.thread != null)
			return;

		this.thread = new Thread(this);
		this.thread.start();
		
		this.dispatchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.interrupted()) {
					Queue<RequestInfo> temp = new LinkedList<RequestInfo>();
					// Nothing is taken before initClient, so what is queued until then is sent later.
					if (client != null && !queue.isEmpty()) {
						lock.lock();
						try {
							// Copy and clear happen under the lock, so adds from sendRequestInfo
							// and the sampler wait instead of slipping in between.
							temp.addAll(queue);
							queue.clear();
						} finally {
							lock.unlock();
						}
					}
										
					if (client != null) {
						while (!temp.isEmpty()) {
							RequestInfo info = temp.poll();
							
							APIOutRequest req = new APIOutRequest();
							// A health record that failed to post goes back to the health endpoint.
							req.resource = info.cpuUsage != null ? "/monitor/request" : "/monitor/path-stats";
							req.method = "POST";
							req.content = GSON.toJson(info);
							APIResponse callResult = client.call(req);
							if (callResult.status != APIStatus.OK)
								queue.add(info);
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						// An interrupt during the sleep is logged and the loop keeps running.
						LOGGER.error(ex.getMessage(), ex);	
					}
				}
			}
		});
					
		this.dispatchThread.start();
	}
}
