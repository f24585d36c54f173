/*
 * Uploads one locally stored survey file and records the resulting file ID in locally held
 * question JSON. uploadFile validates its arguments, then either hands the upload to QOfflineApi
 * for access-token users or reads the file with readFileContents, Base64-decodes it through
 * decodeFileData where possible, and POSTs it as multipart/form-data. For a 200 response it
 * returns the server's file ID, and null in every failure case. The question helpers read or
 * update entries of a JSON object keyed by question ID, so a caller can get the name and type to
 * upload and later store the returned ID with updateFileIDForQuestion.
 */
package com.pririmex.offlinesurveys.QFramework;

import android.util.Base64;

import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class UploadFile {
    /**
     * Any null or empty string argument returns null before any I/O; user is not checked and is
     * dereferenced below.
     */
    public static String uploadFile(String localFileName, String fileName, String fileType, String baseUrl, String surveyID, QUser user) {
        if (localFileName == null || fileName == null || fileType == null || baseUrl == null || surveyID == null)
            return null;
        if (localFileName.equals("") || fileName.equals("") || fileType.equals("") || baseUrl.equals("") || surveyID.equals(""))
            return null;

        // Access-token users skip the multipart path entirely, and an APIException from that route
        // becomes a null result.
        if (user.useAccessToken())
            try {
                return QOfflineApi.uploadFile(localFileName, fileName, surveyID);
            } catch (APIException e) {
                QLog.printError(e);
                return null;
            }

        // The file is read from app-private storage by name; a missing or empty file ends the
        // upload with null.
        byte[] fileContents = readFileContents(localFileName);
        if (fileContents == null || fileContents.length < 1)
            return null;

        String fileID = null;
        // The same boundary string must appear in the Content-Type header and in both delimiter
        // lines written below, or the server cannot split the body.
        final String boundary = "---------------------------14737809831466499882746641449";
        byte[] newLineBytes = null;
        // Stored contents are treated as Base64 when they decode, otherwise the raw bytes are sent
        // unchanged.
        byte[] dataBytes = decodeFileData(fileContents);
        if (dataBytes == null)
            dataBytes = fileContents;

        try {
            newLineBytes = "\r\n".getBytes();

            // Send multipart data
            String urlString = baseUrl + "/jfeapi/ControlPanel/api.php?Request=uploadOfflineFile&User=" + URLEncoder.encode(user.getUsername(), "UTF-8") + "&Token=" + user.getApiToken() + "&Format=JSON&Version=2.3&SurveyID=" + surveyID;
            // The query string built above carries the request name, the username URL-encoded as
            // UTF-8, the API token, the format, the version and the survey ID.
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            //Set the connection properties
            conn.setUseCaches(false);
            // Enabling output makes HttpURLConnection send the body as a POST.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            //Open a buffered stream to the connection to write the multipart data into
            BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());

            //create the header for the file data block
            out.write(("--" + boundary + "\r\n").getBytes());
            // The body holds a single part named FileContents; for fileName "a.jpg" and fileType
            // "image/jpeg" it reads: delimiter line, the Content-Disposition line with filename
            // "a.jpg", "Content-Type: image/jpeg", a blank line, the bytes, CRLF, then the closing
            // delimiter.
            out.write(("Content-Disposition: form-data; name=\"FileContents\"; filename=\"" + fileName + "\"\r\n").getBytes());
            out.write(("Content-Type: " + fileType + "\r\n\r\n").getBytes());
            out.write(dataBytes);

            //Add closing boundaries for the file data block
            out.write(newLineBytes);
            // The trailing "--" marks the final boundary, so no further parts follow.
            out.write(("--" + boundary + "--\r\n").getBytes());

            out.flush();
            // The stream is closed before getResponseCode, which is where the request is completed
            // and the status read.
            out.close();

            // Only HTTP 200 is parsed; any other status leaves fileID null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    try {
                        // Each response line is parsed on its own; a line lacking Result or its
                        // file key throws and is skipped by the empty catch, so
                        // {"Result":{"file":"F1"}} yields "F1".
                        JSONObject createResult = new JSONObject(inputLine).getJSONObject("Result");
                        if (createResult != null) {
                            fileID = createResult.getString("file");

                            // The first line that supplies a file ID wins and reading stops.
                            if (fileID != null) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                in.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            // Any connection, encoding or stream error is printed and turns into a null result.
            System.out.println("Upload file error - " + e.getMessage());
            return null;
        }

        return fileID;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input; that and any other
     * exception produce null, which uploadFile reads as "send the raw bytes".
     */
    public static byte[] decodeFileData(byte[] fileContents) {
        try {
            return Base64.decode(fileContents, Base64.DEFAULT);
        } catch (Exception e) {
        }

        return null;
    }

    public static byte[] readFileContents(String filename) {
        byte[] data = null;

		/*
         * read filename in
		 */
        FileInputStream is = null;
        try {
            is = QApplication.context.openFileInput(filename);
            // openFileInput resolves the name inside the app's private files directory.
            data = IOUtils.toByteArray(is);
        } catch (Exception e) {
            QLog.printError(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    QLog.printError(e);
                }
            }
        }

        // An empty file is reported the same way as a read failure, as null.
        if (data == null || data.length == 0)
            return null;

        return data;
    }

    /**
     * jsonLocalQuestionData maps question IDs to objects; a null map, an unknown ID or a missing
     * FileType key all give null.
     */
    public static String getFileTypeForQuestion(String questionID, JSONObject jsonLocalQuestionData) {
        if (jsonLocalQuestionData == null)
            return null;

        try {
            JSONObject aQuestion = jsonLocalQuestionData.getJSONObject(questionID);
            if (aQuestion != null) {
                return aQuestion.getString("FileType");
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same lookup as getFileTypeForQuestion but reads the Filename key.
     */
    public static String getFileNameForQuestion(String questionID, JSONObject jsonLocalQuestionData) {
        if (jsonLocalQuestionData == null)
            return null;

        try {
            JSONObject aQuestion = jsonLocalQuestionData.getJSONObject(questionID);
            if (aQuestion != null) {
                return aQuestion.getString("Filename");
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static JSONObject getQuestion(String questionID, JSONObject jsonLocalQuestionData) {
        if (jsonLocalQuestionData == null)
            return null;

        try {
            JSONObject aQuestion = jsonLocalQuestionData.getJSONObject(questionID);
            if (aQuestion != null) {
                return aQuestion;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Mutates the question entry in place, setting FileID and S3 to true; returns false for a null
     * map or unknown question ID, so the caller must persist the map itself.
     */
    public static boolean updateFileIDForQuestion(String questionID, String fileID, JSONObject jsonLocalQuestionData) {
        if (jsonLocalQuestionData == null)
            return false;

        try {
            JSONObject aQuestion = jsonLocalQuestionData.getJSONObject(questionID);
            if (aQuestion != null) {
                aQuestion.put("FileID", fileID);
                aQuestion.put("S3", true);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
