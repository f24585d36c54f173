/*
 * Puts downloaded surveys first, then orders each group by lastModified, newest first, by
 * comparing the second argument's date against the first; a null lastModified throws when both
 * surveys fall in the same group.
 */
package com.pririmex.offlinesurveys.Models;

import java.util.Comparator;

public class SurveySort implements Comparator<Survey> {

    @Override
    public int compare(Survey survey, Survey nextSurvey) {
        if(survey.isDownloaded() && !nextSurvey.isDownloaded()) {
            return -1;
        }

        else if(survey.isDownloaded() && nextSurvey.isDownloaded()) {
            return nextSurvey.getLastModified().compareTo(survey.getLastModified());
        }

        else if(!survey.isDownloaded() && !nextSurvey.isDownloaded()){
            return nextSurvey.getLastModified().compareTo(survey.getLastModified());
        }

        else
            return 1;
    }
}
