/*
 * Starts another program's main class through a class loader that a native library supplies. main
 * reads the first argument as a command: -version and -help print information and exit, and
 * anything else is a class name, optionally prefixed with -d. For a class name, init runs first:
 * it collects classpath files that begin with the bytes CAR, loads the native library that matches
 * the OS and the JVM bitness, and then calls the native initClassLoader. The requested class is
 * then loaded through that loader, and its static main(String[]) is invoked with the remaining
 * arguments.
 */
package com.priralor;

import com.priralor.lib.LibraryHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

public class JarStarter {
	/**
	 * Set only by init and null until it runs, so getClassLoader must be called after init.
	 */
	private ClassLoader _clsLoader = null;
	
	/**
	 * Private constructor.
	 */
	private JarStarter(){
	}

	/**
	 * Init method.
	 * @param sCommand such as -d for debug
	 * @throws Exception if the system library could not be loaded
	 */
	private void init(String sCommand) throws Exception {
		String sPathCar = "";
		boolean bLoaded = false;
		String sPackage=this.getClass().getPackage().getName()+".lib.";
		sPackage=sPackage.replaceAll("\\.","/");
		//check for car
		String[] arrClassPath = getClasspath();
		// Directories are skipped, and any file that starts with C, A, R is appended to a
		// ";"-joined list, whatever the OS path separator is.
		for(int i=0;i<arrClassPath.length;i++){
			File fileEntry = new File(arrClassPath[i]);
			if(!fileEntry.isDirectory()){
				byte[] arrHeader = new byte[3];
				FileInputStream fin;
				try {
					fin = new FileInputStream(arrClassPath[i]);
					if(fin.read(arrHeader)==arrHeader.length && arrHeader[0]=='C' && arrHeader[1]=='A' && arrHeader[2]=='R'){
						if(sPathCar.length()>0)sPathCar+=";";
						sPathCar+=arrClassPath[i];
					}
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		try {
			LibraryHandler handler = new LibraryHandler();
			// On 64-bit Linux, for example, this builds "/com/priralor/lib/nux64.so". If getOs
			// returns null, this line throws, and the catch leaves bLoaded false.
			String sLib="/"+sPackage+getOs()[0]+System.getProperty("sun.arch.data.model")+"."+getOs()[1];
			handler.loadLibrary(sLib);
			bLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error er){
			er.printStackTrace();
		}
		if(!bLoaded)throw new Exception("System library could not be loaded.");
		// A command such as "-dmy.App" turns on debug mode for the native loader.
		_clsLoader = this.initClassLoader(sPathCar, (sCommand!=null && sCommand.startsWith("-d")));
	}
	
	/**
	 * Returns the class loader.
	 * @return the class loader
	 */
	private ClassLoader getClassLoader(){
		return _clsLoader;
	}
	
	/**
	 * Initiates the class loader.
	 * @param sClasspath classpath
	 * @param bDebug debug specifier
	 * @return the class loader
	 * @throws Exception 
	 */
	private native ClassLoader initClassLoader(String sClasspath, boolean bDebug) throws Exception;
	
	/**
	 * Returns the operating system specific string.
	 * @return an array with the os and extension
	 */
	private String[] getOs(){
		String sOs = System.getProperty("os.name").toLowerCase();
		// Matching is done on substrings of the lower-cased os.name, checking Windows first and
		// then macOS.
		if(sOs.indexOf("win")>=0)
			return new String[]{"win", "dll"};
		else if(sOs.indexOf("mac")>=0)
			return new String[]{"osx", "dylib"};
		else if(sOs.indexOf("nix")>=0 || sOs.indexOf("nux")>=0 || sOs.indexOf("aix") > 0)
			return new String[]{"nux", "so"};
		return null;
	}

	/**
	 * Returns the classpath including the manifest class path.
	 * @return an array with all entries of the classpath
	 */
	private String[] getClasspath(){
		String sClasspath = System.getProperty("java.class.path");
		if(sClasspath==null)return null;
		try{
			// Every manifest visible to this class's loader is read, and each one's Class-Path
			// entries are added.
			Enumeration<URL> eManifest = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
    		URL url=null;
		    Manifest manifest = null;
		    while (eManifest.hasMoreElements()){
			    url = eManifest.nextElement();
		        try(InputStream inManifest = url.openStream()){
		        	manifest = new Manifest(inManifest);
		        }
		        String sClassPath = manifest.getMainAttributes().getValue("Class-Path");
		        if(sClassPath!=null){
		        	String sFile = url.getPath();
		        	// "file:/C:/app/x.jar!/META-INF/MANIFEST.MF" becomes "C:/app/x.jar", and the
		        	// next step cuts it back to the directory "C:/app/". Entries are resolved
		        	// relative to that directory.
		        	sFile=sFile.replaceFirst("file:(/(?=[A-Za-z]:))?","");
			        sFile=sFile.replaceFirst("!/META-INF/MANIFEST.MF","");
		        	sFile = sFile.substring(0, sFile.lastIndexOf('/')+1);
		        	// Class-Path entries are separated by spaces, so each piece is appended as a
		        	// path of its own.
		        	String[] arrClassPath = sClassPath.split(" ");
		        	for(int i=0;i<arrClassPath.length;i++){
		        		sClasspath+=File.pathSeparator+sFile+arrClassPath[i];
		        	}
		        }
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
		return sClasspath.split(File.pathSeparator);
	}
	
	/**
	 * Main entry.
	 * @param arrArgs argument1 = -version or -help, else class to call (optionally prefixed with -d); argument2-n: arguments forwarded
	 */
	public static void main(String[] arrArgs) {
		String sVersion="1.0.3";
		String[] arrMainArgs=null;
		String sCommand="-help";
		if(arrArgs!=null && arrArgs.length>=1){
			sCommand = arrArgs[0];
			// Everything after the first argument is passed on to the target main. With no
			// arguments at all, arrMainArgs stays null and the help text is shown.
			arrMainArgs = new String[arrArgs.length-1];
			System.arraycopy(arrArgs, 1, arrMainArgs, 0, arrArgs.length-1);
		}
		if(sCommand.equals("-version")){
			System.out.println("OS version: "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch"));
			System.out.println("Java version: "+System.getProperty("java.version")+" "+System.getProperty("sun.arch.data.model"));
			System.out.println(JarStarter.class.getSimpleName()+" version: "+sVersion);
			System.exit(0);
		}else if(sCommand.equals("-help")){
			System.out.println(JarStarter.class.getSimpleName()+" help:");
			System.out.println("Usage: java -cp <class search path of directories and zip/jar/car files, including "+JarStarter.class.getSimpleName()+".jar> "+JarStarter.class.getName()+" [main class] [args...]");
			System.out.println("Example: java -cp a.jar"+File.pathSeparator+"b.jar"+File.pathSeparator+"c.car"+File.pathSeparator+"d.car"+File.pathSeparator+JarStarter.class.getSimpleName()+".jar "+JarStarter.class.getName()+" my.main.Application arg1 arg2");
			System.exit(0);
		}else{
			JarStarter starter = new JarStarter();
			try{
				starter.init(sCommand);
				//call app
				if(sCommand.startsWith("-d"))sCommand=sCommand.substring(2);
				Class<?> cls = starter.getClassLoader().loadClass(sCommand);
				if(cls==null)throw new ClassNotFoundException("Class "+sCommand+" not found.");
				Method main = cls.getMethod("main", String[].class);
				// The array is wrapped in an Object[] so that invoke passes it as the single
				// String[] parameter instead of spreading it into separate arguments.
				main.invoke(null, new Object[]{arrMainArgs});
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			} catch (Error er){
				er.printStackTrace();
				System.exit(1);
			}
		}
	}

}
