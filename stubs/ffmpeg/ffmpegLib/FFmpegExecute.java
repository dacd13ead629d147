/*
 * Stand-in for the native ffmpegLib, which can't be had here. It hands each command on to the
 * machine's ffmpeg (Debian's package) and waits for it to end.
 */
package ffmpegLib;

import android.util.Log;

import java.io.IOException;

public class FFmpegExecute {
    private static final String TAG = "FFmpegExecute";

    // The command's words are separated by "###", the first being "ffmpeg". The int and boolean
    // arguments of the native library mean nothing to this stand-in.
    public static void runCommand(String command, int unused, boolean unusedToo) {
        try {
            Process process = new ProcessBuilder(command.split("###"))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            Log.i(TAG, "ffmpeg exit code " + process.waitFor());
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "ffmpeg failed", e);
        }
    }
}
