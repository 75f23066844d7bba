/*
 * Edits the cwmp.xml file under the app's files directory by plain text substitution, not XML
 * parsing. writeCwmpFields reads the whole file, updates or inserts one par entry per field,
 * writes it back and logs the result. readFile and writeFile print and swallow I/O errors.
 */
package br.com.gartenex.axactwrapper.plugin;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AxactUtil {

    private final static String LOG_TAG = AxactUtil.class.getName();

    private static final String CWMP_DIR = "cwmp";
    private static final String CWMP_FILENAME = "cwmp.xml";

    /**
     * Resolves to <filesDir>/cwmp/cwmp.xml; the directory is not created here.
     */
    public static File getCwmpFile(Context context) {
        File dir = new File(context.getFilesDir(), CWMP_DIR);
        return new File(dir, CWMP_FILENAME);
    }

    /**
     * Returns null when the file is missing or reading fails; otherwise every line ends with a
     * newline, including the last.
     */
    private static String readFile(File cwmpFile) {
        StringBuilder text = new StringBuilder();
        try {
            if (! cwmpFile.exists()) return null;
            BufferedReader br = new BufferedReader(new FileReader(cwmpFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return text.toString();
    }

    private static void writeFile(File cwmpFile, String fileContent) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(cwmpFile));
            bw.write(fileContent);
            bw.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws only when the file is absent at the start; write failures are swallowed by writeFile,
     * and the log lines still run.
     */
    public static void writeCwmpFields(Context context, String parentObj, Map<String, String> fields) throws FileNotFoundException {
        File cwmpFile = getCwmpFile(context);
        if (! cwmpFile.exists()) {
            throw new FileNotFoundException(cwmpFile.getAbsolutePath());
        }
        String fileContent = readFile(cwmpFile);
        if (! cwmpFile.exists()) return;

        String parentObjKey = String.format("<obj><n>%s</n><a></a>", parentObj);
        String fieldModel = "<par><n>%s</n><v>%s</v><o>0</o><a>0</a></par>";

        for (String key : fields.keySet()) {
            // Existing entries are matched by the exact "<par><n>key</n>" prefix, so key "a" does
            // not match an entry named "ab".
            if (fileContent.indexOf("<par><n>" + key + "</n>") > -1) {
                // Escape the XML tag characters so the field model can be used as a regex
                Pattern xmlTagCharacters = Pattern.compile("([</>])");
                Matcher m = xmlTagCharacters.matcher(fieldModel);
                String fieldStrPattern = m.replaceAll("\\\\$1");
                // Example: key X becomes the regex for
                // <par><n>X</n><v>.*?</v><o>0</o><a>0</a></par>. Only the first entry whose o and
                // a are both 0 is replaced, and .*? never crosses a line; an entry with other
                // flags stays unchanged.
                String regex = String.format(fieldStrPattern, key, ".*?");
                String replaceWith = String.format(fieldModel, key, fields.get(key));
                fileContent = fileContent.replaceFirst(regex, Matcher.quoteReplacement(replaceWith));
            }
            else {
                String replaceWith = parentObjKey + "\n    " + String.format(fieldModel, key, fields.get(key));
                // Inserts the new entry on its own line right after every occurrence of the parent
                // object's opening; if that opening is absent, the field is not added.
                fileContent = fileContent.replace(parentObjKey, replaceWith);
            }
        }

        writeFile(cwmpFile, fileContent);

        Log.d(LOG_TAG, "Wrote new cwmp.xml file. Fields: " + fields.toString());
        Log.d(LOG_TAG, "cwmp.file: \n" + readFile(cwmpFile));
    }
}
