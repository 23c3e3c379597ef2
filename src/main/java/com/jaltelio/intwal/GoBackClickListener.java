/*
 * Handles confirm on the page-load error dialog: it closes the dialog, then steps the owning
 * layout back through the client's layout reference.
 */
package com.jaltelio.intwal;

import android.content.DialogInterface;

class GoBackClickListener implements DialogInterface.OnClickListener {
	final WallWebViewClient parent;

    GoBackClickListener(WallWebViewClient wallWebViewClient) {
		    parent = wallWebViewClient;
	}

	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();    
        parent.layout.goback();
	}
}
