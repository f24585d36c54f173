package com.pririmex.offlinesurveys;

/**
 * Defaults of the user's and the survey's options, read with the option's preference key.
 */
public final class C {

  // user options (<username> + key)
  public final static boolean OPTION_AUTO_UPLOAD_RESPONSES_DEFAULT = false;   // AutoUploadResponses (also <surveyID> + key)
  /**
   * Each default applies only until the key is first stored. Changing it affects only users or
   * surveys whose switch was never toggled.
   */
  public final static boolean OPTION_AUTO_UPDATE_SURVEYS_DEFAULT = false;     // AutoUpdateSurveys
  public final static boolean OPTION_USER_LINKING_DEFAULT = false;            // UserLinking
  public final static boolean OPTION_RESPONSE_EXPIRATION_DEFAULT = false;     // ResponseExpiration

  // survey options (<surveyID> + key)
  public final static boolean OPTION_KIOSK_DEFAULT = false;                   // Kiosk
  public final static boolean OPTION_GEOLOCATION_DEFAULT = false;             // CollectGeoLocation
  public final static boolean OPTION_SURVEY_PASSCODE_SWITCH_DEFAULT = false;  // SurveyPasscodeSwitch
  /**
   * Close and restart default to shown, unlike every other option here.
   */
  public final static boolean OPTION_CLOSE_DEFAULT = true;                    // ShowCloseButton
  public final static boolean OPTION_RESTART_DEFAULT = true;                  // ShowRestartButton

}
