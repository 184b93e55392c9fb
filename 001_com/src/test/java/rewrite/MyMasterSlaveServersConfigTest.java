/*
 * Checks that MyMasterSlaveServersConfig keeps a password once it is set: a later empty string or
 * null must not replace it.
 */
package rewrite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyMasterSlaveServersConfigTest {

	@Test
	public void emptyPasswordKeepsTheEarlierOne() {
		MyMasterSlaveServersConfig config = new MyMasterSlaveServersConfig();
		config.setPassword("redis-pass");
		config.setPassword("");
		config.setPassword(null);
		assertEquals("redis-pass", config.getPassword());
	}
}
