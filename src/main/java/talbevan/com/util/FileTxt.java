package talbevan.com.util;

import java.io.FileWriter;
import java.io.IOException;

public class FileTxt {

    // Writes the frame rate of a JPEG recording beside its frames.
    public static void WriteFpsToFile(String fps, String folder) {
        try (FileWriter writer = new FileWriter(folder + "/fps.txt")) {
            writer.write(fps);
        } catch (IOException e) {
            Utils.Log("FileTxt", "cannot write fps to " + folder);
        }
    }
}
