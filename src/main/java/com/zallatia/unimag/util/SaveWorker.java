/*
 * Runs as a background thread that drains a queue of raw audio byte arrays into files on the SD
 * card. Each array is appended to a WAV file and, when sample saving is on, also to a CSV of
 * indexed 16-bit samples. Producers call addByteArray, which also records the latest capture
 * settings; run then polls until the queue is empty, and each file is named from those settings
 * when it is first created. Both savers are closed when run ends, whether normally or through an
 * exception.
 */
package com.zallatia.unimag.util;

import java.io.IOException;
import java.util.AbstractQueue;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * For saving audio data.
 */
public class SaveWorker extends Thread {
    /** The tag string to be used for log messages. */
    public static final String LOG_TAG = "SaveWorker";

    private WaveFileSaver waveFileSaver;
    private TextFileSaver waveSampleSaver;
    
    private boolean saveWaveformData = true;
    private boolean saveWaveSampleData = false;
    private int waveSampleCounter = 0;
    
    /**
     * A concurrent queue lets addByteArray be called from another thread while run polls it.
     */
    private AbstractQueue<byte[]> byteArrayQueue;
    
    private String manufacturer = "Unknown Manufacturer";
    private String model = "Unknown Model";
    
    /**
     * Overwritten by every addByteArray call, so the values in a file name are those of the latest
     * call made before that file was created.
     */
    private int inputFrequency;
    private int audioRecordBufferSize;
    private int readBufferSize;
    private int outputFrequency;
    private int baudRate;
    
    public SaveWorker(String manufacturer, String model) {
        super();
        byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
        this.manufacturer = manufacturer;
        this.model = model;
        
        // Initialize the name of the worker thread.
        setName("SaveWorker");
    }
    
    /**
     * Turns the saving of the wave file on or off.
     */
    public void setEnableSaveLog(boolean saveLog) {
        this.saveWaveformData = saveLog;
    }
    
    public void addByteArray(byte[] byteArray, int inputFrequency, int audioRecordBufferSize, int readBufferSize, int outputFrequency, int baudRate) {
        this.inputFrequency = inputFrequency;
        this.audioRecordBufferSize = audioRecordBufferSize;
        this.readBufferSize = readBufferSize;
        this.outputFrequency = outputFrequency;
        this.baudRate = baudRate;
        
        byteArrayQueue.add(byteArray);
    }
    
    public void run() {
        byte[] byteArray;
        
        try {
            // The loop ends the first time poll finds the queue empty; the savers are then closed,
            // and arrays added afterwards are not written by this run.
            while ((byteArray = byteArrayQueue.poll()) != null) {
                
                // If data is set to be saved...
                if (saveWaveformData == true) {
                    saveWaveFile(byteArray, inputFrequency);
                }
                
                // If data is set to be saved...
                if (saveWaveSampleData == true) {
                    saveWaveSampleFile(byteArray, inputFrequency, audioRecordBufferSize, readBufferSize);
                    Log.d(LOG_TAG, "Written " + waveSampleCounter + " samples");
                }
                
            }
        }
        catch (Exception e) {
            // Any exception escaping a save stops the loop; the finally block still closes
            // whichever savers were opened.
            Log.e(LOG_TAG, "WaveformParser:waveSampleSaver.run(): " + e.getMessage());
        }
        // Always attempt to close any saver, irrespective of any failures.
        finally {
            if (waveFileSaver != null) {
                try {
                    waveFileSaver.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "WaveformParser:waveFileSaver.close(): " + e.getMessage());
                }
            }
            if (waveSampleSaver != null){
                try {
                    waveSampleSaver.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "WaveformParser:waveSampleSaver.close(): " + e.getMessage());
                }
            }
        }
    }
    
    private void saveWaveFile(byte[] byteArray, int inputFrequency) {
        // Try creating the wave file if it hasn't yet been created.
        if (waveFileSaver == null) {
            // With inputFrequency 44100, buffer sizes 4096 and 2048, output 22050 and baud 9600,
            // the name ends in _44100-4096-2048_22050_9600.wav after the manufacturer, model and
            // date parts.
            String path = "/sdcard/";
            String filename = DataUtil.removeSpace(manufacturer) + "-" + DataUtil.removeSpace(model) + "_" + FileUtil.getDateFilename(new Date()) + "_" +
                              inputFrequency + "-" + audioRecordBufferSize + "-" + readBufferSize + "_" +
                              outputFrequency + "_" + baudRate + ".wav";
            
            try {
                // If creation fails, waveFileSaver stays null, and the next array retries creation
                // with a freshly built name.
                waveFileSaver = new WaveFileSaver(path + filename, inputFrequency);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "WaveformParser saveWaveFile(create): " + e.getMessage());
            }
        }
        
        // If the wave file has been successfully created, start saving the data.
        if (waveFileSaver != null) {
            try {
                waveFileSaver.write(byteArray);
            }
            catch (IOException e) {
                Log.e(LOG_TAG, "WaveformParser saveWaveFile(save)): " + e.getMessage());
            }
        }
    }

    private void saveWaveSampleFile(byte[] byteArray, int inputFrequency, int audioRecordBufferSize, int readBufferSize) {
        if (waveSampleSaver == null) {
            String path = "/sdcard/";
            String filename = "AutoWav_" + inputFrequency + "-" + audioRecordBufferSize + "-" + readBufferSize + "_" + 
                              FileUtil.getDateFilename(new Date()) + ".csv";
            
            try {
                waveSampleSaver = new TextFileSaver(path + filename);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "WaveformParser saveWaveSampleFile(create): " + e.getMessage());
            }
        }
        
        if (waveSampleSaver != null) {
            
            // Bytes are taken in pairs, since the i++ below plus the loop step advance by two; a
            // 5-byte array yields samples from indexes 0-1 and 2-3 and drops the final byte.
            for (int i = 0; i < byteArray.length; i++) {
                if (i + 1 < byteArray.length){

                    short sample = DataUtil.shortFrom2Byte(byteArray[i], byteArray[i + 1]);
                    

                    try {
                        waveSampleSaver.write(waveSampleCounter + "," + sample + "\n");
                        // The counter advances only after a successful write and carries over
                        // across arrays, giving each CSV row a running sample index.
                        waveSampleCounter++;
                    }
                    catch (IOException e) {
                        Log.e(LOG_TAG, "WaveformParser saveWaveSampleFile(save): " + e.getMessage());
                    }
                    
                    i++;
                }
            }
        
        }
    }
    
}
