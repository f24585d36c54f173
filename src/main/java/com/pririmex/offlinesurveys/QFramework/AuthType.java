package com.pririmex.offlinesurveys.QFramework;

/**
 * Various API authentication types
 */

/*package*/enum AuthType {
    /**
     * Only the package can see this; nothing shown here reads it.
     */
    Basic   /*package*/,
    Bearer  /*package*/
}
