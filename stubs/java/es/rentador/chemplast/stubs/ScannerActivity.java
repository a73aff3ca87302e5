// Stand-in for the camera QR scanner, a device that is not rebuilt here: it answers the code typed into it.
package es.rentador.chemplast.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stands in for the camera QR scanner: answers RESULT_OK with the code typed in its field as the
 * extra "codigo".
 */
public class ScannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText codeField = new EditText(this);
		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("codigo", codeField.getText().toString()));
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(codeField);
		layout.addView(okButton);
		setContentView(layout);
	}
}
