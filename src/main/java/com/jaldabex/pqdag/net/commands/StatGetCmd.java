/*
 * Command that opens stats.txt under the configured base path and default database, then streams
 * it to the master with FileSender. A missing file only prints a stack trace.
 */
package com.jaldabex.pqdag.net.commands;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.net.file_transfer.FileSender;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class StatGetCmd extends Commande<String> {
	
	private static final long serialVersionUID = 1L;

	public StatGetCmd(String content) {
		super(content);
	}

	@Override
	public void execute() {
		try {
			FileSender.send(Configuration.MASTER_ADDR, new FileInputStream(Configuration.PQDAG_DEFAULT_PATH + "/data/" + Configuration.DB_DEFAULT + "/stats.txt"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}
