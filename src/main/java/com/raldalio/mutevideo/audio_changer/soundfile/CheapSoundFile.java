package com.raldalio.mutevideo.audio_changer.soundfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the frames of an MPEG layer III file and writes a run of them as a new MP3.
 */
public class CheapSoundFile {

    public interface ProgressListener {
        /**
         * Returns false to stop reading.
         */
        boolean reportProgress(double fractionComplete);
    }

    private static final int[] BITRATES_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_MPEG1 = {44100, 48000, 32000};

    private byte[] mData;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private final ArrayList<Integer> mFrameOffsets = new ArrayList<Integer>();
    private final ArrayList<Integer> mFrameLengths = new ArrayList<Integer>();

    public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
        CheapSoundFile soundFile = new CheapSoundFile();
        soundFile.readFile(new File(fileName), progressListener);
        return soundFile;
    }

    private void readFile(File inputFile, ProgressListener progressListener) throws IOException {
        mData = new byte[(int) inputFile.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(inputFile));
        try {
            in.readFully(mData);
        } finally {
            in.close();
        }

        int pos = 0;
        // An ID3v2 tag gives its size in four 7-bit bytes after its 10-byte header, plus a
        // 10-byte footer when its flag is set.
        if (mData.length >= 10 && mData[0] == 'I' && mData[1] == 'D' && mData[2] == '3') {
            pos = 10 + ((mData[6] & 0x7f) << 21 | (mData[7] & 0x7f) << 14 | (mData[8] & 0x7f) << 7 | (mData[9] & 0x7f));
            if ((mData[5] & 0x10) != 0) {
                pos += 10;
            }
        }

        while (pos + 4 <= mData.length) {
            int b1 = mData[pos + 1] & 0xff;
            int b2 = mData[pos + 2] & 0xff;
            int version = (b1 >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5, 1: reserved
            int layer = (b1 >> 1) & 3; // 1: layer III
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            if (!isSync(pos) || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3;
            int sampleRate = SAMPLE_RATES_MPEG1[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (mpeg1 ? BITRATES_MPEG1 : BITRATES_MPEG2)[bitrateIndex] * 1000;
            int samplesPerFrame = mpeg1 ? 1152 : 576;
            int length = samplesPerFrame / 8 * bitrate / sampleRate + ((b2 >> 1) & 1);
            // Until the first frame is found, a header counts only when another one follows it.
            if (pos + length > mData.length || (mFrameOffsets.isEmpty() && !isSync(pos + length))) {
                pos++;
                continue;
            }
            // A leading Xing or Info frame only describes the whole file, so it is not audio.
            if (!mFrameOffsets.isEmpty() || !isInfoFrame(pos, length)) {
                if (mFrameOffsets.isEmpty()) {
                    mSampleRate = sampleRate;
                    mSamplesPerFrame = samplesPerFrame;
                }
                mFrameOffsets.add(pos);
                mFrameLengths.add(length);
            }
            pos += length;
            if (!progressListener.reportProgress((double) pos / mData.length)) {
                break;
            }
        }
        if (mFrameOffsets.isEmpty()) {
            throw new IOException("No MP3 frames in " + inputFile);
        }
    }

    private boolean isSync(int offset) {
        return offset + 1 < mData.length && (mData[offset] & 0xff) == 0xff && (mData[offset + 1] & 0xe0) == 0xe0;
    }

    private boolean isInfoFrame(int offset, int length) {
        String head = new String(mData, offset, Math.min(length, 48), StandardCharsets.ISO_8859_1);
        return head.contains("Xing") || head.contains("Info");
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    /**
     * Writes numFrames frames from startFrame on, stopping at the last frame.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int endFrame = Math.min(startFrame + numFrames, mFrameOffsets.size());
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            for (int i = startFrame; i < endFrame; i++) {
                out.write(mData, mFrameOffsets.get(i), mFrameLengths.get(i));
            }
        } finally {
            out.close();
        }
    }
}
