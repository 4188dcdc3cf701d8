package common.api.impl.thrift;

import common.api.utils.NCreateFunction;
import common.api.utils.NObjectPool;

import org.apache.log4j.Logger;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * Thrift client with connection pool.
 * 
 * A failed call is retried on a freshly created connection, waiting between the retries.
 * 
 */
public abstract class NThriftClient<V extends TServiceClient> {
	private static final Logger logger = Logger.getLogger(NThriftClient.class);
	/**
	 * Host address to connect to server.
	 */
	private String host = null;
	
	/** 
	 * Port of server to connect to server.
	 */
	private int port = 0;
	
	private NCreateFunction<V> clientCreator;
	private String name;
	
	protected NObjectPool<V> clientPool;
	
	public int RETRY = 3;
	public int TIMEOUT = 1666;
	
	public NThriftClient(String _name) {
		this.name = _name;
		clientCreator = new NCreateFunction<V>() {
			@Override
			public V create() {
				// Returning null instead of throwing makes excute count this attempt as failed and
				// go on to the next one. A port of 0 counts as not configured.
				if (host == null || host.isEmpty() || port == 0) {
					logger.error(name + " " + "invalid [host:port] " + host + ":" + port + ". Need init HOST & PORT.");
					return null;
				}
				
				TFramedTransport tfTransport;
				try {
					//1. Initialize a TSocket to the server.
					TTransport transport = new TSocket(host, port);
					
					//2. Create a TFramedTransport from the TSocket.
					//3. Create a TBinaryProtocol from the TFramedTransport.
					tfTransport = new TFramedTransport(transport); 
					tfTransport.open();
				} catch (Exception ex) {
					logger.error(name + " " + host+":"+port + "  " + ex.getMessage(), ex);
					return null;
				}
				
				TProtocol protocol = new TBinaryProtocol(tfTransport);
				
				return onCreateClient(protocol);
			}
		};
		// The pool holds at most 64 clients until setConnectionPoolSize changes the limit.
		clientPool = new NObjectPool<V>(clientCreator, 64);
	}
	
	protected abstract V onCreateClient(TProtocol protocol);
	
	public void init(String _host, int _port) {
		this.host = _host;
		this.port = _port;
	}
	
	public void setConnectionPoolSize(int _size) {
		clientPool.setMaxSize(_size);
	}
	
	/**
	 * Makes RETRY + 1 attempts. The first uses a pooled client and each later one opens a fresh
	 * connection. After every attempt except the first, the thread sleeps TIMEOUT ms, and that
	 * includes the last attempt. With the defaults this is 4 attempts and up to 3 × 1666 = 4998 ms
	 * of sleep. A null result is handled like a failure, so func runs again.
	 */
	public<X> X excute (NThriftFunction<V, X> func) {
		for (int retry = RETRY; retry >= 0; --retry) {
			TServiceClient client = null;
			try {
				if (retry == RETRY) {
					client = clientPool.get();
				} else {
					// if it happen any exception, will skip the pool object..
					client = clientCreator.create();
				}
				if (client != null) {
					X result = func.run((V) client);
					// A client goes back to the pool only when func returns normally, and freshly
					// created clients go back as well.
					clientPool.free((V) client);
					if (result != null) {
						return result;
					}
				}
			} catch (Exception ex) {
				logger.error(name + " " + ex.getMessage(), ex);
				// A client whose call failed is closed, not returned to the pool.
				if (client != null)
					client.getInputProtocol().getTransport().close();
			}
			if (retry != RETRY) {
				// Thread failover
				try { Thread.sleep(TIMEOUT); } catch (Exception _e_) { }
			}
		}
		// If Exception occur or result return null.
		return null;
	}
	
	public void close() {
		// Closes the connections of the idle pooled clients.
		for (V client : clientPool.takeIdle()) {
			client.getInputProtocol().getTransport().close();
		}
	}
}
