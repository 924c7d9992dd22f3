/*
 * Declares index generation from a Context and registration of an indexingListener.
 */
package com.calrivik.loggerlink;

import android.content.Context;

public interface FileReader  {

	void generate_index (Context context);
	
	void listenToIndexingEvents (indexingListener listener);

}
