package com.norledor.forscancore.model.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscandemo.model.FSModelControllerDemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACModelControllerTest {

    // as the program builds them, inside its model
    private ATModelController tests() {
        return new FSModelControllerDemo().getTestsModel();
    }

    @Test
    public void controllerStartsWithLogAndProgressComponents() {
        ATModelController at = tests();
        assertEquals(2, at.mACModelsList.size());
        assertTrue(at.mACModelsList.get(0) instanceof ACLogModelController);
        assertTrue(at.mACModelsList.get(1) instanceof ACProgressModelController);
    }

    @Test
    public void clearCommandEmptiesTheLog() {
        ATModelController at = tests();
        ACLogModelController log = (ACLogModelController) at.mACModelsList.get(0);
        at.addToACLog(1, 152);
        at.clearACs(false);
        assertEquals(1, log.mLogRecordList.size());
        at.doClear();
        assertTrue(log.mLogRecordList.isEmpty());
    }

    @Test
    public void checkingATestUnchecksThePreviousOne() {
        ATModelController at = tests();
        at.addATRecordFromCore("A1", "A", "", 11, 1, false);
        at.addATRecordFromCore("A2", "A", "", 12, 1, false);
        at.addATRecordFromCore("B1", "B", "", 13, 1, false);
        TestsExpandableListAdapter adapter = new TestsExpandableListAdapter(
                RuntimeEnvironment.getApplication(), at, at.mATList);
        CheckBox first = new CheckBox(RuntimeEnvironment.getApplication());
        first.setId(R.id.testCheckBox);
        CheckBox second = new CheckBox(RuntimeEnvironment.getApplication());
        second.setId(R.id.testCheckBox);

        adapter.setButtonCheck(0, 1, first);
        adapter.setButtonCheck(1, 0, second);
        adapter.getChildView(0, 1, false, first, null);

        assertEquals(1, at.m_iGroupCurrent);
        assertEquals(0, at.m_iChildCurrent);
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
    }
}
