/*
 * Collects a request in a form (name, address, city, contact, phone, website) and hands it to a
 * mail app. The toolbar's send item first checks that name and city are filled; if not, a dialog
 * blocks sending. If contact, phone or website is missing, a second dialog lets the user either go
 * back or send anyway. send() builds an ACTION_SEND intent whose body lists each field under its
 * label and opens a chooser over it.
 */
package at.valronix.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class RequestActivity extends AppCompatActivity {

	private EditText reqName;
	private EditText reqAddr;
	private EditText reqCity;
	private EditText reqContact;
	private EditText reqTel;
	private EditText reqWeb;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.request);
		MaterialToolbar toolbar = findViewById(R.id.toolbar);
		reqName = findViewById(R.id.reqname);
		reqAddr = findViewById(R.id.reqaddr);
		reqCity = findViewById(R.id.reqcity);
		reqContact = findViewById(R.id.reqcontact);
		reqTel = findViewById(R.id.reqtel);
		reqWeb = findViewById(R.id.reqweb);

		TextView nameLabel = findViewById(R.id.namelabel);
		// Appends a coloured superscript asterisk to the label text, keeping the label's own text
		// in front of it.
		nameLabel.append(Html.fromHtml(" <font color='#ba1fb5'><sup>*</sup></font>"));

		TextView zipLabel = findViewById(R.id.ziplabel);
		zipLabel.append(Html.fromHtml(" <font color='#ba1fb5'><sup>*</sup></font>"));

		reqName.requestFocus();

		toolbar.setNavigationOnClickListener(view -> finish());

		toolbar.setOnMenuItemClickListener(menuItem -> {
			if (menuItem.getItemId() == R.id.action_send) {
				// Both checks run before any branch, so the field state is read once per tap.
				boolean hasRequired = hasRequiredFields();
				boolean hasImportant = hasImportantFields();
				if (hasRequired) {
					if (hasImportant) {
						send();
					} else {
						// Not cancelable, so the user must pick a button: OK only closes the
						// dialog, while the negative button closes it and sends.
						new MaterialAlertDialogBuilder(
									this
								)
										.setMessage(R.string.req_important)
										.setCancelable(false)
										.setPositiveButton("OK", (dialog, id) -> dialog.dismiss())
										.setNegativeButton(R.string.req_sendanyway, (dialog, id) -> {
											dialog.cancel();
											send();
										})
										.create()
										.show();
					}
				} else {
					new MaterialAlertDialogBuilder(
								this
							)
									.setMessage(R.string.req_required)
									.setCancelable(false)
									.setPositiveButton("OK", (dialog, id) -> dialog.dismiss())
									.create()
									.show();
				}
				// Returning true consumes the tap for the send item; any other item returns false
				// and is left to default handling.
				return true;
			} else {
				return false;
			}
		});
	}

	private boolean hasRequiredFields() {
		// isEmpty does not trim, so a field holding only a space counts as filled.
		return !reqName.getText().toString().isEmpty() && !reqCity.getText().toString().isEmpty();
	}

	private boolean hasImportantFields() {
		// All three must be non-empty; one empty field is enough to raise the warning.
		return !reqContact.getText().toString().isEmpty() && !reqTel.getText().toString().isEmpty() && !reqWeb.getText().toString().isEmpty();
	}

	private void send() {
		final Intent msg = new Intent(
					Intent.ACTION_SEND
				);
		// The message/rfc822 type limits the chooser to apps that declared they handle mail
		// messages.
		msg.setType("message/rfc822");
		msg.putExtra(
					Intent.EXTRA_EMAIL,
					new String[]{
								"requests@hotspots.example"
					}
				);
		msg.putExtra(
					Intent.EXTRA_SUBJECT,
					getString(R.string.wish_email_head)
				);

		String description = getString(R.string.wish_email_body);
		// An empty field still yields its line, e.g. just the label followed by ": ".
		String name = getString(R.string.name) + ": " + reqName.getText();
		String adress = getString(R.string.adress) + ": " + reqAddr.getText();
		String city = getString(R.string.city) + ": " + reqCity.getText();
		String contact = getString(R.string.contact) + ": " + reqContact.getText();
		String phone = getString(R.string.phone) + ": " + reqTel.getText();
		String website = getString(R.string.website) + ": " + reqWeb.getText();

		// The body is the description, a blank line, then six lines, one per field in form order.
		msg.putExtra(
					Intent.EXTRA_TEXT,
					description + "\n\n" + name + "\n" + adress + "\n" + city + "\n" + contact + "\n" + phone + "\n" + website
				);

		startActivity(
					Intent.createChooser(
								msg,
								"Send mail..."
					)
				);
	}
}
