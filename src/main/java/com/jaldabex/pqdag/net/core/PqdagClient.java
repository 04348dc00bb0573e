/*
 * Reads the whole file named by args[1] and sends its text as a QueryAddCmd to args[0].
 */
package com.jaldabex.pqdag.net.core;

import com.jaldabex.pqdag.net.commands.CmdSender;
import com.jaldabex.pqdag.net.commands.QueryAddCmd;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class PqdagClient {

	public static void main(String[] args) throws IOException {
		Scanner sc;
		sc = new Scanner(new File(args[1]));
		// The \A delimiter makes next() return the entire file as one token; an empty file throws
		// NoSuchElementException.
		String query = sc.useDelimiter("\\A").next();
		CmdSender.send(new QueryAddCmd(query), args[0]);
	}
}
