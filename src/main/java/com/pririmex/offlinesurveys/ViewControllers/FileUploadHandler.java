/*
 * Keeps file-upload answers for a survey, keyed by question ID. Each put reads the data into bytes
 * and writes it to a new private app file named by a random UUID. It tries up to three times and
 * checks the written size against the file on disk. On success the UUID goes into fileData;
 * otherwise the bytes are Base64-encoded into fileDataBase64. Both maps are later exported as JSON
 * objects, stored files can be read back as text or bytes, and loadFromPartial refills fileData
 * from a saved partial response.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.QFramework.QLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadHandler {
	
	/**
	 * Supplies the stream reading, file creation and file-length lookups that the put methods and
	 * write helpers rely on.
	 */
	private SurveyViewModal surveyViewModal;
	
	// To store a mapping of QuestionID --> File UUID
	private HashMap<String, String> fileData = new HashMap<String, String>();
	
	// To store a mapping of QuestionID --> Base 64 data
	private HashMap<String, String> fileDataBase64 = new HashMap<>();
	
	/*
	 * FileUploadHandler Constructor.
	 */
	public FileUploadHandler(SurveyViewModal surveyViewModal) {
		this.surveyViewModal = surveyViewModal;
	}
	
	/**
	 * Counts only answers saved to storage; answers that fell back to Base64 are checked by
	 * isEmptyBase64 instead.
	 */
	boolean isEmpty() {
		return this.fileData.isEmpty();
	}

	boolean isEmptyBase64() {
		return this.fileDataBase64.isEmpty();
	}
	
	/*
	 * Get the file data for a QuestionID
	 */
	String get(String QID) {
		// Returns null for a question with no saved file, which both readers below turn into a
		// null result.
		if(this.fileData.containsKey(QID)) {
			return this.fileData.get(QID);
		}
		
		return null;
	}
	
	/*
	 * Set the file data for a QuestionID
	 */
	boolean put(String QID, String fileEncoding) {
		// Encodes the text with the platform default charset, then takes the byte-array path.
		return this.put(QID, fileEncoding.getBytes());
	}
	
	boolean put(String QID, InputStream inputStream) throws IOException {
		// Read once, so that each attempt below and the Base64 fallback get the whole data.
		byte[] bytes = surveyViewModal.getBytes(inputStream);
		// The caller's stream is closed here even if every later write fails; an IOException from
		// reading or closing propagates and nothing is stored.
		inputStream.close();
		UUID uuid = writeFileDataToFileSystem(new ByteArrayInputStream(bytes));
		
		// Try three times to write the file to the filesystem
		if (uuid == null) {
			uuid = writeFileDataToFileSystem(new ByteArrayInputStream(bytes));
		}
		
		if (uuid == null) {
			uuid = writeFileDataToFileSystem(new ByteArrayInputStream(bytes));
		}
		
		// After three failed attempts the data is kept in memory as single-line Base64 and true is
		// still returned, so the result does not tell the two outcomes apart.
		if (uuid == null) {
			QLog.debugLog("Failed to save File Upload data for " + QID + " substring: " + inputStream);
			fileDataBase64.put(QID, Base64.encodeToString(bytes, Base64.NO_WRAP));
			return true;
		}
		this.fileData.put(QID, uuid.toString());
		return true;
	}
	
	/**
	 * Same retry and fallback as the stream version, but each attempt writes the array directly.
	 */
	boolean put(String QID, byte[] bytes) {
		UUID uuid = writeFileDataToFileSystem(bytes);
		
		// Try three times to write the file to the filesystem
		if (uuid == null) {
			uuid = writeFileDataToFileSystem(bytes);
		}
		
		if (uuid == null) {
			uuid = writeFileDataToFileSystem(bytes);
		}
		
		if (uuid == null) {
			QLog.debugLog("Failed to save File Upload data for " + QID + " substring: " + bytes);
			fileDataBase64.put(QID, Base64.encodeToString(bytes, Base64.NO_WRAP));
			return true;
		}
		
		this.fileData.put(QID, uuid.toString());
		return true;
	}
	
	private UUID writeFileDataToFileSystem(InputStream inputStream) {
		// A fresh UUID per attempt means a retry never writes to the file name of an earlier
		// attempt.
		UUID uuid = UUID.randomUUID();
		FileOutputStream fos = null;
		// Starts at 1 only as a placeholder; on the success path it is replaced by the count
		// IOUtils.copy returns.
		int sizeWrite = 1;
		try {
			fos = surveyViewModal.openFileOutput(uuid.toString(), Context.MODE_PRIVATE);
			sizeWrite = IOUtils.copy(inputStream, fos);
		} catch(Exception e) {
			Log.d("FileUploadHandler", "writefiledatatofilesystem", e);
			return null;
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(fos);
		}
		// Accepts the file only when the copied count matches the file's length on disk and is at
		// least 1. For 500 bytes copied into a 500-byte file the UUID is returned; empty input
		// copies 0 bytes, so every attempt returns null and the answer ends up in the Base64 map.
		return (sizeWrite == surveyViewModal.getBaseContext().getFileStreamPath(uuid.toString()).length() && sizeWrite >= 1)? uuid : null;
	}

	private UUID writeFileDataToFileSystem(byte[] bytes) {
		UUID uuid = UUID.randomUUID();
		FileOutputStream fos = null;
		boolean writeSuccess = false;
		try {
			fos = surveyViewModal.openFileOutput(uuid.toString(), Context.MODE_PRIVATE);
			fos.write(bytes);
			fos.flush();
			fos.close();
			writeSuccess = true;
		} catch(Exception e) {
			QLog.printError(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
					// A cleanly closed file is accepted; the length check below decides
					writeSuccess = true;
				} catch (IOException e) {
					QLog.printError(e);
				}
			}
		}
		
		// Compares the array length with the file length, so a zero-length array passes here (0
		// equals 0), unlike in the stream version.
		return (writeSuccess && bytes.length == surveyViewModal.getBaseContext().getFileStreamPath(uuid.toString()).length())? uuid : null;
	}
 
 	/*
 	 * Recreates the file upload data from a saved partial response
 	 */
	public void loadFromPartial(JSONObject partial) {
 		JSONObject fileUploadFileNames = null;
 		try {
 			// A response without the UP object returns here and leaves both maps unchanged.
 			fileUploadFileNames = partial.getJSONObject("UP");
 		} catch(JSONException e) {
 			return;
 		}
 		
 		// Update the fileData map with the stored fileNames
 	 	if(fileUploadFileNames != null && fileUploadFileNames.length() > 0) {
			Iterator<String> iterator = fileUploadFileNames.keys();
			
			while (iterator.hasNext()) {
				String key = iterator.next();
				try {
					// Entries merge into fileData, replacing any name already held for the same
					// question; fileDataBase64 is not restored.
					fileData.put(key, fileUploadFileNames.getString(key));
				} catch (JSONException e) {
					QLog.printError(e);
				}
			}
 	 	}
 	}
 	
	
	/*
	 * Return fileData in JSON format for submitResponse
	 */
	JSONObject getUploadedFileNames() throws JSONException, FileNotFoundException, IOException {
		// Builds a flat question ID to file name object, the same shape loadFromPartial reads
		// back.
		JSONObject fileUploadData = new JSONObject();
		for (Map.Entry<String, String> entry : fileData.entrySet()) {
			fileUploadData.put(entry.getKey(), entry.getValue());
		}
		
		return fileUploadData;
	}

	JSONObject getUploadedFilesBase64() throws JSONException, FileNotFoundException, IOException {
		JSONObject fileUploadData = new JSONObject();
		for (Map.Entry<String, String> entry : fileDataBase64.entrySet()) {
			fileUploadData.put(entry.getKey(), entry.getValue());
		}

		return fileUploadData;
	}

 	/**
 	 * Reads the stored file as text with the platform default charset.
 	 */
 	String getFileDataForQID(String QID) {
		String fileName = get(QID);
		if (fileName == null) {
 			return null;
 		}

		String fileInfo = "";
		FileInputStream inStream = null;
		try {
			inStream = QApplication.context.openFileInput(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream)); 
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
			    // readLine strips line terminators and nothing adds them back, so multi-line
			    // content comes back joined into one line.
			    sb.append(line);
			}
			fileInfo = sb.toString();
		} catch(Exception e) {
			QLog.printError(e);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					QLog.printError(e);
				}
			}
		}
		
		// A missing mapping, a read failure and an empty file all give null.
		if (fileInfo.isEmpty()) {
			return null;
		} else {
			return fileInfo;
		}
 	}

	byte[] getFileDataForQIDAsByteArray(String QID) {
		String fileName = get(QID);
		if (fileName == null) {
			return null;
		}

		byte[] fileInfo = null;
		FileInputStream inStream = null;
		try {
			inStream = QApplication.context.openFileInput(fileName);
			fileInfo = IOUtils.toByteArray(inStream);
		} catch(Exception e) {
			// Failures are logged and null is returned, just as when the question has no stored
			// file.
			Log.d("FileUploadHandler", "Exception", e);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					Log.d("FileUploadHandler", "Error closing the file input stream");
				}
			}
		}
		return fileInfo;
	}
}
