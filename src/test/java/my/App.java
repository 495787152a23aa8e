package my;

import java.io.File;
import java.util.Arrays;

/**
 * Application that the tests start through JarStarter.
 */
public class App {

	/**
	 * Prints the arguments and the files in the temp directory.
	 * @param arrArgs arguments to print
	 */
	public static void main(String[] arrArgs){
		System.out.println("App "+String.join(" ", arrArgs)+" "+Arrays.toString(new File(System.getProperty("java.io.tmpdir")).list()));
	}
}
