/*
 * Holds one survey response as a mutable bean: start, pause, end and expiry times, partial,
 * preview and uploaded flags, a float latitude and longitude, a raw byte payload, and three string
 * identifiers. The constructor and setters store the given references as they are, and getters
 * return those same references, so a Calendar or payload array that a caller changes is changed
 * inside the response too. equals compares every field, while hashCode uses localResponseID alone.
 */
package com.pririmex.offlinesurveys.Models;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

public class Response {

    private Calendar endDate;

    private boolean isPartial;
    private boolean isPreview;
    private boolean isUploaded;
    private float latitude;
    private String localResponseID;
    private float longitude;
    private Calendar pauseDate;

    /**
     * Raw response data that equals compares by content with Arrays.equals. toString prints every
     * byte as a number, so a large payload produces a very long string.
     */
    private byte[] payload;
    private String responseID;
    private String responseName;

    private Calendar startDate;
    private Calendar expireDate;
    private String surveyID;

    public Response() {}

    /**
     * Arguments are assigned by name, not by position. surveyID is passed before expireDate even
     * though the fields are declared the other way round, so callers must follow this parameter
     * list rather than the field order.
     */
    public Response(Calendar endDate, boolean isPartial, boolean isPreview, boolean isUploaded, float latitude, String localResponseID, float longitude, Calendar pauseDate, byte[] payload, String responseID, String responseName, Calendar startDate, String surveyID, Calendar expireDate) {
        this.endDate = endDate;
        this.isPartial = isPartial;
        this.isPreview = isPreview;
        this.isUploaded = isUploaded;
        this.latitude = latitude;
        this.localResponseID = localResponseID;
        this.longitude = longitude;
        this.pauseDate = pauseDate;
        this.payload = payload;
        this.responseID = responseID;
        this.responseName = responseName;
        this.startDate = startDate;
        this.expireDate = expireDate;
        this.surveyID = surveyID;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public boolean isPartial() {
        return isPartial;
    }

    public void setPartial(boolean partial) {
        isPartial = partial;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public void setPreview(boolean preview) {
        isPreview = preview;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public String getLocalResponseID() {
        return localResponseID;
    }

    public void setLocalResponseID(String localResponseID) {
        this.localResponseID = localResponseID;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public Calendar getPauseDate() {
        return pauseDate;
    }

    public void setPauseDate(Calendar pauseDate) {
        this.pauseDate = pauseDate;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it alters this response and its
     * equality with others.
     */
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getResponseID() {
        return responseID;
    }

    public void setResponseID(String responseID) {
        this.responseID = responseID;
    }

    public String getResponseName() {
        return responseName;
    }

    public void setResponseName(String responseName) {
        this.responseName = responseName;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getExpireDate() { return expireDate; }

    public void setExpireDate(Calendar expiredDate) { this.expireDate = expiredDate; }

    public String getSurveyID() {
        return surveyID;
    }

    public void setSurveyID(String surveyID) {
        this.surveyID = surveyID;
    }

    @Override
    public boolean equals(Object obj) {
        boolean retVal = false;

        if (obj instanceof Response){
            Response s = (Response) obj;
            // Objects.equals treats two null references as equal and a null against a non-null as
            // different, and Arrays.equals also accepts two null payloads. Calendars are compared
            // with Calendar.equals, which also checks settings such as time zone, so the same
            // instant in two zones does not match. Floats use ==, so 0.0f and -0.0f count as
            // equal.
            if (    Objects.equals(endDate, s.getEndDate()) &&
                    isPartial == s.isPartial() &&
                    isPreview == s.isPreview() &&
                    isUploaded == s.isUploaded() &&
                    latitude == s.getLatitude() &&
                    Objects.equals(localResponseID, s.getLocalResponseID()) &&
                    longitude == s.getLongitude() &&
                    Objects.equals(pauseDate, s.getPauseDate()) &&
                    Arrays.equals(payload, s.getPayload()) &&
                    Objects.equals(responseID, s.getResponseID()) &&
                    Objects.equals(responseName, s.getResponseName()) &&
                    Objects.equals(startDate, s.getStartDate()) &&
                    Objects.equals(expireDate, s.getExpireDate()) &&
                    Objects.equals(surveyID, s.getSurveyID())){
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        // Hashing only localResponseID keeps the equals/hashCode contract, since equal responses
        // share that ID; responses that share an ID but differ elsewhere simply collide. Changing
        // localResponseID while the object sits in a hash-based collection makes it unfindable
        // there.
        return Objects.hashCode(localResponseID);
    }

    @Override
    public String toString() {
        // Each Calendar is formatted through Utils.calToFormattedString and the payload through
        // Arrays.toString, and the leading newline on each entry puts every field on its own line.
        return "Response{" +
                "\nendDate=" + Utils.calToFormattedString(endDate) +
                "\n, isPartial=" + isPartial +
                "\n, isPreview=" + isPreview +
                "\n, isUploaded=" + isUploaded +
                "\n, latitude=" + latitude +
                "\n, localResponseID='" + localResponseID + '\'' +
                "\n, longitude=" + longitude +
                "\n, pauseDate=" + Utils.calToFormattedString(pauseDate) +
                "\n, payload=" + Arrays.toString(payload) +
                "\n, responseID='" + responseID + '\'' +
                "\n, responseName='" + responseName + '\'' +
                "\n, startDate=" + Utils.calToFormattedString(startDate) +
                "\n, expireDate=" + Utils.calToFormattedString(expireDate) +
                "\n, surveyID='" + surveyID + '\'' +
                "\n}";
    }
}
