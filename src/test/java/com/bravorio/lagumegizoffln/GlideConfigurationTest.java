/*
 * A Robolectric test checks that building Glide from the application picks up the ARGB_8888 decode
 * format set by the manifest module. It reads Glide's private fields through reflection.
 * resetGlide clears the static instance before and after the test, so Glide.get builds a new
 * instance from the configuration and leaves none behind for other tests.
 */
package com.bravorio.lagumegizoffln;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// getDeclaredMethod fails on Glide (support-fragment is not on the classpath): use fields.
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    private static Field field(String name) throws Exception {
        Field f = Glide.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Before
    @After
    public void resetGlide() throws Exception {
        // glide is a static field, so the target object is null.
        field("glide").set(null, null);
    }

    @Test
    public void manifestModuleSetsArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field("decodeFormat").get(glide));
    }
}
