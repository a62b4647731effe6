package com.valvodex.generic;

import android.os.Bundle;

/**
 * Shows how to play, as plain text.
 */
public class GenHelpActivity extends GenericActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All the help comes from this layout; nothing is filled in at run time.
		setContentView(R.layout.activity_help);
	}
}
