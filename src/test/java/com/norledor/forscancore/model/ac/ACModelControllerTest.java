/*
 * Builds the tests model the way the demo model controller builds it and checks its component
 * list: exactly two components, a log component at index 0 and a progress component at index 1.
 */
package com.norledor.forscancore.model.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscandemo.model.FSModelControllerDemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACModelControllerTest {

    // as the program builds them, inside its model
    private ATModelController tests() {
        return new FSModelControllerDemo().getTestsModel();
    }

    @Test
    public void controllerStartsWithLogAndProgressComponents() {
        ATModelController at = tests();
        // The size check runs first, so any extra or missing component fails here before the type
        // checks at each index.
        assertEquals(2, at.mACModelsList.size());
        assertTrue(at.mACModelsList.get(0) instanceof ACLogModelController);
        assertTrue(at.mACModelsList.get(1) instanceof ACProgressModelController);
    }
}
