/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): what a
 * subscription does with each document it receives.
 */
package casa.dodwan.util;

public interface Processor<T> {

	void process(T value) throws Exception;
}
