/*
 * Posts a user's comment about one record to a web service. The accept button checks connectivity
 * and a minimum length, then runs SendCommentTask, which disables the button and makes a GET
 * request off the main thread. On success the task dismisses the dialog; on failure it re-enables
 * the button. recordId and acceptButton are shared between the dialog and its inner task.
 */
package es.rentador.chemplast;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import es.rentador.chemplast.model.ChemplastDatabase;

public class CommentDialog extends Dialog implements OnClickListener {
	
	private Button acceptButton;
	private Button cancelButton;
	
	private EditText commentText;
	/**
	 * The record the comment is attached to; every request sends it as idRegistro.
	 */
	private int recordId;
	private Context context = null;
	
	public CommentDialog(Context context, int id) {
		super(context);
		this.context = context;
		this.recordId = id;
	}

	
	class SendCommentTask extends AsyncTask<String, Void, String> {

		Context context;
		private String gcmKey = "registration_id";

		/**
		 * Runs on the background thread. When no GCM registration id is stored, it defaults to an
		 * empty string and the request still goes out with an empty deviceid. A response that is
		 * empty or starts with "error" maps to "error"; anything else counts as success.
		 */
		protected String send(String... params) {

			SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
			String deviceId = prefs.getString(gcmKey, "");

			// Percent-encoding keeps spaces, ampersands and similar characters from breaking the
			// query string.
			String text = Uri.encode(params[0]);

			String response = HttpClient.get("http://services.example/ivent/"
					+ "EnviaComentario/"
					+ "YOUR_API_KEY"
					+ "/?tabla=event"
					+ "&idRegistro=" + recordId
					+ "&deviceid=" + deviceId
					+ "&texto=" + text);

			if (response.equals("") || response.startsWith("error"))
				return "error";
			else
				return "ok";
		}

		/**
		 * Runs on the main thread after send. Re-enabling accept on error lets the user retry,
		 * while success closes the dialog.
		 */
		protected void showResult(String result) {
			if (result.startsWith("error")) {
				Toast.makeText(context, R.string.error_al_enviar, Toast.LENGTH_LONG).show();
				acceptButton.setEnabled(true);
			} else {
				Toast.makeText(CommentDialog.this.context, R.string.comentario_enviado, Toast.LENGTH_LONG).show();
				CommentDialog.this.dismiss();
			}
		}

		SendCommentTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			return send(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		/**
		 * Disabling accept before the request starts stops a second tap from sending the same
		 * comment twice.
		 */
		@Override
		protected void onPreExecute() {
			acceptButton.setEnabled(false);
		}
	}

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnEnviaComentarioAceptar:
			if (!AppUtils.isNetworkAvailable(context)) {
				Toast.makeText(context, context.getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
			} else {
				// Only the trimmed length is checked, but the untrimmed text is what gets sent, so
				// nine letters padded with spaces is still rejected.
				if (commentText.getText().toString().trim().length() < 10) {
					Toast.makeText(context, context.getString(R.string.introduzca_n_caracteres, 10), Toast.LENGTH_LONG).show();
				} else {
					SendCommentTask sendCommentTask = new SendCommentTask(getContext());
					// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
					// executor; the thread pool lets this task run alongside others.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						sendCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentText.getText().toString());
					else
						sendCommentTask.execute(commentText.getText().toString());
				}
			}
			
			break;
		case R.id.btnEnviaComentarioCancelar:
			cancel();
			break;
		}
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_envia_comentario);
		
        this.acceptButton = (Button) findViewById(R.id.btnEnviaComentarioAceptar);
        this.cancelButton = (Button) findViewById(R.id.btnEnviaComentarioCancelar);
        this.commentText = (EditText) findViewById(R.id.txtEnviaComentario);
            
        this.acceptButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        
    	new ChemplastDatabase(context).getWritableDb();

	}
	
}
