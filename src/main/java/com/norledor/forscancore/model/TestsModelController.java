/*
 * Runs the AT controller in the test session: changes go to the main model's callbacks as "TESTS",
 * and start and stop use getSessionTest.
 */
package com.norledor.forscancore.model;

public class TestsModelController extends ATModelController {
    public TestsModelController(FSModelController mainModel) {
        super(mainModel);
    }

    @Override
    protected void updateFragment() {
        if (mModel != null && mModel.mEventCallbacks != null) {
                mModel.mEventCallbacks.onDataChanged("TESTS");
        }
    }

    @Override
    protected int getSession() {
        return getSessionTest();
    }
}
