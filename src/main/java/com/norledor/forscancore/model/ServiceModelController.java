/*
 * Runs the AT controller in the service session: changes go to the main model's callbacks as
 * "SERVICE", and start and stop use getSessionService.
 */
package com.norledor.forscancore.model;

public class ServiceModelController extends ATModelController {
    public ServiceModelController(FSModelController mainModel) {
        super(mainModel);
    }

    @Override
    protected void updateFragment() {
        if (mModel != null && mModel.mEventCallbacks != null) {
                mModel.mEventCallbacks.onDataChanged("SERVICE");
        }
    }

    @Override
    protected int getSession() {
        return getSessionService();
    }
}
