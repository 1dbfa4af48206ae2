/*
 * Same product fields as PPMaketProductModel plus sCellImage for the cellImageLink value; every
 * value, including the numeric productId, is kept as a string.
 */
package com.ixrovik.virtuoso.models;

/**
 * {"sResult":"200","sResultDesc":"OK","mMeta":{"sStatus":"success","sMessage":"Total 2 products.","sTotal":"2","sSize":"2"},"sLastSync":"1407924748050","aProducts":[{"productId":148,"name":"...","description":"...","thumbnailLink":"...","productLink":"...","cellImageLink":"..."}, ...]}
 */
public class PPMarketProductModel {
 public String sProductId;
 public String sName;
 public String sDescription;
 public String sThumbnailLink;
 public String sProductLink;
 public String sCellImage;
}
