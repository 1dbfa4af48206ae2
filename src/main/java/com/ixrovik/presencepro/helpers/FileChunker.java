/*
 * Reads a file front to back in pieces of at most 256 KiB, one new byte array per readChunk call,
 * and closes the stream once the remaining count reaches zero. The constructor opens the file and
 * sets the counters. Each readChunk reads m_iEnd bytes, then updateCounters subtracts them and
 * sizes the next piece. getChunkCount drops by one per read, so it reports the chunks still to
 * come. Example: a 614400-byte file gives ceil(614400/262144) = 3 chunks of 262144, 262144 and
 * 90112 bytes.
 */
package com.ixrovik.presencepro.helpers;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileChunker {

	private String m_sFileLocation = null;
	
	private	int     m_iChunkSize   = (256 * 1024); 
	private int     m_iNumberOfChunk = 0; 

	private int     m_iStart = 0; 
	/**
	 * Holds the byte length of the next chunk, not an end offset, while m_iStart counts the bytes
	 * already read.
	 */
	private int     m_iEnd   = 0; 

	private long    m_iRemainingBytes = 0; 
	private long    m_iTotalBytes = 0; 

	private File    m_file = null; 
	private FileInputStream m_fileInputStream = null; 

	private byte[] m_chunkData = null;

	public FileChunker() {
	       
	}
	
	public FileChunker(String sUrl) throws FileNotFoundException{
		AppLogger.logDebug("PPFileChunkProcess", "File Location :: " + sUrl);
		this.m_sFileLocation = sUrl;
		
		initFile();
	}

	private void initFile() throws FileNotFoundException{
		this.m_file            = new File(m_sFileLocation);
        this.m_fileInputStream = new FileInputStream(m_file);

        this.m_iTotalBytes     = m_file.length();
        this.m_iRemainingBytes = m_iTotalBytes;
        
        this.m_iStart          = 0; 
        // This must run after m_iRemainingBytes is set, because isLastChunk compares it with the
        // chunk size; an empty file gives a first chunk of 0 bytes and a count of 0.
        this.m_iEnd            = (int) ((isLastChunk()) ? m_iTotalBytes : m_iChunkSize);

        this.m_iNumberOfChunk  = (int)calculateChunkCount(m_iTotalBytes,(double)m_iChunkSize);

        AppLogger.logDebug("PPFileChunkProcess", "fileSize       :: " + m_iTotalBytes);
        AppLogger.logDebug("PPFileChunkProcess", "startIndex     :: " + m_iStart);
        AppLogger.logDebug("PPFileChunkProcess", "endIndex       :: " + m_iEnd);      
        AppLogger.logDebug("PPFileChunkProcess", "remainingBytes :: " + m_iRemainingBytes);
        AppLogger.logDebug("PPFileChunkProcess", "numberOfChunk  :: " + m_iNumberOfChunk);
		
	}
	
	public int getChunkCount() {
		return m_iNumberOfChunk;
	}
	
	public byte[] readChunk() throws IOException {
	        
	    AppLogger.logDebug("PPFileChunkProcess", "readBytes() <<");
	    // A fresh array is made on each call, so a chunk returned earlier is not overwritten by
	    // the next read.
	    m_chunkData = new byte[m_iEnd];

	    // Reopens the file from m_sFileLocation only when no file is open and a path is set.
	    if(this.m_file == null && !TextUtils.isEmpty(m_sFileLocation)){
	    	initFile();
	    }
	    
	    m_fileInputStream.read(m_chunkData, 0, m_iEnd);

	    updateCounters();

	    if (m_iRemainingBytes <= 0) {
	    	closeStream();
	    }

	    AppLogger.logDebug("PPFileChunkProcess", "readBytes() >>");

	    return m_chunkData;
	}
	
	public void deleteFile() {
		// Closing first releases the open handle before the delete.
		closeStream();
		if(this.m_file.exists()){
	    	this.m_file.delete();	
		}
	}
	
	private void closeStream() {
		if (this.m_fileInputStream != null) {
			try {
				this.m_fileInputStream.close();
			} catch (IOException e) {
				AppLogger.logDebug("PPFileChunkProcess", "close failed :: " + e.getMessage());
			}
		}
	}

	private void updateCounters() {
		
	    m_iRemainingBytes -= m_iEnd;
	    m_iStart          += m_iEnd;
	    // Example: with 352256 bytes remaining, subtracting 262144 leaves 90112, which is below
	    // the chunk size, so the next read is 90112 bytes.
	    m_iEnd            = (int) ((isLastChunk()) ? m_iRemainingBytes : m_iChunkSize);
	    m_iNumberOfChunk--; 
		       
	    AppLogger.logDebug("PPFileChunkProcess", "updateCounter() >> remainingBytes :: " + m_iRemainingBytes);
	    AppLogger.logDebug("PPFileChunkProcess", "updateCounter() >> startIndex     :: " + m_iStart);
	    AppLogger.logDebug("PPFileChunkProcess", "updateCounter() >> endIndex       :: " + m_iEnd);
	}
	
	public boolean isLastChunk(){
		return (m_iRemainingBytes < m_iChunkSize);
	}

	public static double calculateChunkCount(double fileSize, double chunkSize){
		double numberOfChunk = Math.ceil(fileSize / (double) chunkSize);
		
		return numberOfChunk;
	}

}
