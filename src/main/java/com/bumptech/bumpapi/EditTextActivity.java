package com.bumptech.bumpapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Lets the user edit a line of text: shows EXTRA_PROMPT over a field holding EXTRA_DEFAULT and
 * returns the text under EXTRA_RESULT with RESULT_OK, or RESULT_CANCELED.
 */
public class EditTextActivity extends Activity {

	private EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BumpResources.layout.bump_edit_text);

		Intent intent = getIntent();
		((TextView) findViewById(BumpResources.id.prompt_edit_text)).setText(intent.getStringExtra("EXTRA_PROMPT"));
		text = (EditText) findViewById(BumpResources.id.text_edit_text);
		text.setText(intent.getStringExtra("EXTRA_DEFAULT"));

		findViewById(BumpResources.id.edit_text_okay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("EXTRA_RESULT", text.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(BumpResources.id.edit_text_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
