/*
 * Keeps one shared state for the add-contacts flow and builds its contact list from the phone's
 * contacts provider. readContacts makes three queries: structured names by contact id, the first
 * email per contact id, and then phone rows sorted by display name. It joins them into one
 * PPContactModel per phone row. getContacts caches that list until reset() or a reload and hands
 * out copies. isRecommended reads the cached last name through getInstance(), so setLastName must
 * be called first or no contact is recommended.
 */
package com.ixrovik.virtuoso.device;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton state of the add-contacts screens: the phone's contacts (read once, until reset), the
 * last name that makes a contact "recommended", and whether an add is under way.
 */
public class AddContactsState {

	private static AddContactsState instance = null;

	/**
	 * Null means not read yet, which makes the next getContacts query the provider.
	 */
	private List<PPContactModel> contacts = null;
	private String lastName = null;
	private boolean active = false;
	private boolean addingNewContact = false;

	private AddContactsState() {
	}

	public static AddContactsState getInstance() {
		// The class lock makes concurrent first calls create a single instance.
		synchronized (AddContactsState.class) {
			if (instance == null) {
				instance = new AddContactsState();
			}
		}
		return instance;
	}

	/** Forgets the contacts read, the last name and the flags. */
	public void reset() {
		contacts = null;
		lastName = null;
		active = false;
		addingNewContact = false;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setAddingNewContact(boolean addingNewContact) {
		this.addingNewContact = addingNewContact;
	}

	/** A contact is recommended when its name holds the user's last name. */
	public static boolean isRecommended(String name) {
		String last = getInstance().lastName;
		// The match is a case-insensitive substring test on the trimmed last name, and a null or
		// blank last name recommends nobody. For example, " Lee " becomes "LEE", which "Ann Leeds"
		// (as "ANN LEEDS") contains, so it returns true.
		return last != null && !last.trim().isEmpty() && name != null && name.toUpperCase().contains(last.trim().toUpperCase());
	}

	/** A new list of the phone's contacts with a phone number, one entry per number; reload reads the phone again. */
	public List<PPContactModel> getContacts(boolean reload) {
		if (contacts == null || reload) {
			contacts = readContacts();
		}
		// The copy lets callers sort or remove entries without touching the cache, though it holds
		// the same model objects.
		return new ArrayList<PPContactModel>(contacts);
	}

	private List<PPContactModel> readContacts() {
		List<PPContactModel> list = new ArrayList<PPContactModel>();
		ContentResolver resolver = AppConfig.getInstance().getContext().getContentResolver();

		// HashMap.put keeps the last name row read for a contact id when there are several.
		Map<String, String[]> names = new HashMap<String, String[]>();
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME },
				ContactsContract.Data.MIMETYPE + " = ?", new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				names.put(cursor.getString(0), new String[] { cursor.getString(1), cursor.getString(2) });
			}
			cursor.close();
		}

		Map<String, String> emails = new HashMap<String, String>();
		cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Only the first email seen per contact id is kept.
				if (!emails.containsKey(cursor.getString(0))) emails.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		}

		// Each phone row becomes its own entry, so a contact with two numbers appears twice.
		cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PPContactModel model = new PPContactModel();
				model.sContactId = valueOf(cursor.getString(0));
				model.sName = valueOf(cursor.getString(1));
				model.sPhone = valueOf(cursor.getString(2));
				model.sEmail = valueOf(emails.get(model.sContactId));
				String[] name = names.get(model.sContactId);
				if (name != null) {
					model.sFirstName = valueOf(name[0]);
					model.sLastName = valueOf(name[1]);
				} else {
					// Without a structured name, the display name is split at its last space:
					// "Mary Ann Lee" gives first "Mary Ann" and last "Lee". A name with no space
					// is all first name, with an empty last name.
					int space = model.sName.lastIndexOf(' ');
					model.sFirstName = space < 0 ? model.sName : model.sName.substring(0, space);
					model.sLastName = space < 0 ? "" : model.sName.substring(space + 1);
				}
				list.add(model);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Model fields are never null, which lets sName.lastIndexOf run without a null check.
	 */
	private static String valueOf(String text) {
		return text == null ? "" : text;
	}
}
