package com.tm.mms.TeleMessageClientApp.data.vcal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for carrying out common tasks.
 */
public abstract class CalendarUtils {

    /**
     * Search for files ending with specified extension in a directory.
     * 
     * @param   dir         The Directory to search.
     * @param   suffix      The file extension.
     * @return  list of all files ending with the extension.
     */    
    public static List<File> searchFiles(File dir, String... suffix){
    	// A root that is itself a matching file yields a one-element list.
    	List<File> files = new ArrayList<File>();
    	searchFiles(dir, files, suffix);
    	return files;
    }    
    
    /**
     * Search for files ending with specified extension in a directory
     * and add them to the given list.
     * 
     * @param   dir         The Directory to search.
     * @param   files       The list the matching files are added to.
     * @param   suffix      The file extension.
     */    
    private static void searchFiles(File dir, List<File> files, String... suffix){
    	// recursively search files
    	if(dir.isFile()){
    		// A file matching several suffixes is added once per match, so overlapping suffixes
    		// give duplicate entries. Matching is case-sensitive against the whole path.
    		for (String extension : suffix) {
				if(dir.toString().endsWith(extension)){
					files.add(dir);
				}					
			}
		}else{
	        // listFiles returns null for an unreadable or missing directory, so such entries are
	        // skipped rather than failing.
	        File[] listFile = dir.listFiles();
	        if (listFile != null) {
	            for (int i = 0; i < listFile.length; i++) {
	            	searchFiles(listFile[i], files, suffix);
	            }
	        }    		
    	}
    }     

}
