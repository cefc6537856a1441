package com.zalbedex.virtualcigarettesimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Test
    public void launcherShowsTheLoadedSettings() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalbedex.virtualcigarettesimulator");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        System.out.println("menu up: sound " + menu.soundOffCheckBox.isChecked() + ", skip box " + menu.showCigaretteCheckBox.isChecked()
                + ", blow " + menu.sensorCheckBox.isChecked() + ", sensitivity " + menu.sensitivitySeekBar.getProgress()
                + ", speed " + menu.volumeSeekBar.getProgress());
        assertTrue(menu.soundOffCheckBox.isChecked());
        assertTrue(menu.showCigaretteCheckBox.isChecked());
        assertFalse(menu.sensorCheckBox.isChecked());
        assertEquals(View.INVISIBLE, menu.sensitivitySeekBar.getVisibility());
        assertEquals(50, menu.sensitivitySeekBar.getProgress());
        assertEquals(50, menu.volumeSeekBar.getProgress());
    }
}
