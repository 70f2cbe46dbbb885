/*
 * Start screen: each time it resumes, a background task copies the bundled database asset to the
 * app's database path if no file is there yet, then starts HotspotService. Back on the main thread
 * the task opens MainTabActivity and finishes this screen.
 */
package at.valronix.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WelcomeActivity extends AppCompatActivity {

	private static final int BUFFER_SIZE = 1024;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.welcome);
	}

	@Override
	public void onResume() {
		super.onResume();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// getDatabasePath only builds the path; the copy happens only when no file exists
				// there.
				File db = getDatabasePath("valronixHotspotDatabase");
				if (!db.exists()) {
					copyLocalDB(db.getAbsolutePath());
				}
				Intent svc = new Intent(WelcomeActivity.this, HotspotService.class);
				startService(svc);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Intent mainIntent = new Intent(WelcomeActivity.this, MainTabActivity.class);
				// Clear-top and new-task flags start the main screen, and finish() then removes
				// this one from the back stack.
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				WelcomeActivity.this.startActivity(mainIntent);
				WelcomeActivity.this.finish();
			}
		};

		task.execute();
	}

	private void copyLocalDB(String dest) {
		try {
			// The parent folder is the path cut at its last separator.
			File folder = new File(dest.substring(0, dest.lastIndexOf(File.separator)));

			if (!folder.exists()) {
				// mkdir creates only this one level, and its result is not checked.
				folder.mkdir();
			}
			File dbFile = new File(dest);
			if (!dbFile.exists()) {
				dbFile.createNewFile();
			}

			try (InputStream input = getAssets().open("valronixHotspotDatabase");
					OutputStream output = new FileOutputStream(dest)) {
				// Copies in 1024-byte chunks until read reports no more data; try-with-resources
				// closes both streams.
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;

				while ((count = input.read(buffer)) > 0) {
					output.write(buffer, 0, count);
				}
				output.flush();
			}

		} catch (IOException e) {
			// Failure is logged and the partial file removed, so the next start copies again;
			// startup still continues to the main screen.
			Log.e("valronix", "IOException copyLocalDB", e);
			new File(dest).delete();
		}
	}

}
