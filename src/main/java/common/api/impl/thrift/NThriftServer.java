/*
 * Runs an Apache Thrift thread-pool server with framed transport on a background thread that it
 * starts itself, and subclasses supply the request processor through applyProcessor, which run
 * calls before building the server. When no positive port is given, startThriftServer keeps trying
 * random ports until run reports the server as active.
 */
package common.api.impl.thrift;

import java.util.Date;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

public abstract class NThriftServer implements Runnable {
	private final String threadName;
	private final String serviceName;
	public int port; 
	private final int minWorker;
	private final int maxWorker;
	private Thread thread;
	/**
	 * Written by the server thread in run and polled by startThriftServer on the caller's thread,
	 * hence volatile.
	 */
	private volatile boolean active;
	
	public NThriftServer(String _serviceName, String _threadName, int _port, int _minWorker, int _maxWorker) {
		threadName = _threadName;
		serviceName = _serviceName;
		port = _port;
		minWorker = _minWorker;
		maxWorker = _maxWorker;
		thread = null;
		active = false;
	}
	
	@Override
	public void run() {
	    TServerTransport serverTransport;
		try {
			//create the TServerSocket
			serverTransport = new TServerSocket(port);
			
			//create the Thrift server
		    TThreadPoolServer.Args options = new TThreadPoolServer.Args(serverTransport);
		    
		    //set the processor
		    applyProcessor(options);
		    
		    //other options
		    options.transportFactory(new TFramedTransport.Factory());
		    options.minWorkerThreads = minWorker;
		    options.maxWorkerThreads = maxWorker;
		    
		    TThreadPoolServer server = new TThreadPoolServer(options);

		    System.out.println("["+ serviceName + "] " + (new Date()).toString() + " - Starting at port: " + port);

		    //start serving
			active = true;
		    // serve blocks until the server stops, so active is set just before it; a failure to
		    // open the server socket lands in the catch and leaves active false.
		    server.serve();
		} catch (Exception e) {
			e.printStackTrace();
			active = false;
		}
	}
	
    public abstract void applyProcessor(TThreadPoolServer.Args options); 
	
	public void startThriftServer() throws InterruptedException {
		// A second call is ignored once a thread has been started.
		if (thread != null) {
			return;
		}
		
		if (port > 0) {
			thread = new Thread(this);
			thread.setName(threadName);
			thread.start();
		} else {
			// Each try draws a port from 10000 to 49999 (a random value in [0, 40000) truncated,
			// plus 10000), then waits two seconds for run to set active before drawing again.
			while (!active) {
				//put the server in the range of 10000-49999
				port = (int) (Math.random()*40000) + 10000; 
				
				thread = new Thread(this);
				thread.setName(threadName);
				thread.start();
				
				//wait for two seconds
				Thread.currentThread().sleep(2 * 1000);
			}
		}
	}
	
	public int getPort() {
		return port;
	}
}
