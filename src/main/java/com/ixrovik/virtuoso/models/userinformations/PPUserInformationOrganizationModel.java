package com.ixrovik.virtuoso.models.userinformations;

/**
 * One organization of the user profile; nothing reads its content yet.
 */
public class PPUserInformationOrganizationModel {
}
