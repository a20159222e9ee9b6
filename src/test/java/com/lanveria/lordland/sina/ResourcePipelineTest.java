package com.lanveria.lordland.sina;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources compiled by aapt are the ones the app's R names. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest
{
    @Test
    public void appStringResolvesThroughGeneratedR()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Lordland", context.getString(R.string.by_app_name));
    }
}
