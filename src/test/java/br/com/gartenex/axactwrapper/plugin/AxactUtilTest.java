/*
 * Checks AxactUtil.writeCwmpFields against a cwmp.xml in the Robolectric app's storage. Without
 * the file the call throws FileNotFoundException. A new field whose name is a prefix of an
 * existing parameter is inserted as its own par element rather than matched to the longer name.
 */
package br.com.gartenex.axactwrapper.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AxactUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test(expected = FileNotFoundException.class)
    public void writingFieldsWithoutCwmpXmlFails() throws Exception {
        AxactUtil.writeCwmpFields(context, "Device.", Collections.singletonMap("Enable", "1"));
    }

    @Test
    public void aFieldNamedLikePartOfAnotherIsInserted() throws Exception {
        File cwmpFile = AxactUtil.getCwmpFile(context);
        // A fresh Robolectric app may lack the parent directory, so it is made before the file is
        // written.
        cwmpFile.getParentFile().mkdirs();
        String longer = "<par><n>TestBytesReceivedUnderFullLoading</n><v>0</v><o>0</o><a>0</a></par>";
        Files.write(cwmpFile.toPath(), ("<obj><n>Device.</n><a></a>\n    " + longer + "\n</obj>\n").getBytes(StandardCharsets.UTF_8));
        // TestBytesReceived is a prefix of the existing name; the expected text has a new par
        // ahead of it and leaves the existing element unchanged.
        AxactUtil.writeCwmpFields(context, "Device.", Collections.singletonMap("TestBytesReceived", "5"));
        assertEquals("<obj><n>Device.</n><a></a>\n    <par><n>TestBytesReceived</n><v>5</v><o>0</o><a>0</a></par>\n    " + longer + "\n</obj>\n",
                new String(Files.readAllBytes(cwmpFile.toPath()), StandardCharsets.UTF_8));
    }
}
