/*
 * Turns raw audio chunks queued by addByteArray into the reader's response bytes. When logging is
 * on and an SD card is present, each chunk is also mirrored to a SaveWorker. waitForNextByteArray
 * feeds one of two loops. parseDataSDK decodes chunks with a wavParser built from the
 * StructConfigParameters, so setStructConfigParameters must be called first. parseData finds a
 * preamble with PreambleParserTwo, gathers samples across chunks with DataFinder and decodes them
 * with DataDecoder. Both loops return the first non-empty result, or null when audio stops, and
 * stop, called from another thread, ends them through okToRun, the audio flag and the queue.
 */
package com.zallatia.unimag.parser;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.wavParser;

import android.os.Build;

import com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.DataDecoder;
import com.zallatia.unimag.autoconfig.InvalidDataException;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.lang.reflect.Field;
import java.util.AbstractQueue;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandWaveformParser {
    public static final String LOG_TAG = "Command";

    private boolean saveWaveformData = true;
    private boolean saveWaveSampleData = false;
    private SaveWorker saveWorker;
    private boolean saveWorkerStarted = false;

    private ConfigParameter configParameter;

    /**
     * Filled from android.os.Build by reflection in the static block; the defaults stay if a
     * lookup fails. They only serve to name the SaveWorker.
     */
    private static String manufacturer = "Unknown Manufacturer";
    private static String model = "Unknown Model";
    static {
        try {
            Field MANUFACTURER = Build.class.getField("MANUFACTURER");
            manufacturer = (String)MANUFACTURER.get(new Build());

            Field MODEL = Build.class.getField("MODEL");
            model = (String)MODEL.get(new Build());
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private StructConfigParameters _myConfigParams = null;
    /**
     * Concurrent because the receiver thread adds chunks while the parse loop polls on the
     * executor's thread.
     */
    private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();

    private boolean hasSDCard = false;
    /**
     * Set false by stop or by a successful parse and never set back, so one instance serves a
     * single parse.
     */
    private boolean okToRun = true;

    public CommandWaveformParser(ConfigParameter configParameter) {
        this.configParameter = configParameter;
        hasSDCard = FileUtil.isSDCardPresent();
    }

    public void setEnableSaveLog(boolean bSaveLog) {
        this.saveWaveformData = bSaveLog;
    }

    public void setStructConfigParameters(StructConfigParameters myConfigParams) {
		this._myConfigParams = myConfigParams;
	}

    /**
     * Null chunks are dropped. The same array is both queued and handed to the SaveWorker, which
     * is created on the first chunk that needs saving.
     */
    public void addByteArray(byte[] byteArray, int frequency, int audioRecordBufferSize, int readBufferSize) {
        if (byteArray != null) {
            byteArrayQueue.add(byteArray);

            if ((saveWaveformData || saveWaveSampleData) && hasSDCard) {
                if (saveWorker == null) {
                    saveWorker = new SaveWorker("Command-"+manufacturer, model);
                    saveWorker.setEnableSaveLog(saveWaveformData);
                }
                saveWorker.addByteArray(byteArray, frequency, audioRecordBufferSize, readBufferSize, configParameter.getOutputFrequency(), configParameter.getBaudRate());

                // Keeps start from being called twice on the same worker.
                if (!saveWorkerStarted) {
                    saveWorker.start();
                    saveWorkerStarted = true;
                }
            }
        }
    }

    /**
     * Polls every 250 ms. Returns early when this parser is stopped, or, with the next queued
     * chunk or null, when the audio flag is cleared. Empty chunks seen while waiting are skipped, but an empty chunk found
     * on the first poll is returned. Interrupts are ignored.
     */
    protected byte[] waitForNextByteArray() {
        byte[] byteArray = byteArrayQueue.poll();

        if (byteArray == null) {
            // If okToRun goes false, the loop ends and returns whatever was last polled, which may
            // be null.
            while (okToRun && (byteArray == null || byteArray.length <= 0)) {
                try {
                    Thread.sleep(250);

                    // exit when AudioControl.isStillPlayingAudio() changed, with any chunk queued
                    // before that
                    if (!AudioControl.isStillPlayingAudio()) {
                        // A null here tells both parse loops to stop.
                        return byteArrayQueue.poll();
                    }

                    byteArray = byteArrayQueue.poll();
                } catch (InterruptedException e) {
                }
            }
        }

        return byteArray;
    }

    public byte[] parseDataSDK() throws InvalidParameterException {
        byte[] byteArray = null;

        // A fresh wavParser is made per call; the input frequency serves as both the audio
        // frequency and the sample rate.
        wavParser myWavParser = new wavParser();
		myWavParser.setFrequenceAudio(this._myConfigParams.getFrequenceInput());
        myWavParser.setParserSwitch(this._myConfigParams.getWaveDirection());
        myWavParser.sethighThreshold(this._myConfigParams.gethighThreshold());
        myWavParser.setlowThreshold(this._myConfigParams.getlowThreshold());
        myWavParser.setMin(this._myConfigParams.getMin());
        myWavParser.setMax(this._myConfigParams.getMax());
        myWavParser.setSampleRate(this._myConfigParams.getFrequenceInput());
        myWavParser.setBaudRate(this._myConfigParams.getBaudRate());
        myWavParser.setPreAmbleFactor(this._myConfigParams.getPreAmbleFactor());

        // Every chunk of this call goes to the same wavParser. The loop ends on the first
        // non-empty result, on null from the wait, or when okToRun goes false.
        while(okToRun) {
            byteArray = waitForNextByteArray();

            // exit when no more audio data after waiting
            if (byteArray == null) {
                break;
            }

            short[] shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
            byte[] dataByteArray = myWavParser.wavDataParser(shortArray,shortArray.length);
            if (dataByteArray!=null && dataByteArray.length > 0) {
                // Only the length is logged: the data may be a card's track
                Log.d(LOG_TAG, "["+LOG_TAG+"] Byte Array: "+ dataByteArray.length + " bytes");

                String resultString = new String(dataByteArray);
                Log.w(LOG_TAG, "["+LOG_TAG+"] Real Data String: " + resultString.length() + " characters");

                // Finish for current command
                AudioControl.setStillPlayingAudio(false);
                okToRun = false;
                byteArrayQueue.clear();
                return (dataByteArray);
            }
        }

        // Leftover chunks are dropped so nothing from this run stays queued.
        byteArrayQueue.clear();
        return null;
    }

    public byte[] parseData() throws InvalidParameterException {
        // Kept for the whole call, so its state, such as isPreambleStartFound, carries over from
        // one chunk to the next.
        PreambleParserTwo preambleParser = new PreambleParserTwo(configParameter);

        byte[] byteArray = null;

        while(okToRun) {
            byteArray = waitForNextByteArray();

            // exit when no more audio data after waiting
            if (byteArray == null) {
                break;
            }

            Log.d(LOG_TAG, "Parsing preamble for the array size ["+byteArray.length+"]");
            short[] shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
            int dataStartPosition = 0;

            // find Preamble
            if ((dataStartPosition=preambleParser.findPreamble(shortArray)) > 0) {
                Log.i(LOG_TAG, "["+LOG_TAG+"] ===> FOUND PREAMBLE at position  = "+dataStartPosition);

                // extractData from the byte array
                DataFinder finder = new DataFinder(configParameter);
                Queue<short[]> shortArrayQueue = new LinkedList<short[]>();

                // While extractWaveformData returns true, the next chunk is read and fed from
                // position 0, and the gathered samples build up in shortArrayQueue.
                while(okToRun && finder.extractWaveformData(shortArray, dataStartPosition, shortArrayQueue)) {
                    byteArray = waitForNextByteArray();

                    // exit when no more audio data after waiting
                    if (byteArray == null) {
                        break;
                    }

                    Log.i(LOG_TAG, "["+LOG_TAG+"] ===> READ ANOTHER "+ byteArray.length+" bytes");

                    shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
                    dataStartPosition = 0;
                }

                // If the audio runs out mid-extraction, the samples collected so far are still
                // decoded.
                short[] realShortArray = DataUtil.convertShortArrayQueueToFlatArray(shortArrayQueue);

                // decode data array to find the real data byte array
                DataDecoder decoder = new DataDecoder(configParameter);
                byte[] dataByteArray = null;
                // Decoder failures are only logged. dataByteArray stays null, and the outer loop
                // moves on to the next chunk with a fresh DataFinder.
                try {
                    dataByteArray = decoder.parseData(realShortArray,0);
                } catch (ConfigMinorAdjustmentException cmae) {
                    Log.d(LOG_TAG, cmae.getMessage());
                } catch (InvalidDataException ide) {
                    Log.d(LOG_TAG, ide.getMessage());
                }

                if (dataByteArray!=null && dataByteArray.length > 0) {
                    // Only the length is logged: the data may be a card's track
                    Log.d(LOG_TAG, "["+LOG_TAG+"] Byte Array: "+ dataByteArray.length + " bytes");

                    String resultString = new String(dataByteArray);
                    Log.w(LOG_TAG, "["+LOG_TAG+"] Real Data String: " + resultString.length() + " characters");

                    // Finish for current command
                    AudioControl.setStillPlayingAudio(false);
                    okToRun = false;
                    byteArrayQueue.clear();
                    return (dataByteArray);
                }

            } else if (preambleParser.isPreambleStartFound()) {
                Log.i(LOG_TAG, "["+LOG_TAG+"] Found the preamble start. Continue with the next byte array");
            } else {
                Log.i(LOG_TAG, "["+LOG_TAG+"] PREAMBLE NOT FOUND");
            }

        }

        byteArrayQueue.clear();
        return null;
    }

    /**
     * Setting okToRun false stops both parse loops at their next check. Clearing the audio flag
     * makes a waiting poll return, and clearing the queue discards chunks already queued.
     */
    public void stop() {
        okToRun = false;
        AudioControl.setStillPlayingAudio(false);
        byteArrayQueue.clear();
    }
}
