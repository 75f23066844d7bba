package br.com.gartenex.axactwrapper.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AxactUtilTest {

    @Test(expected = FileNotFoundException.class)
    public void writingFieldsWithoutCwmpXmlFails() throws Exception {
        AxactUtil.writeCwmpFields(RuntimeEnvironment.getApplication(), "Device.", Collections.singletonMap("Enable", "1"));
    }
}
