/*
 * Checks CheapSoundFile against MP3s that ffmpeg makes at test time. It covers the sample rate and
 * frame size of MPEG-1 at 44.1 kHz and MPEG-2 at 22.05 kHz. It measures with ffprobe how long runs
 * of written frames last. It also checks that an ID3v2 tag imitating frame headers is skipped and
 * that a WAV file is refused.
 */
package com.raldalio.mutevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.raldalio.mutevideo.audio_changer.soundfile.CheapSoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CheapSoundFileTest {
    /**
     * Never asks the reader to stop, so every frame is read.
     */
    private static final CheapSoundFile.ProgressListener READ_ALL = fractionComplete -> true;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesOfMpeg1AndMpeg2AreWrittenAsAPlayableRun() throws Exception {
        // Each pair is a sample rate and the frame size expected at it.
        int[][] rates = {{44100, 1152}, {22050, 576}};
        for (int[] rate : rates) {
            File song = song(rate[0] + ".mp3", rate[0]);
            CheapSoundFile soundFile = CheapSoundFile.create(song.getPath(), READ_ALL);
            assertEquals(rate[0], soundFile.getSampleRate());
            assertEquals(rate[1], soundFile.getSamplesPerFrame());

            // 115 frames hold 3.004 s at both rates.
            File run = folder.newFile(rate[0] + "-run.mp3");
            soundFile.WriteFile(run, 0, 115);
            // A 30 ms tolerance allows for how ffprobe estimates the length.
            assertEquals(3004, Media.millis(run), 30);
            File past = folder.newFile(rate[0] + "-past.mp3");
            // A count far past the end stops at the last frame; dropping 100 frames removes 100 *
            // 1000 * 1152 / 44100 = 2612 ms at 44.1 kHz and 100 * 1000 * 576 / 22050 = 2612 ms at
            // 22.05 kHz.
            soundFile.WriteFile(past, 100, 1000000);
            assertEquals(Media.millis(song) - 100 * 1000 * rate[1] / rate[0], Media.millis(past), 60);
        }
    }

    @Test
    public void aTagIsSkippedAndOtherFilesAreRefused() throws Exception {
        // An ID3v2 tag of 400 bytes (3 * 128 + 16) whose body looks like frames of 48 kHz.
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        // The size bytes 0, 0, 3, 16 read as 3 << 7 | 16 = 400, and flag byte 0 means no footer
        // follows.
        tagged.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 3, 16});
        for (int i = 0; i < 100; i++) {
            // The 100 four-byte fake headers fill the 400-byte tag exactly, so the song's first
            // byte sits right after them.
            tagged.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x94, 0});
        }
        tagged.write(Files.readAllBytes(song("song.mp3", 44100).toPath()));
        File file = folder.newFile("tagged.mp3");
        Files.write(file.toPath(), tagged.toByteArray());
        // The reported rate must be the song's, which shows reading began after the tag.
        assertEquals(44100, CheapSoundFile.create(file.getPath(), READ_ALL).getSampleRate());

        // A WAV file must give an IOException rather than a result.
        File wave = Media.make(folder.newFile("song.wav"), "-f", "lavfi", "-i", "sine=duration=1");
        assertThrows(IOException.class, () -> CheapSoundFile.create(wave.getPath(), READ_ALL));
    }

    private File song(String name, int rate) throws Exception {
        // A four-second 440 Hz sine at the given rate, encoded as 64 kbit/s MP3.
        return Media.make(folder.newFile(name), "-f", "lavfi", "-i", "sine=frequency=440:duration=4", "-ar", "" + rate, "-c:a", "libmp3lame", "-b:a", "64k");
    }
}
