/*
 * Lazily creates and caches one ListViewReflaction, loading the class by its own name through
 * reflection.
 */
package com.tm.mms.TeleMessageClientApp.ui;

public class ListViewReflaction {
	
	private static ListViewReflaction sInstance; 
	
	public static ListViewReflaction getInstance() {
		if(sInstance == null) {
			try {
				String clsName = ListViewReflaction.class.getName();
				Class<? extends ListViewReflaction> clazz = 
					Class.forName(clsName).asSubclass(ListViewReflaction.class);

				sInstance = clazz.newInstance();	
				
			} catch (Exception e) {
				// Any reflection failure comes out as an unchecked IllegalStateException wrapping
				// the cause.
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}

}
