package com.jaldabex.pqdag.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

	/** A worker is found by its whole address, as a command's sender or as the host of a connection's socket address. */
	@Test
	void workerIdOfAnAddressThatAnEarlierOneIsAPrefixOf() {
		Configuration.WORKERS_ADDR = List.of("10.77.0.1", "", "10.77.0.11");
		assertEquals(3, Configuration.getWorkerId("10.77.0.11"));
		assertEquals(3, Configuration.getWorkerId("/10.77.0.11:41234"));
		assertEquals(1, Configuration.getWorkerId("/10.77.0.1:41234"));
		assertEquals(-1, Configuration.getWorkerId("10.77.0.12"));
	}
}
