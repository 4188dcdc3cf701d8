/*
 * Factory that NObjectPool calls when it has no idle object to hand out.
 */
package common.api.utils;

public interface NCreateFunction<V> {
	V create();
}
