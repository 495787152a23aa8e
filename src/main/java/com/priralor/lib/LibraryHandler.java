package com.priralor.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class LibraryHandler {
	private ThreadShutdown _thread=null;

	/**
	 * Loads a library from the jar file.
	 * @param sResource name of file to be loaded including path, e.g. /a/b/c.dll
	 * @return the loaded library
	 * @throws Exception if the library cannot be extracted or loaded
	 */
	public File loadLibrary(String sResource) throws Exception{
		File file = extractResource(sResource);
		System.load(file.getAbsolutePath());
		return file;
	}

	/**
	 * Extracts a file from jar file.
	 * @param sResource path of file to extract
	 * @return extracted file
	 * @throws Exception if the resource cannot be read or written
	 */
	public File extractResource(String sResource) throws Exception{
		byte[] arrBuffer = new byte[2048];
		int iRead=0;
		File fileTemp = this.getTempDir();
		File file = new File(fileTemp.getAbsolutePath()+File.separator+UUID.randomUUID().toString()+sResource.substring(sResource.lastIndexOf('.')));
		try(InputStream inResource = this.getClass().getResourceAsStream(sResource);
				FileOutputStream fileOutput = new FileOutputStream(file)){
			while ((iRead = inResource.read(arrBuffer)) != -1){
				fileOutput.write(arrBuffer, 0, iRead);
			}
		}
		if(_thread==null){
			_thread = new ThreadShutdown(System.getProperty("java.class.path"));
			Runtime.getRuntime().addShutdownHook(_thread);
		}
		_thread.addFile(file);
		return file;
	}

	/**
	 * Discerns the directory of temporary files.
	 * @return the temp directory
	 */
	private final File getTempDir(){
	    File tempFile = new File("");
	    try {
	        File f = File.createTempFile("aaa", "aaa");
	        f.delete();
	        f.deleteOnExit();
			tempFile = f.getParentFile();
		} catch (Exception e) {
		}
	    return tempFile;
	}
	
	/**
	 * Private shutdown thread.
	 * Deletes temporary files at shutdown.
	 */
	private class ThreadShutdown extends Thread{
		String _sClasspath;
		List<File> _lstFiles = new LinkedList<File>();
		
		/**
		 * Constructor given classpath.
		 * @param sClasspath classpath including the Shutdown class
		 */
		private ThreadShutdown(String sClasspath){
			_sClasspath=sClasspath;
		}
	
		/**
		 * Adds a file to delete at shutdown.
		 * @param file file to delete
		 */
		public void addFile(File file){
			_lstFiles.add(file);
		}
		
		@Override
		public void run(){
			try {
				String[] arrCommand = new String[4+_lstFiles.size()];
				int i=0;
				arrCommand[i++] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
				arrCommand[i++] = "-classpath";
				arrCommand[i++] = _sClasspath;
				arrCommand[i++] = Shutdown.class.getName();
				for(File f:_lstFiles){
					arrCommand[i++] = f.getAbsolutePath();
				}
				Runtime.getRuntime().exec(arrCommand);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
