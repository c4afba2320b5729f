/*
 * Lets the user enter or change a contact's name, number and action type, and hands those values
 * back to the activity that started it as a result instead of storing them here. When the
 * launching intent carries a "contact_id" extra other than -1, that contact is loaded through the
 * DAO and prefills the form, and its id is returned with the result so the caller can tell an edit
 * from an add. Save returns RESULT_OK with the values as extras, and Cancel returns
 * RESULT_CANCELED with no data.
 */
package com.lornelix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.models.Contact;
import com.lornelix.utils.Common;

public class AddOrEditContactActivity extends AlwaysSafeBaseActivity {

	private Spinner mActionSpinner;
	private EditText mNameEdit;
	private EditText mNumberEdit;
	private Contact mContact;
	/**
	 * Set only in onCreate, and only when a contact id was passed, which is also when mContact is
	 * non-null.
	 */
	private boolean isEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		Common.setActionBarFont(this);

		mActionSpinner = (Spinner) findViewById(R.id.action_type_spinner);
		mNameEdit = (EditText) findViewById(R.id.name_edit);
		mNumberEdit = (EditText) findViewById(R.id.number_edit);
		
		// -1 is the "no id" default, so an intent without the extra opens an empty form for a new
		// contact.
		if (getIntent().getLongExtra("contact_id", -1) != -1){
			isEdit = true;
			mContact = DAOFactory.getInstance(this).getContactDao()
					.getById(getIntent().getLongExtra("contact_id", -1));
		}

		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.action_type_array,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mActionSpinner.setAdapter(adapter);
		
		if (isEdit){
			// The spinner position is taken straight from the enum ordinal, so entry N of
			// action_type_array stands for the action type with ordinal N.
			mActionSpinner.setSelection(mContact.getActionType().ordinal());
			mNameEdit.setText(mContact.getDisplayName());
			mNumberEdit.setText(mContact.getNumber());
		}

		setButtonsListeners();
	}

	private void setButtonsListeners() {
		((Button) findViewById(R.id.btn_save))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only empty fields are rejected; a single space has length 1 and passes.
						if (mNameEdit.getText().length() == 0 || mNumberEdit.getText().length() == 0){
							Toast.makeText(getApplicationContext(), R.string.name_and_number_empty, Toast.LENGTH_SHORT).show();
						} else{
							Intent tIntent = new Intent();
							tIntent.putExtra("contact_name", mNameEdit.getText().toString());
							tIntent.putExtra("contact_number", mNumberEdit.getText().toString());
							// The action is sent as the spinner position, an int that lines up
							// with the action type ordinal, not as the enum itself.
							tIntent.putExtra("contact_action", mActionSpinner.getSelectedItemPosition());
							if (isEdit){
								// Added only in edit mode, so a result without "contact_id" means
								// a new contact.
								tIntent.putExtra("contact_id", mContact.getID());
							}
							setResult(RESULT_OK, tIntent);
							finish();
						}
					}
				});
		((Button) findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		
	}

}
