/*
 * An action run on a client V that gives X or throws TException.
 */
package common.api.impl.thrift;

import org.apache.thrift.TException;

public interface NThriftFunction<V, X> {
	X run(V client) throws TException;
}
