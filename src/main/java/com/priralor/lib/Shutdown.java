/*
 * Deletes the files named in its constructor when run as a thread, retrying for a while, and main
 * starts one thread over its own arguments.
 */
package com.priralor.lib;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class Shutdown extends Thread {
	private List<File> _lstFiles = new LinkedList<File>();

	/**
	 * Constructor.
	 * @param arrFileName file names to delete
	 */
	public Shutdown(String[] arrFileName){
		for(int i=0;arrFileName!=null && i<arrFileName.length;)_lstFiles.add(new File(arrFileName[i++]));
	}
	
	@Override
	public void run(){
		boolean bRemaining = true;
		// There are at most 20 rounds, 500 ms apart, so about 10 seconds in total. It stops once a
		// round finds that no file still exists, and it sleeps even after the final round.
		for(int iTry=0;bRemaining && iTry<20;iTry++){
			bRemaining = false;
			for(File file:_lstFiles){
				if(file.exists()){
					bRemaining = true;
					file.delete();
				}
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] arrArg){
		new Shutdown(arrArg).start();
	}
}
