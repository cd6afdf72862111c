/*
 * Stand-in for the QR scanner activity (it needs a camera, which the host lacks). It offers a field
 * where the text a camera would decode is typed, and returns it with result code 0 under
 * "capturecode"; leaving without a code returns code 0 with "capturecode" = "null".
 */
package com.google.zxing.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
	public static final String EXTRA_CODE = "capturecode";

	private EditText codeField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		codeField = new EditText(this);
		codeField.setHint("扫描内容");
		Button done = new Button(this);
		done.setText("确定");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeField.getText().toString().trim();
				answer(code.length() == 0 ? "null" : code);
				finish();
			}
		});
		layout.addView(codeField);
		layout.addView(done);
		setContentView(layout);
		// any way out without a code answers "null"
		answer("null");
	}

	private void answer(String code) {
		setResult(0, new Intent().putExtra(EXTRA_CODE, code));
	}
}
