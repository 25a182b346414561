/*
 * A thread that hands each newline-delimited token of standard input to onRead, which subclasses
 * override.
 */
package grem.roothelper;

import java.util.Scanner;

public class RootHelperReader extends Thread {
	private Scanner in;

	@Override
	public void run() {
		in = new Scanner(System.in).useDelimiter("\n");
		while (true) {
			String comand = in.next();
			onRead(comand);
		}
	}

	public void onRead(String comand) {

	}
}
