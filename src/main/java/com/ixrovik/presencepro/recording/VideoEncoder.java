/*
 * Encodes frames drawn onto an input Surface as H.264 and writes each encoded sample to two MP4
 * muxers: a shared one passed in, and a thumbnail one it creates and ends on request. The owner
 * renders to getInputSurface and calls drainEncoder repeatedly. The output-format event registers
 * tracks in both muxers, but the shared muxer is written to only once the shared RecordingState
 * reports ready. Samples that arrive before then are released without being written.
 */
package com.ixrovik.presencepro.recording;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.ixrovik.presencepro.helpers.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoEncoder {
    private static final String logTag = VideoEncoder.class.getSimpleName();

    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private int muxerTrackIndex;
    private MediaMuxer thumbMuxer;
    private int thumbTrackIndex;

    private long lastPresentationTimeUs = 0;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoEncoder(int width, int height, int bitRate, MediaMuxer muxer, File thumbOutputFile) throws IOException {

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // createInputSurface needs the Surface color format and must come after configure and
        // before start. The frame rate is 30, and a key frame is requested every 5 seconds.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();

        this.muxer = muxer;

        thumbMuxer = new MediaMuxer(thumbOutputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Both indexes stay -1 until the first output-format event registers the tracks.
        muxerTrackIndex = -1;
        thumbTrackIndex = -1;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * True once the thumbnail clip has been ended and its file finished.
     */
    public boolean isThumbnailDone() {
        return thumbMuxer == null;
    }

    public void release() {
        // The null check makes a second call do nothing; drainEncoder calls this itself on end of
        // stream.
        if(encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Pulls all encoded output that is ready. Without endOfStream it returns on the first 10 ms
     * timeout. With it, it keeps polling until the end-of-stream buffer has been handled and then
     * releases the encoder.
     */
    public void drainEncoder(boolean endOfThumbStream, boolean endOfStream) {
        if (endOfStream) {
            // With surface input, end of stream is signalled to the codec rather than queued as a
            // buffer.
            encoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        while (true) {
            // Readiness is sampled once per pass, before dequeueing, and decides whether a data
            // buffer is written or dropped.
            boolean isMuxerStart = RecordingState.getInstance().isReady();
            // The timeout is in microseconds, so each poll waits up to 10 ms.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Seeing this event after the state is ready means a second format change, which
                // cannot be added to a started muxer.
                if (isMuxerStart) {
                    throw new RuntimeException("format changed twice");
                }

                MediaFormat newFormat = encoder.getOutputFormat();
                AppLogger.logDebug(logTag, "encoder output format changed: " + newFormat);

                muxerTrackIndex = muxer.addTrack(newFormat);
                thumbTrackIndex = thumbMuxer.addTrack(newFormat);
                thumbMuxer.start();

                // This call starts the shared muxer only if the state is ready right after its own
                // setTrackReady. Otherwise it waits on the muxer in 100 ms slices until ready,
                // without starting it, and returns early if interrupted.
                synchronized (muxer) {
                    RecordingState.getInstance().setTrackReady();

                    if (RecordingState.getInstance().isReady()) {
                        muxer.start();
                    } else {
                        while (!RecordingState.getInstance().isReady()) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException ie) {
                                return;
                            }
                        }
                    }
                }
            } else if (encoderStatus < 0) {
                AppLogger.logDebug(logTag, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                if (isMuxerStart) {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!isMuxerStart) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        // Limits the buffer to the valid bytes the codec reported before both
                        // muxers read it.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        // The codec's own timestamp is replaced with one based on the current
                        // System.nanoTime reading.
                        bufferInfo.presentationTimeUs = nextPresentationTimeUs();

                        muxer.writeSampleData(muxerTrackIndex, encodedData, bufferInfo);
                        lastPresentationTimeUs = bufferInfo.presentationTimeUs;

                        if (thumbMuxer != null) {
                            // The sample that arrives with endOfThumbStream set is the thumbnail's
                            // last. It is written with the end-of-stream flag and the file is
                            // finished; after that isThumbnailDone returns true and later samples
                            // go only to the shared muxer.
                            if (endOfThumbStream) {
                                MediaCodec.BufferInfo lastInfo = new MediaCodec.BufferInfo();
                                lastInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                thumbMuxer.writeSampleData(thumbTrackIndex, encodedData, lastInfo);

                                thumbMuxer.stop();
                                thumbMuxer.release();
                                thumbMuxer = null;
                            } else {
                                thumbMuxer.writeSampleData(thumbTrackIndex, encodedData, bufferInfo);
                            }

                        }
                    }

                }

                // Every dequeued buffer goes back to the codec, written or not; false means it is
                // not rendered to a surface.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    release();
                    break;
                }
            }
        }
    }

    private long nextPresentationTimeUs() {
        // If the clock reads below the last written time, the difference is added back. With last
        // 5000 and now 4900, 100 is added to give 5000, so timestamps never decrease.
        long nextPresentationTimeUs = System.nanoTime() / 1000;

        if (nextPresentationTimeUs < lastPresentationTimeUs) {
            long timeUsSinceLast = lastPresentationTimeUs - nextPresentationTimeUs;
            nextPresentationTimeUs += timeUsSinceLast;
        }

        return nextPresentationTimeUs;
    }
}
