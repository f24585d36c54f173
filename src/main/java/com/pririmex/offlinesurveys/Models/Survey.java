/*
 * Describes one survey as a mutable, Serializable bean: upload and response counts, active,
 * downloaded and valid flags, three timestamps, text fields, a thumbnail byte array, a version ID
 * and a local file path. Identity rests on surveyID alone, because equals and hashCode read
 * nothing else, so hash sets and maps treat two snapshots of the same survey as one entry.
 * deepEquals is the separate check for whether any stored value differs, and SurveySort orders
 * instances by their downloaded flag and lastModified.
 */
package com.pririmex.offlinesurveys.Models;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape. Adding,
 * removing or retyping members can stop earlier serialized instances from being read back.
 */
public class Survey implements Serializable {

    private int completedUploads;
    private String folderID;
    private boolean isActive;
    private boolean isDownloaded;
    private boolean isValid;
    private Calendar lastModified;
    private Calendar lastResponse;
    private Calendar lastRefreshed;
    private String name;
    private String owner;
    private int partialCount;
    private int pendingCount;
    private int previewCount;
    private String settings;
    private String surveyID;
    private byte[] thumbnailData;
    private String validationError;
    private String versionID;

    /**
     * The full constructor does not set this field, so it stays null until setFilepath is called.
     * deepEquals compares it, but toString leaves it out.
     */
    private String filepath;

    public Survey() {}

    /**
     * Takes every field except filepath in this exact order. Each reference is stored as passed,
     * so the thumbnail array and the Calendars are not copied.
     */
    public Survey(int completedUploads, String folderID, boolean isActive, boolean isDownloaded, boolean isValid, Calendar lastModified, Calendar lastResponse, Calendar lastRefreshed, String name, String owner, int partialCount, int pendingCount, int previewCount, String settings, String surveyID, byte[] thumbnailData, String validationError, String versionID) {
        this.completedUploads = completedUploads;
        this.folderID = folderID;
        this.isActive = isActive;
        this.isDownloaded = isDownloaded;
        this.isValid = isValid;
        this.lastModified = lastModified;
        this.lastResponse = lastResponse;
        this.lastRefreshed = lastRefreshed;
        this.name = name;
        this.owner = owner;
        this.partialCount = partialCount;
        this.pendingCount = pendingCount;
        this.previewCount = previewCount;
        this.settings = settings;
        this.surveyID = surveyID;
        this.thumbnailData = thumbnailData;
        this.validationError = validationError;
        this.versionID = versionID;
    }

    public int getCompletedUploads() {
        return completedUploads;
    }

    public void setCompletedUploads(int completedUploads) {
        this.completedUploads = completedUploads;
    }

    public String getFolderID() {
        return folderID;
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public Calendar getLastModified() {
        return lastModified;
    }

    public void setLastModified(Calendar lastModified) {
        this.lastModified = lastModified;
    }

    public Calendar getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(Calendar lastResponse) {
        this.lastResponse = lastResponse;
    }

    public Calendar getLastRefreshed() {
        return lastRefreshed;
    }

    public void setLastRefreshed(Calendar lastRefreshed) {
        this.lastRefreshed = lastRefreshed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getPartialCount() {
        return partialCount;
    }

    public void setPartialCount(int partialCount) {
        this.partialCount = partialCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getPreviewCount() {
        return previewCount;
    }

    public void setPreviewCount(int previewCount) {
        this.previewCount = previewCount;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public String getSurveyID() {
        return surveyID;
    }

    public void setSurveyID(String surveyID) {
        this.surveyID = surveyID;
    }

    /**
     * Returns the stored array itself, so edits by the caller change this survey's thumbnail and
     * its deepEquals result.
     */
    public byte[] getThumbnailData() {
        return thumbnailData;
    }

    public void setThumbnailData(byte[] thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    public String getValidationError() {
        return validationError;
    }

    public void setValidationError(String validationError) {
        this.validationError = validationError;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setVersionID(String versionID) {
        this.versionID = versionID;
    }

    public String getVersionID() {
        return versionID;
    }

    /**
     * Compares all nineteen stored fields, reading both sides through getters. Nullable references
     * go through Objects.equals, the thumbnail through Arrays.equals by content, and ints and
     * booleans through ==. Example: two surveys with the same surveyID but pendingCount 2 and 3
     * are equal under equals yet return false here.
     */
    public boolean deepEquals(Object obj) {
        boolean retVal = false;

        if (obj instanceof Survey){
            Survey s = (Survey) obj;
            if (getCompletedUploads() == s.getCompletedUploads() &&
                    Objects.equals(getFolderID(), s.getFolderID()) &&
                    isActive() == s.isActive() &&
                    isDownloaded() == s.isDownloaded() &&
                    isValid() == s.isValid() &&
                    Objects.equals(getLastModified(), s.getLastModified()) &&
                    Objects.equals(getLastResponse(), s.getLastResponse()) &&
                    Objects.equals(getLastRefreshed(), s.getLastRefreshed()) &&
                    Objects.equals(getName(), s.getName()) &&
                    Objects.equals(getOwner(), s.getOwner()) &&
                    getPartialCount() == s.getPartialCount() &&
                    getPendingCount() == s.getPendingCount() &&
                    getPreviewCount() == s.getPreviewCount() &&
                    Objects.equals(getSettings(), s.getSettings()) &&
                    Objects.equals(getSurveyID(), s.getSurveyID()) &&
                    Arrays.equals(getThumbnailData(), s.getThumbnailData()) &&
                    Objects.equals(getValidationError(), s.getValidationError()) &&
                    Objects.equals(getFilepath(), s.getFilepath()) &&
                    Objects.equals(getVersionID(), s.getVersionID())) {
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public boolean equals(Object obj) {
         // Two surveys are equal whenever their surveyIDs match, including when both IDs are null.
         // A null argument or any non-Survey yields false because instanceof fails.
         return obj instanceof Survey && Objects.equals(((Survey) obj).getSurveyID(), getSurveyID());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing surveyID alone, and a null ID hashes to 0. Changing surveyID
        // while the survey is in a hash-based collection makes it unreachable there.
        return Objects.hashCode(getSurveyID());
    }

    @Override
    public String toString() {
        // Lists fields one per line and formats the Calendars through Utils.calToFormattedString.
        // filepath and versionID are not included, so two surveys can print identically yet differ
        // under deepEquals.
        return "Survey{\n" +
                "completedUploads=" + completedUploads +
                "\nfolderID='" + folderID + '\'' +
                "\nisActive=" + isActive +
                "\nisDownloaded=" + isDownloaded +
                "\nisValid=" + isValid +
                "\nlastModified=" + Utils.calToFormattedString(lastModified) +
                "\nlastResponse=" + Utils.calToFormattedString(lastResponse) +
                "\nlastRefreshed=" + Utils.calToFormattedString(lastRefreshed) +
                "\nname='" + name + '\'' +
                "\nowner='" + owner + '\'' +
                "\npartialCount=" + partialCount +
                "\npendingCount=" + pendingCount +
                "\npreviewCount=" + previewCount +
                "\nsettings='" + settings + '\'' +
                "\nsurveyID='" + surveyID + '\'' +
                "\nthumbnailData=" + Arrays.toString(thumbnailData) +
                "\nvalidationError='" + validationError + '\'' +
                "\n}\n";
    }
}
