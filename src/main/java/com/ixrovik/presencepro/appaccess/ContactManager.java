/*
 * Holds one shared instance that collects contacts picked on the monitoring screens and can write
 * a new contact into the phone's address book. The write goes through the contacts provider as one
 * batch of three inserts. A failure, such as a missing contacts permission, is logged rather than
 * passed to the caller.
 */
package com.ixrovik.presencepro.appaccess;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;

import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that keeps the contacts picked on the monitoring screens and writes contacts into the
 * phone's address book.
 */
public class ContactManager {
    private static final String TAG = ContactManager.class.getSimpleName();

    private static ContactManager instance = null;

    private final List<PPContactModel> pickedContacts = new ArrayList<>();

    private ContactManager() {
    }

    public static ContactManager getInstance() {
        // Locking on the class makes the first creation happen once, even when several threads ask
        // at the same time.
        synchronized (ContactManager.class) {
            if (instance == null) {
                instance = new ContactManager();
            }
        }

        return instance;
    }

    /** Keeps a contact picked from the phone's contacts. */
    public void addContact(PPContactModel contact) {
        // The list only grows, and nothing removes duplicates, so picking the same contact twice
        // keeps it twice.
        pickedContacts.add(contact);
    }

    /** Writes a contact with this display name and phone number into the phone's address book. */
    public void addContact(Context context, String name, String phone) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name make a contact that is stored only on the phone, not tied
        // to a synced account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .build());
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            // The error is only logged, so the caller gets no sign that no contact was written.
            AppLogger.logError(TAG, "could not add contact " + name + ": " + e);
        }
    }
}
