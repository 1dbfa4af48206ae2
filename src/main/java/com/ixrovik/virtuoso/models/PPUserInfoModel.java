package com.ixrovik.virtuoso.models;

import com.ixrovik.virtuoso.models.userinformations.PPUserInformationBadgeModel;

import java.util.ArrayList;

/**
 * The signed-in user's account as the user info answer gives it.
 */
public class PPUserInfoModel {
	public String sUserInfoName;
	public String sUserEmail;
	public String sUserFirstName;
	public String sUserLastName;
	public String sPhoneNumber;
	public String stimezoneId;
	public String sFileUploadPolicy;
	/** The mode (event) of the user's location. */
	public String sUserInfoLoEvent;
	/** The user's access level at the location: OWNER, ADMIN, ... */
	public String sLocationAccess;
	public boolean bAnonymous;
	public int iLocationCount;
	public double dLatitude;
	public double dLongitude;
	public ArrayList<PPUserInfoServiceModel> userInfoServiceList;
	public ArrayList<PPUserAuthModel> userAuthModelList;
	public ArrayList<PPUserInformationBadgeModel> userInfoBadgeList;
}
