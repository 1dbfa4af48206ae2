package com.ixrovik.virtuoso.models.userinformations;

/**
 * One service of the user profile; nothing reads its content yet.
 */
public class PPUserInformationServiceModel {
}
