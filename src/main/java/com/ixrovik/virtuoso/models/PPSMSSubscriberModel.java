/*
 * SMS subscriber with names, initials, phone, an int status and a list of integer categories.
 */
package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

public class PPSMSSubscriberModel {
	
	/**
	 * Interface constants are implicitly public static final; status below is a plain int, so
	 * nothing ties it to these values.
	 */
	public interface PPSMSSubscriberStatus {
        final static int PPSMSSubscriberStatusNone     = 0;
        final static int PPSMSSubscriberStatusSubscribed   = 1;
        final static int PPSMSSubscriberStatusOptOut       = 2;
    };
	
	public String firstName;
	public String lastName;
	public String initials;
	public String phone;
    public int status;
    public ArrayList<Integer> categories;
}
