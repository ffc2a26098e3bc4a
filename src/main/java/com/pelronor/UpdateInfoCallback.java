/*
 * Declares one callback that receives an UpdateInfo object.
 */
package com.pelronor;

public interface UpdateInfoCallback {

    public void onUpdateInfo(UpdateInfo info);

}
