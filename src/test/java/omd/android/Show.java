package omd.android;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command: {@code mvn -q test-compile exec:exec [-Dshow.activity=...] [-Dshow.data=...]}
 * runs {@link ShowRun} with the activity's class name, the stand-in's data folder and the
 * screenshot folder.
 */
public class Show {

	public static void main(String[] args) {
		// The three arguments are positional; with fewer than three this throws before any test
		// runs.
		System.setProperty("show.activity", args[0]);
		System.setProperty("show.data", args[1]);
		System.setProperty("show.screenshots", args[2]);
		Result result = JUnitCore.runClasses(ShowRun.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		// The exit code is 0 only when the run had no failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
