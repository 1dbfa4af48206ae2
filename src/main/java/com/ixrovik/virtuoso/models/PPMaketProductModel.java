/*
 * Holds one entry of the aProducts array in the sample response above, keeping every value as a
 * string, including the numeric productId.
 */
package com.ixrovik.virtuoso.models;

/**
 * {"sResult":"200","sResultDesc":"OK","mMeta":{"sStatus":"success","sMessage":"Total 1 products.","sTotal":"1","sSize":"1"},"sLastSync":"1401859284600","aProducts":[{"productId":192,"name":"New producttt","description":"New description for the productt","thumbnailLink":"...","productLink":"..."}]}
 */
public class PPMaketProductModel {
 public String sProductId;
 public String sName;
 public String sDescription;
 public String sThumbnailLink;
 public String sProductLink;
}
