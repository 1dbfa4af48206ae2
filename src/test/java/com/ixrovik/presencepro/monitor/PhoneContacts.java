/*
 * Serves a contacts database to the code under test from a static list of people. install()
 * empties that list and registers this provider under the contacts authority, add() appends
 * people, and query() returns every person as one row shaped by the caller's projection. The list
 * is static, so every instance shares it, and each test should call install() before its add()
 * calls. insert, update and delete change nothing and report nothing done.
 */
package com.ixrovik.presencepro.monitor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's address book for a test: a contacts provider holding the people added to it. */
public class PhoneContacts extends ContentProvider {
	private static final List<Map<String, String>> people = new ArrayList<Map<String, String>>();

	/** Installs an address book holding no one. */
	public static void install() {
		people.clear();
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	public static void add(String first, String last, String phone, String email) {
		Map<String, String> person = new HashMap<String, String>();
		// Ids count up from 1 in the order people are added; the list only grows until install()
		// clears it, so ids stay unique within a test.
		person.put(Phone.CONTACT_ID, String.valueOf(people.size() + 1));
		person.put(StructuredName.GIVEN_NAME, first);
		person.put(StructuredName.FAMILY_NAME, last);
		person.put(Phone.DISPLAY_NAME, first + " " + last);
		person.put("phone", phone);
		person.put("email", email);
		people.add(person);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Any URI other than the phone or email content URI is answered as a name lookup;
		// selection, arguments and sort order are ignored, so every person comes back.
		String kind = uri.equals(Phone.CONTENT_URI) ? "phone" : uri.equals(Email.CONTENT_URI) ? "email" : "name";
		for (Map<String, String> person : people) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// In phone and email lookups the NUMBER column carries that person's phone or
				// email, so an email query asking for NUMBER gets the email back; any other column
				// is read from the person's map by its name, and unknown columns come back null.
				row[i] = projection[i].equals(Phone.NUMBER) && !kind.equals("name") ? person.get(kind) : person.get(projection[i]);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
